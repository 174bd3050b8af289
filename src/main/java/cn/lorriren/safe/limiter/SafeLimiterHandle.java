/*
 * Counts violations per client address and locks an address once its count reaches the configured
 * maximum. Counts stay in a concurrent map until the threshold is reached. At that point the count
 * is removed and the address goes into a Guava cache with the lock time. isLocked reads that cache
 * and also checks the elapsed time against the current lockTime setting.
 */
package cn.lorriren.safe.limiter;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.util.RequestUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端锁定：记录客户端的错误次数，达到次数后锁定lockTime秒
 */
public class SafeLimiterHandle {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final SafeProperties safeProperties;
    /** 错误次数 */
    private final ConcurrentMap<String, AtomicInteger> violations = new ConcurrentHashMap<>();
    /** 被锁定的地址及锁定时间（毫秒） */
    private final Cache<String, Long> lockedAddrCache;

    public SafeLimiterHandle(SafeProperties safeProperties) {
        this.safeProperties = safeProperties;
        // Cache expiry uses lockTime as read at construction. Later changes to lockTime only
        // affect the elapsed-time check in isLocked.
        this.lockedAddrCache = CacheBuilder.newBuilder()
                .expireAfterWrite(safeProperties.getLimit().getLockTime(), TimeUnit.SECONDS).build();
    }

    /**
     * 记录一次错误，达到阈值时锁定该地址
     */
    public void recordViolation(String addr) {
        if (addr == null) {
            return;
        }
        int count = violations.computeIfAbsent(addr, k -> new AtomicInteger()).incrementAndGet();
        // With maxErrorCount 5, the fifth violation locks the address and its count starts again
        // from zero.
        if (count >= safeProperties.getLimit().getMaxErrorCount()) {
            violations.remove(addr);
            lockedAddrCache.put(addr, System.currentTimeMillis());
            log.error(String.format("客户端%s错误次数达到%d次，锁定%d秒", addr, count, safeProperties.getLimit().getLockTime()));
        }
    }

    /**
     * 记录一次失败的认证
     */
    public void handle(HttpServletRequest request) {
        recordViolation(RequestUtils.getClientIp(request));
    }

    public boolean isLocked(HttpServletRequest request) {
        String addr = RequestUtils.getClientAddress(request);
        Long lockedAt = addr == null ? null : lockedAddrCache.getIfPresent(addr);
        if (lockedAt == null) {
            return false;
        }
        // For example, with a lock at time t and lockTime 300, from t+300000 ms the entry is
        // dropped and the address counts as unlocked.
        if (System.currentTimeMillis() - lockedAt >= safeProperties.getLimit().getLockTime() * 1000L) {
            lockedAddrCache.invalidate(addr);
            return false;
        }
        return true;
    }

    public Cache<String, Long> getLockedAddrCache() {
        return lockedAddrCache;
    }
}
