/*
 * One custom upload rule binding a URI to its allowed and trust values, with validation
 * annotations on uri and allowed.
 */
package cn.lorriren.safe.support.upload;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeNotNull;
import cn.lorriren.safe.annotation.SafeRegexp;

public class UploadCustomerProperties {
    /**
     * The pattern requires a leading "/" followed only by non-whitespace, so "/upload" fits it and
     * "upload" does not.
     */
    @SafeRegexp(regexp = "^/\\S*", message = "自定义拦截URI必须以/开头")
    @PropertiesField("自定义拦截URI")
    private String uri;

    @SafeNotNull(message = "自定义拦截正则表达式不能为空")
    @PropertiesField("自定义拦截正则表达式")
    private String allowed;

    @PropertiesField("自定义拦截URI下信任的文件类型")
    private String trust;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getAllowed() {
        return allowed;
    }

    public void setAllowed(String allowed) {
        this.allowed = allowed;
    }

    public String getTrust() {
        return trust;
    }

    public void setTrust(String trust) {
        this.trust = trust;
    }

    @Override
    public int hashCode() {
        // Built from "uri@allowed", so trust plays no part and a null field contributes the text
        // "null".
        return (uri + "@" + allowed).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when these hash codes match, so entries that differ only in
        // trust compare equal.
        if (obj != null && (obj instanceof UploadCustomerProperties)) {
            return hashCode() == obj.hashCode();
        }
        return false;
    }
}
