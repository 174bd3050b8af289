/*
 * Decrypts form POSTs, urlencoded or multipart, whose ciphertext travels in a single form
 * parameter. The ciphertext is decrypted into a query-style string and split into name/value
 * pairs. Those pairs are published twice through SafeRequestStrategy: as replacement request
 * parameters that still carry the ciphertext parameter, and, re-encoded by the injected form
 * converter, as a new body stream. The base class supplies the text decryption, and it runs its
 * own step first when its support accepts the request.
 */
package cn.lorriren.safe.support.http.crypto.RequestDecryptors;

import cn.lorriren.safe.CachedServletInputStream;
import cn.lorriren.safe.StreamHolder;
import cn.lorriren.safe.SafeRequestStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class FormRequestDecryptor extends BaseRequestDecryptor {

	/**
	 * Name of the form parameter that holds the ciphertext; support requires it to be non-blank.
	 */
	private static final String FORM_DATA_PARAM = "form_attr_crypto_data";
	
	private AllEncompassingFormHttpMessageConverter formConverter;

	public FormRequestDecryptor(TextEncryptor textEncryptor, SafeRequestStrategy safeRequestStrategy, 
					AllEncompassingFormHttpMessageConverter formConverter) {
		super(textEncryptor, safeRequestStrategy);

		this.formConverter = formConverter;
	}

	@Override
	public boolean support(HttpServletRequest request) {

		return HttpMethod.POST.matches(request.getMethod())
						&& isFormContentType(request.getContentType())
						&& StringUtils.isNotBlank(request.getParameter(FORM_DATA_PARAM));
	}
	
	/**
	 * Accepts both urlencoded and multipart forms; a null content type is neither.
	 */
	protected boolean isFormContentType(String contentType) {
		
		// The header is parsed twice. An unparseable content type makes parseMediaType throw
		// InvalidMediaTypeException instead of returning false.
		return contentType != null && (MediaType.parseMediaType(contentType).includes(MediaType.APPLICATION_FORM_URLENCODED) ||
		    MediaType.parseMediaType(contentType).includes(MediaType.MULTIPART_FORM_DATA));
	}

	@Override
	public void doDecrypt(HttpServletRequest request) throws IOException {
		// The base step runs only when the base class supports the request; the form-specific
		// steps below run regardless.
		if(super.support(request)) {
			super.doDecrypt(request);
		}

		// 取得加密的请求参数；
		String data = request.getParameter(FORM_DATA_PARAM);
		// 解密；
		data = decrypt(data);
		// 解析；
		MultiValueMap<String, String> origParams = parseParams(data);
		// 解密后的字段作为请求参数交给应用，密文字段保留，报告时仍能识别解密器；
		MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<String, String>(origParams);
		// Because this is added after copying, the ciphertext parameter appears only in the
		// parameters given to the application, not in the body re-encoded from origParams.
		requestParams.add(FORM_DATA_PARAM, request.getParameter(FORM_DATA_PARAM));
		super.getSafeRequestStrategy().setParamters(request, requestParams);
		// 重新打包成Form；
	    HttpOutputMessage outputMessage = new BufferingOutputMessage();
	    // Re-encodes with the request's own content type, parsed again. The cast below relies on
	    // BufferingOutputMessage returning its ByteArrayOutputStream.
	    getFormConverter().write(origParams, MediaType.parseMediaType(request.getContentType()), outputMessage);
	    byte[] content = ((ByteArrayOutputStream)outputMessage.getBody()).toByteArray();
	    
	    // 保存解密后的流；
	    StreamHolder streamHolder = new StreamHolder(new CachedServletInputStream(new ByteArrayInputStream(content)), 
	    				content.length == 0 ? -1L : content.length);
	    // The holder records length -1 when the re-encoded body is empty, and its byte count
	    // otherwise.
	    super.getSafeRequestStrategy().setStreamHolder(request, streamHolder);
	}
	
	/**
	 * Splits on '&' (empty pieces are skipped), then on the first '='. A pair without '=' gets an
	 * empty value, and both parts are URL-decoded as UTF-8. Example: "a=1&b&c=x%3Dy" yields a=[1],
	 * b=[""], c=["x=y"]. Null or empty input yields an empty map, and repeated names collect their
	 * values in order.
	 */
	protected MultiValueMap<String, String> parseParams(String executedParams) {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		for (String pair : StringUtils.split(StringUtils.defaultString(executedParams), '&')) {
			String name = StringUtils.substringBefore(pair, "=");
			String value = pair.contains("=") ? StringUtils.substringAfter(pair, "=") : "";
			params.add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
	
	public AllEncompassingFormHttpMessageConverter getFormConverter() {
		return formConverter;
	}

	/**
	 * Collects the converter's output in memory, with headers the converter may set.
	 */
	private static class BufferingOutputMessage implements HttpOutputMessage {

	  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	  private HttpHeaders headers = new HttpHeaders();
	  
	  /**
	   * Returns the same buffer on every call, so all writes accumulate and doDecrypt can cast the
	   * body back to ByteArrayOutputStream.
	   */
	  @Override
	  public OutputStream getBody() throws IOException {
	    return buffer;
	  }

	  @Override
	  public HttpHeaders getHeaders() {
	    return headers;
	  }
	}
}
