/*
 * Cross-origin request check contract, adding the Referer and Origin header names that
 * implementations read.
 */
package cn.lorriren.safe.support.http.cross;

import cn.lorriren.safe.support.http.HttpRequestHeaderChecker;

public interface CrossOriginHttpRequestHeaderChecker extends HttpRequestHeaderChecker {

    /** 引用请求头 */
    String HEADER_REFERER = "Referer";
    /** 来源请求头 */
    String HEADER_ORIGIN = "Origin";

}
