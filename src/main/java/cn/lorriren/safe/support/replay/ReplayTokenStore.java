package cn.lorriren.safe.support.replay;

/**
 * 防重放令牌存储
 */
public interface ReplayTokenStore {

    /**
     * 获取token
     *
     * @param token 随机数
     * @return 令牌
     */
    ReplayToken getToken(String token);

    /**
     * 存储
     *
     * @param token 令牌
     */
    void save(ReplayToken token);

    /**
     * 删除token
     *
     * @param token 随机数
     */
    void remove(String token);

    /**
     * 清除所有token
     */
    void clear();
}
