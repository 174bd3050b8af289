/*
 * Base for checkers that compare a request's signature with a server-computed digest. A subclass
 * builds the server-side string to sign and reads the client value through getDataSign. It passes
 * both to verifyDigest, which runs the string through the injected TextEncryptor and compares the
 * result. The constructor sets the encryptor and properties once, and subclasses share them.
 */
package cn.lorriren.safe.support.tamperproof;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * 防篡改抽象检查器
 * 
 *
 */
public abstract class AbstractTamperProofChecker implements TamperProofChecker {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * 加密器
	 */
	protected final TextEncryptor encryptor;

	/**
	 * 配置参数
	 */
	protected final TamperProofProperties properties;

	/**
	 * 构造器
	 * 
	 * @param encryptor
	 *            文本加密器
	 * @param properties
	 *            配置参数
	 */
	public AbstractTamperProofChecker(TextEncryptor encryptor, TamperProofProperties properties) {
		super();
		this.encryptor = encryptor;
		this.properties = properties;
	}

	/**
	 * 验证消息摘要
	 * 
	 * @param sign
	 *            服务器端待签名串
	 * @param digest
	 *            请求方消息摘要
	 */
	protected void verifyDigest(String sign, String digest) {
		// A blank server-side string means there is nothing to verify, so the check passes without
		// requiring a digest.
		if (StringUtils.isBlank(sign)) {
			return;
		}
		if (StringUtils.isBlank(digest)) {
			throw new SafeHandlerException(null, "消息摘要为空。");
		}
		// The expected digest is the encryptor's output for the sign string, so client and server
		// must use the same encryptor setup.
		String computDigest = encryptor.encrypt(sign);
		if (log.isDebugEnabled()) {
			log.debug("请求消息摘要：" + digest);
			log.debug("生成消息摘要：" + computDigest);
		}
		// The comparison ignores case, so a hex digest sent in upper or lower case matches either
		// way.
		if (!StringUtils.equalsIgnoreCase(computDigest, digest)) {
			throw new SafeHandlerException(null, "非法参数。");
		}
	}

	/**
	 * 从请求中获取签名值，请求头中没有时取请求参数
	 * 
	 * @param request
	 *            HTTP请求
	 * @return 签名值
	 */
	protected String getDataSign(HttpServletRequest request) {
		// The header is read first, and a request parameter with the same name is the fallback;
		// the result is null when neither is present.
		String sign = request.getHeader(DATA_SIGN_HEAER_NAME);
		if (StringUtils.isBlank(sign)) {
			sign = request.getParameter(DATA_SIGN_HEAER_NAME);
		}
		return sign;
	}

}
