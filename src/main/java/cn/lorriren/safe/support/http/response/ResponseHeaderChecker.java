/*
 * Declares no members; response checkers implement it to take on HttpResponceHeaderChecker.
 */
package cn.lorriren.safe.support.http.response;

import cn.lorriren.safe.support.http.HttpResponceHeaderChecker;

public interface ResponseHeaderChecker extends HttpResponceHeaderChecker {
	
}
