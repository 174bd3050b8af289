/*
 * Builds a replay token from three request headers: time, signature and token value. The time is
 * parsed as a long and the other two are HTML-escaped. The token is returned only when
 * ReplayTokenUtils judges it complete; otherwise null lets another parser try.
 */
package cn.lorriren.safe.support.replay.impl;

import cn.lorriren.safe.support.replay.ReplayToken;
import cn.lorriren.safe.support.replay.ReplayTokenParser;
import cn.lorriren.safe.support.replay.ReplayTokenUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.NumberUtils;

public class HeaderReplayTokenParser implements ReplayTokenParser {
    private static final String TOKEN_HEADER = "X-Request-Token";
    private static final String TIME_HEADER = "X-Request-Time";
    private static final String SIGN_HEADER = "X-Request-Sign";

    @Override
    public ReplayToken parse(HttpServletRequest request) {
        ReplayToken token = new ReplayToken();
        String header = request.getHeader(TIME_HEADER);
        // A missing or blank time header leaves the timestamp unset, while a non-numeric one makes
        // parseNumber throw instead of returning a token.
        if (StringUtils.isNotBlank(header))
            token.setTimestamp(NumberUtils.parseNumber(header, Long.class));

        // escapeHtml4 returns null for null input, so a missing header stays null for the
        // completeness check.
        token.setSignature(StringEscapeUtils.escapeHtml4(request.getHeader(SIGN_HEADER)));
        token.setToken(StringEscapeUtils.escapeHtml4(request.getHeader(TOKEN_HEADER)));

        return ReplayTokenUtils.isComplete(token) ? token : null;
    }
}
