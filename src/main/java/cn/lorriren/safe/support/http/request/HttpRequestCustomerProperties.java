/*
 * One custom rule that pairs a URI with its own list of filter regexes. The dispatcher matches the
 * URI against a request and compiles the regexes. Equality and hashing are built from the URI and
 * the list's text.
 */
package cn.lorriren.safe.support.http.request;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeNotNull;
import cn.lorriren.safe.annotation.SafeRegexp;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：HTTP请求检查处理 参数类
 */
public class HttpRequestCustomerProperties {
    @SafeRegexp(regexp = "^/\\S*", message = "自定义URI必须以/开头")
    @PropertiesField("自定义URI")
    private String uri;
    @SafeNotNull(message = "自定义URI过滤表达式不能为空")
    @PropertiesField("自定义URI过滤表达式")
    private List<String> ragex = new ArrayList();

    public HttpRequestCustomerProperties() {
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<String> getRagex() {
        return this.ragex;
    }

    public void setRagex(List<String> ragex) {
        this.ragex = ragex;
    }

    /**
     * The hash comes from text such as "/a@[x, y]" for uri "/a" and ragex ["x", "y"], so regex
     * order affects it.
     */
    public int hashCode() {
        return (this.uri + "@" + this.ragex).hashCode();
    }

    /**
     * Equality compares only the two hash codes, so two rules with different content whose hashes
     * collide count as equal.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof HttpRequestCustomerProperties) {
            return this.hashCode() == obj.hashCode();
        } else {
            return false;
        }
    }
}
