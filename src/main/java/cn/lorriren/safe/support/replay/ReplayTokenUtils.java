/*
 * Reports whether a token has a timestamp, a non-blank signature and a non-blank nonce.
 */
package cn.lorriren.safe.support.replay;

import org.apache.commons.lang3.StringUtils;

public class ReplayTokenUtils {

    public static boolean isComplete(ReplayToken token) {
        return token.getTimestamp() != null && StringUtils.isNotBlank(token.getSignature()) && StringUtils.isNotBlank(token.getToken());
    }
}
