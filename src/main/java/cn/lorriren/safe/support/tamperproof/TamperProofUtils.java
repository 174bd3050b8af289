/*
 * Helpers for the browser side of tamper-proofing. The two injectors rewrite an outgoing HTML page
 * so that it loads jQuery when it does not already, loads tamper-proof.js, and calls
 * addSignAllForm with the trusted-URI list. isSupportedBrowser turns injection off for Internet
 * Explorer below version 10, and the handler uses the same test, so requests from those browsers
 * are not checked either. The char and byte injectors follow the same steps; only the byte version
 * decodes and re-encodes with the response charset. getBaseUrl cuts a request URL down to its
 * scheme and authority.
 */
package cn.lorriren.safe.support.tamperproof;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 防篡改工具类
 *
 */
public class TamperProofUtils {

	private static final Logger log = LoggerFactory.getLogger(TamperProofUtils.class);

	/**
	 * jQuery脚本正则表达式
	 */
	private static final Pattern JQUERY_SCRIPT_PATTERN = Pattern.compile(
			"<script\\b(.*?)\\bsrc*\\s*=\\s*(.*?)/jquery(\\.|\\d|min|-|_)*\\.js(\\\"|\\')*\\s*(\\b(.*?))*>[\\s\\S]*</script>",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * 防篡改注入脚本
	 * 
	 * @param request
	 *            HTTP请求
	 * @param response
	 *            HTTP响应报文
	 * @param safeProperties
	 *            SafeHandler配置参数
	 * @param chars
	 *            原字符数组
	 * @return 注入脚本后的字符数组
	 */
	public static char[] injectScriptsIntoChars(HttpServletRequest request, HttpServletResponse response,
			SafeProperties safeProperties, char[] chars) {
		// Only content types starting with "text/html;" are rewritten, so a bare "text/html", a
		// null content type or any other type passes through unchanged.
		if (StringUtils.startsWith(response.getContentType(), "text/html;")
				&& TamperProofUtils.isSupportedBrowser(request)) {
			String content = new String(chars);
			StringBuffer scriptBuffer = new StringBuffer();
			if (!JQUERY_SCRIPT_PATTERN.matcher(content).find()) {
				scriptBuffer.append("\t<script type=\"text/javascript\" src=\"" + request.getContextPath()
						+ "/resource/js/jquery-1.11.3.min.js\"></script>\r\n");
			}
			scriptBuffer.append("\t<script type=\"text/javascript\" src=\"" + request.getContextPath()
					+ "/resource/js/tamper-proof.js\"></script>\r\n");
			scriptBuffer.append("</head>");
			// Every occurrence of "</head>" is replaced; a page without one gets no script
			// includes but still gets the body script if it has "</body>".
			content = content.replace("</head>", scriptBuffer.toString());
			scriptBuffer = new StringBuffer();
			List<String> trustUri = safeProperties.getTamperProofing().getTrustUri();
			// Builds a JavaScript array literal: ["/a","/b"] becomes ["/a","/b"], while an empty
			// list becomes [""], an array with one empty string.
			String uriArrayJson = "[\"" + StringUtils.join(trustUri, "\",\"") + "\"]";
			// 传入防篡改白名单并为页面表单添加数据签名
			scriptBuffer.append("\t<script>\r\n" + "\t\tvar uriList = " + uriArrayJson + "; \r\n"
					+ "\t\taddSignAllForm(uriList);</script>\r\n" + "</body>");
			content = content.replace("</body>", scriptBuffer.toString());
			chars = content.toCharArray();
		}
		return chars;
	}

	/**
	 * 防篡改注入脚本
	 * 
	 * @param request
	 *            HTTP请求
	 * @param response
	 *            HTTP响应报文
	 * @param safeProperties
	 *            SafeHandler配置参数
	 * @param bytes
	 *            原字节码
	 * @return 注入脚本后的字节数组
	 */
	public static byte[] injectScriptsIntoBytes(HttpServletRequest request, HttpServletResponse response,
			SafeProperties safeProperties, byte[] bytes) {
		if (StringUtils.startsWith(response.getContentType(), "text/html;")
				&& TamperProofUtils.isSupportedBrowser(request)) {
			String characterEncoding = response.getCharacterEncoding();
			// Falls back to UTF-8 when the response names no encoding; the same charset is used to
			// decode and re-encode, so the output keeps the response's encoding.
			String charset = StringUtils.isBlank(characterEncoding) ? "UTF-8" : characterEncoding;
			try {
				String content = new String(bytes, charset);
				StringBuffer scriptBuffer = new StringBuffer();
				if (!JQUERY_SCRIPT_PATTERN.matcher(content).find()) {
					scriptBuffer.append("\t<script type=\"text/javascript\" src=\"" + request.getContextPath()
							+ "/resource/js/jquery-1.11.3.min.js\"></script>\r\n");
				}
				scriptBuffer.append("\t<script type=\"text/javascript\" src=\"" + request.getContextPath()
						+ "/resource/js/tamper-proof.js\"></script>\r\n");
				scriptBuffer.append("</head>");
				content = content.replace("</head>", scriptBuffer.toString());
				scriptBuffer = new StringBuffer();
				List<String> trustUri = safeProperties.getTamperProofing().getTrustUri();
				String uriArrayJson = "[\"" + StringUtils.join(trustUri, "\",\"") + "\"]";
				// 传入防篡改白名单并为页面表单添加数据签名
				scriptBuffer.append("\t<script>\r\n" + "\t\tvar uriList = " + uriArrayJson + "; \r\n"
						+ "\t\taddSignAllForm(uriList);</script>\r\n" + "</body>");
				content = content.replace("</body>", scriptBuffer.toString());
				bytes = content.getBytes(charset);
			} catch (IOException e) {
				log.warn(String.format("防篡改JS资源准备时转码异常：%s", e.getMessage()));
			}
		}
		return bytes;
	}

	/**
	 * 获取Base URI
	 * 
	 * @param request
	 *            HTTP请求
	 * @return 基础URL
	 */
	public static String getBaseUrl(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		String baseUrl = url;
		if (StringUtils.indexOf(url, "//") != -1) {
			String[] baseUrlSplits = url.split("//");
			if (StringUtils.indexOf(baseUrlSplits[1], "/") != -1) {
				baseUrl = baseUrlSplits[0] + "//" + baseUrlSplits[1].split("/")[0];
			} else {
				baseUrl = baseUrlSplits[0] + "//" + baseUrlSplits[1];
			}
		}
		return baseUrl;
	}

	/**
	 * 是否为支持的浏览器
	 * 
	 * @param request
	 *            HTTP请求
	 * @return true-支持，false-不支持
	 */
	public static boolean isSupportedBrowser(HttpServletRequest request) {
		String userAgentStr = request.getHeader("User-Agent");
		// A missing or blank User-Agent counts as supported.
		if (StringUtils.isNoneBlank(userAgentStr)) {
			UserAgent userAgent = UserAgent.parseUserAgentString(userAgentStr);
			if (userAgent != null) {
				Browser browser = userAgent.getBrowser();
				Version version = browser.getVersion(userAgentStr);
				if (version != null && StringUtils.startsWith(browser.getName(), "Internet Explorer")) {
					// Only Internet Explorer with a detected major version below 10 is rejected,
					// for example "9" gives false; other browsers and undetected versions pass.
					if (Integer.parseInt(version.getMajorVersion()) < 10) {// 不支持IE10以下的版本
						return false;
					}
				}
			}
		}
		return true;
	}

}
