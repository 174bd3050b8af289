/*
 * Guards against replayed requests. For a POST (when replyOnPost is set) or a request matching the
 * configured URLs, it parses a ReplayToken and accepts it only if the timestamp is inside the
 * window, the nonce is non-blank and not held unexpired in the ReplayTokenStore, and the signature
 * matches "timestamp,nonce" under the PasswordEncoder. An accepted token is saved so a second use
 * of the nonce fails, and any failure throws SafeHandlerException carrying this handler.
 */
package cn.lorriren.safe.support.replay;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.support.replay.impl.CompositeReplayTokenParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 重放攻击检查器
 */
@PropertiesType("重放攻击检查器")
public class ReplayGuard extends AbstractSafeHandler implements ReplayHandler {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final ReplayProperties properties;
    private final ReplayTokenStore store;
    private final PasswordEncoder passwordEncoder;
    /**
     * Defaults to the composite parser and has no setter; subclasses change parsing by overriding
     * parseToken.
     */
    private ReplayTokenParser parser = new CompositeReplayTokenParser();

    /**
     * 重放攻击检查器构造
     *
     * @param reporter        报告处理器
     * @param strategy        请求匹配策略
     * @param matcher         请求匹配处理器
     * @param store           防重放令牌存储
     * @param properties      重放攻击元素
     * @param passwordEncoder 密码编码器
     */
    public ReplayGuard(SafeHandleReporter reporter, SafeRequestStrategy strategy, HttpRequestMatcher matcher, ReplayTokenStore store, ReplayProperties properties, PasswordEncoder passwordEncoder) {
        super(reporter, strategy, matcher);
        this.store = store;
        this.properties = properties;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public int getOrder() {
        return properties.getOrder();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        return properties.isEnabled() && (isReplyablePost(request) || matchesUrl(request));
    }

    private boolean isReplyablePost(HttpServletRequest request) {
        // HttpMethod.resolve returns null for an unknown method name, which counts as not POST.
        return properties.isReplyOnPost() && HttpMethod.resolve(request.getMethod()) == HttpMethod.POST;
    }

    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        // validate re-checks the enabled flag through support, so calling either entry point alone
        // still enforces it.
        if (properties.isEnabled()) {
            validate(request);
        }
    }

    /**
     * 当前请求是否适配重放攻击地址
     *
     * @param request http请求
     * @return true 需要添加认证
     */
    protected boolean matchesUrl(HttpServletRequest request) {
        return getRequestMatcher().match(properties.getUrls(), request);
    }

    @Override
    public void validate(HttpServletRequest request) throws SafeHandlerException {
        if (this.support(request)) {
            ReplayToken token = parseToken(request);
            // Checks run in order and stop at the first failure; the nonce is looked up before the
            // signature is verified, and no other request can look it up before it is saved.
            synchronized (store) {
                // The timestamp check runs first, so buildSignContent is only reached with a
                // non-null timestamp.
                if (token == null || !isTimestampValid(token.getTimestamp()) || !isNonceValid(token.getToken()) || !isSignatureValid(token)) {
                    throw new SafeHandlerException(this, "非法防重放令牌。");
                }
                store.save(token);
            }
        }
    }

    protected ReplayToken parseToken(HttpServletRequest request) {
        return parser.parse(request);
    }

    /**
     * 时间戳校验
     *
     * @param timestamp 时间戳 单位毫秒
     * @return true 合法
     */
    protected boolean isTimestampValid(Long timestamp) {
        // With the default 60 seconds the window is 60000 ms: at now = 100000 a timestamp of 40000
        // passes and 39999 fails. Future timestamps inside the window also pass because of the
        // absolute value.
        long intervalMillis = properties.getTimeintervalSeconds() * 1000;
        boolean valid = timestamp != null && Math.abs(System.currentTimeMillis() - timestamp) <= intervalMillis;
        if (!valid) {
            log.error("请求令牌时间戳不合法。");
        }
        return valid;
    }

    /**
     * 随机数检查
     *
     * @param nonce 随机数
     * @return true 合法
     */
    protected boolean isNonceValid(String nonce) {
        ReplayToken token = store.getToken(nonce);
        // If the store returns a token for this nonce, the nonce is accepted again only once that
        // token has expired, measured from its own timestamp and expireMinutes.
        boolean valid = StringUtils.isNotBlank(nonce) && (token == null || token.isExpired());
        if (!valid) {
            log.error("请求令牌随机数不合法。");
        }
        return valid;
    }

    /**
     * 签名检查
     *
     * @param token 令牌
     * @return true 合法
     */
    protected boolean isSignatureValid(ReplayToken token) {
        // The built content is the raw value and the request's signature is the encoded value, so
        // the client must send its signature in the encoder's format.
        boolean matches = passwordEncoder.matches(buildSignContent(token), token.getSignature());
        if (!matches) {
            log.error("请求令牌签名摘要不合法。");
        }
        return matches;
    }

    protected String buildSignContent(ReplayToken token) {
        // For timestamp 1000 and nonce "abc" the content is "1000,abc".
        return String.join(",", token.getTimestamp().toString(), token.getToken());
    }
}
