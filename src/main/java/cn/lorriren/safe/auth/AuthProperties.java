/*
 * Settings that guard the configuration pages: an enabled switch defaulting to true, a token with
 * no default value, and a modifiable list of URI prefixes starting with /safeConf and /logConf.
 */
package cn.lorriren.safe.auth;

import cn.lorriren.safe.annotation.PropertiesField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 安全配置页面认证参数
 */
public class AuthProperties {

    /** 启用 */
    @PropertiesField("启用")
    private boolean enabled = true;

    /** 认证令牌 */
    @PropertiesField("认证令牌")
    private String key;

    /** 需要认证的URI前缀 */
    @PropertiesField("需要认证的URI前缀")
    private List<String> starWithUris = new ArrayList<>(Arrays.asList("/safeConf", "/logConf"));

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getStarWithUris() {
        return starWithUris;
    }

    /**
     * Replaces the whole list, so the default prefixes are lost unless the new list repeats them.
     */
    public void setStarWithUris(List<String> starWithUris) {
        this.starWithUris = starWithUris;
    }
}
