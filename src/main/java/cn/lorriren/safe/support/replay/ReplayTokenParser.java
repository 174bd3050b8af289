/*
 * Extracts a ReplayToken from an HTTP request; ReplayGuard rejects a null result.
 */
package cn.lorriren.safe.support.replay;

import javax.servlet.http.HttpServletRequest;

/**
 * 防重放令牌解析器
 */
public interface ReplayTokenParser {

    ReplayToken parse(HttpServletRequest request);

}
