/*
 * Keeps replay tokens in a concurrent in-memory map keyed by each token's string value, so request
 * threads can look up, save and remove them at the same time. A scheduled sweep, when Spring
 * scheduling runs it, starts 30 seconds after the previous sweep finishes and drops every entry
 * whose token reports itself expired. Entries live only in this object's map.
 */
package cn.lorriren.safe.support.replay.impl;

import cn.lorriren.safe.support.replay.ReplayToken;
import cn.lorriren.safe.support.replay.ReplayTokenStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@EnableScheduling
public class MemoryReplayTokenStore implements ReplayTokenStore {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private ConcurrentMap<String, ReplayToken> tokens = new ConcurrentHashMap<>();

    @Override
    public ReplayToken getToken(String tokenFromRequest) {
        return tokens.get(tokenFromRequest);
    }

    @Override
    public void save(ReplayToken replayToken) {
        // Saving a token whose value is already stored replaces the earlier entry, and a null
        // token value would be rejected by ConcurrentHashMap.
        tokens.put(replayToken.getToken(), replayToken);
    }

    @Override
    public void remove(String requestToken) {
        tokens.remove(requestToken);
    }

    @Override
    @Scheduled(fixedDelay = 30000)
    public void clear() {
        if (tokens.isEmpty()) {
            return;
        }
        // Expired keys are collected first and removed afterwards, so the map is not changed while
        // forEach is walking it.
        List<String> keys = new ArrayList<>();
        tokens.forEach((key, token) -> {
            if (token.isExpired()) keys.add(key);
        });
        if (!keys.isEmpty()) {
            keys.forEach(key -> tokens.remove(key));
            log.debug("清理过期了" + keys.size() + "个一次性令牌。");
        }
    }
}
