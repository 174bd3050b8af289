/*
 * Builds a replay token from the x_request_time, x_request_sign and x_request_token request
 * parameters, the same three values the header parser reads. Each value is read through readParam,
 * which HTML-escapes it. The token is returned only when ReplayTokenUtils judges it complete, else
 * null.
 */
package cn.lorriren.safe.support.replay.impl;

import cn.lorriren.safe.support.replay.ReplayToken;
import cn.lorriren.safe.support.replay.ReplayTokenParser;
import cn.lorriren.safe.support.replay.ReplayTokenUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.NumberUtils;

public class ParameterReplayTokenParser implements ReplayTokenParser {
    private static final String TOKEN_PARAM = "x_request_token";
    private static final String TIME_PARAM = "x_request_time";
    private static final String SIGN_PARAM = "x_request_sign";

    @Override
    public ReplayToken parse(HttpServletRequest request) {
        ReplayToken token = new ReplayToken();

        String time = readParam(request, TIME_PARAM);
        // A blank time leaves the timestamp unset so that the completeness check decides, while a
        // non-numeric value makes parseNumber throw.
        if (StringUtils.isNotBlank(time)) {
            token.setTimestamp(NumberUtils.parseNumber(time, Long.class));
        }
        token.setSignature(readParam(request, SIGN_PARAM));
        token.setToken(readParam(request, TOKEN_PARAM));

        return ReplayTokenUtils.isComplete(token) ? token : null;
    }

    private String readParam(HttpServletRequest request, String name) {
        // escapeHtml4 passes a null parameter through as null, so absent parameters stay null.
        return StringEscapeUtils.escapeHtml4(request.getParameter(name));
    }
}
