/*
 * Default request decryptor meant to be specialised by subclasses. decrypt(request) runs doDecrypt
 * only when support accepts the request. The base versions accept every request and merely log its
 * URI at debug level. Subclasses get one helper that decrypts a string with the supplied
 * TextEncryptor and another that picks the request charset.
 */
package cn.lorriren.safe.support.http.crypto.RequestDecryptors;

import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.support.http.crypto.RequestDecryptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * 请求解密器基类：用应用提供的TextEncryptor解密
 */
public class BaseRequestDecryptor implements RequestDecryptor {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  private final TextEncryptor textEncryptor;

  private final SafeRequestStrategy safeRequestStrategy;

  public BaseRequestDecryptor(TextEncryptor textEncryptor, SafeRequestStrategy safeRequestStrategy) {
    this.textEncryptor = textEncryptor;
    this.safeRequestStrategy = safeRequestStrategy;
  }

  @Override
  public String getDescription() {
    // Uses the runtime class name, so each subclass reports its own name.
    return getClass().getSimpleName();
  }

  @Override
  public boolean support(HttpServletRequest request) {
    return true;
  }

  @Override
  public void decrypt(HttpServletRequest request) throws IOException {
    if (support(request)) {
      doDecrypt(request);
    }
  }

  public void doDecrypt(HttpServletRequest request) throws IOException {
    logger.debug("解密请求：" + request.getRequestURI());
  }

  protected String decrypt(String data) {
    return textEncryptor.decrypt(data);
  }

  protected Charset charset(HttpServletRequest request) {
    // Falls back to UTF-8 when the request names no encoding. An unknown encoding name makes
    // Charset.forName throw.
    return request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
  }

  public SafeRequestStrategy getSafeRequestStrategy() {
    return safeRequestStrategy;
  }
}
