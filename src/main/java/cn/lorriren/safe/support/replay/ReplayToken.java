/*
 * A replay token carries a nonce, a millisecond timestamp, a signature and an expiry in minutes.
 * ReplayGuard checks it, and the store keeps it to block reuse of the nonce.
 */
package cn.lorriren.safe.support.replay;

/**
 * 防重放令牌
 */
public class ReplayToken {
    /**
     * 空对象
     */
    public final static ReplayToken EMPTY = new ReplayToken();
    /**
     * 随机数（once 一次）
     */
    private String token;
    /**
     * 过期时间分钟
     */
    private int expireMinutes = 15;
    /**
     * 时间戳 单位毫秒
     */
    private Long timestamp;
    /**
     * 签名 (timestamp,token)
     */
    private String signature;

    /**
     * The timestamp stays null until set, so a token parsed without one is incomplete.
     */
    public ReplayToken() {
    }

    /**
     * Stamps the current time and leaves the signature unset.
     */
    public ReplayToken(String token) {
        this.timestamp = System.currentTimeMillis();
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public int getExpireMinutes() {
        return expireMinutes;
    }

    public void setExpireMinutes(int expireMinutes) {
        this.expireMinutes = expireMinutes;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isExpired() {
        // With the default 15 minutes the limit is 900000 ms, and a token exactly 900000 ms old
        // already counts as expired. The timestamp must be set before this is called.
        return System.currentTimeMillis() - timestamp >= (expireMinutes * 60 * 1000);
    }
}
