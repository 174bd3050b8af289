/*
 * Decrypts JSON POST bodies that arrive as an envelope whose payload.data field holds the
 * ciphertext. The body is read through the Jackson converter into Envelope. The data string is
 * then decrypted by the base class and encoded with the request's charset. The result is stored
 * through SafeRequestStrategy as the new body stream. A missing payload or data field yields a
 * holder with no stream and length -1, and logs a warning.
 */
package cn.lorriren.safe.support.http.crypto.RequestDecryptors;

import cn.lorriren.safe.CachedServletInputStream;
import cn.lorriren.safe.StreamHolder;
import cn.lorriren.safe.SafeRequestStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.crypto.encrypt.TextEncryptor;

public class JsonRequestDecryptor extends BaseRequestDecryptor {

  private MappingJackson2HttpMessageConverter jsonConverter;

  public JsonRequestDecryptor(TextEncryptor textEncryptor, MappingJackson2HttpMessageConverter jsonConverter,
                              SafeRequestStrategy safeRequestStrategy) {
    super(textEncryptor, safeRequestStrategy);

    this.jsonConverter = jsonConverter;
  }

  /**
   * Only POST requests whose content type includes application/json; a missing content type or an
   * unknown method is not supported.
   */
  @Override
  public boolean support(HttpServletRequest request) {

    return HttpMethod.POST.matches(request.getMethod()) && request.getContentType() != null &&
        MediaType.parseMediaType(request.getContentType()).includes(MediaType.APPLICATION_JSON);
  }

  @Override
  public void doDecrypt(HttpServletRequest request) throws IOException {
    // The base step runs first, and only when the base class supports the request.
    if (super.support(request)) {
      super.doDecrypt(request);
    }

    // 解析密文；
    Envelope envelope = readEnvelope(request);

    // A missing payload object and a missing data field both count as no data; an empty string is
    // still decrypted.
    String data = envelope.getPayload() != null ? envelope.getPayload().getData() : null;
    StreamHolder streamHolder = null;
    if (data != null) {
      // The stored length is the byte count in the charset from charset(request), not the
      // character count; if that charset is UTF-8, two CJK characters give 6.
      byte[] content = decrypt(data).getBytes(charset(request));
      streamHolder = new StreamHolder(new CachedServletInputStream(new ByteArrayInputStream(content)), content.length);
    } else {
      streamHolder = new StreamHolder(null, -1L);
      if (logger.isWarnEnabled()) {
        logger.warn("加密的数据为空。");
      }
    }
    // 保存解密后的流；
    super.getSafeRequestStrategy().setStreamHolder(request, streamHolder);
  }

  protected Envelope readEnvelope(HttpServletRequest request) throws IOException {
    ServletServerHttpRequest httpRequest = new ServletServerHttpRequest(request);

    // Reads and consumes the original body; the cast is needed because the converter's read
    // returns Object.
    return (Envelope) jsonConverter.read(Envelope.class, httpRequest);
  }

  /**
   * The JSON body must have the shape {"payload":{"data":"<ciphertext>"}}; only payload.data is
   * used.
   */
  public static class Envelope {
    private Payload payload;

    public Payload getPayload() {
      return payload;
    }

    public void setPayload(Payload payload) {
      this.payload = payload;
    }

    public static class Payload {
      /**
       * 密文数据；
       */
      private String data;

      public String getData() {
        return data;
      }

      public void setData(String data) {
        this.data = data;
      }
    }
  }
}
