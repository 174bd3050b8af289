/*
 * Request wrapper that lets the body, parameters, query string and multipart parts be read more
 * than once and replaced. copyOriginalInputStream buffers the body into a StreamHolder whose
 * stream getInputStream and getReader rewind on each call, and reset rewinds it again after
 * handlers have read it. Parameters are copied once from the container, or supplied through
 * setParameters, and from then on every parameter getter answers from that map; setQueryString
 * overrides the query string the same way. Parts are fetched from the container once and cached.
 */
package cn.lorriren.safe;

import cn.lorriren.safe.util.RequestUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.springframework.util.StreamUtils;

public class SafeHttpRequestWrapper extends HttpServletRequestWrapper {
  /**
   * Shared empty stream put into any StreamHolder that arrives without one, so getInputStream
   * never returns null while a holder is set.
   */
  public static final CachedServletInputStream EMPTY_SERVLET_INPUT_STREAM =
      new CachedServletInputStream(StreamUtils.emptyInput());

  private StreamHolder streamHolder;
  /**
   * Set only after a successful copy, so repeated calls do nothing while a skipped multipart
   * request is checked again on the next call.
   */
  private boolean hasCopyOriginalInputStream = false;

  /**
   * Empty until getParts is first called, so before that reset hands an empty collection to
   * resetParts.
   */
  private Collection<Part> cachedParts = Collections.emptyList();
  private boolean hasCallGetPartsMethod = false;

  private Map<String, List<String>> parameters;
  private boolean hasParameters = false;
  private String queryString;

  public SafeHttpRequestWrapper(HttpServletRequest request) {
    super(request);
  }

  /**
   * Rewinds the cached body so the next reader starts from the beginning; an IOException is only
   * printed, not thrown, and resetParts does nothing here.
   */
  public void reset() {
    if (streamHolder != null) {
      try {
        streamHolder.getStream().reset();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    resetParts(cachedParts);
  }

  public void copyOriginalInputStream() throws IOException {
    copyOriginalInputStream(false);
  }

  /** 当 isCommonsMultipartResolver = true 或请求不是 multipart 请求时，复制原来的输入流。 */
  public void copyOriginalInputStream(boolean isCommonsMultipartResolver) throws IOException {
    if (hasCopyOriginalInputStream) {
      return;
    }

    ServletInputStream inputStream = super.getInputStream();

    // For a multipart body without the commons resolver flag, the body is left to the container's
    // getParts and nothing is buffered.
    if (RequestUtils.isMultipartRequest(this) && !isCommonsMultipartResolver) {
      return;
    }

    // The whole body is loaded into memory; its length goes into the StreamHolder.
    byte[] bs = StreamUtils.copyToByteArray(inputStream);
    CachedServletInputStream cachedStream = new CachedServletInputStream(new ByteArrayInputStream(bs));

    setStreamHolder(new StreamHolder(cachedStream, bs.length));
    hasCopyOriginalInputStream = true;
  }

  /**
   * Closes any previously held stream before replacing it, ignoring close errors; a holder with a
   * null stream gets the shared empty stream.
   */
  public void setStreamHolder(StreamHolder streamHolder) {
    if (this.streamHolder != null) {
      try {
        this.streamHolder.getStream().close();
      } catch (IOException e) {
      }
    }
    if (streamHolder.getStream() == null) {
      streamHolder.setStream(EMPTY_SERVLET_INPUT_STREAM);
    }
    this.streamHolder = streamHolder;
  }

  public StreamHolder getStreamHolder() {
    return streamHolder;
  }

  public void setParameters(Map<String, List<String>> parameters) {
    this.parameters = parameters;
    // Marks the map as set so getParameters will not replace it with the container's parameters.
    this.hasParameters = true;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }

  protected void resetParts(Collection<Part> parts) {}

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // The finally block rewinds the held stream before the caller receives it, so each call hands
    // back the body from its start; with no holder the container's stream is used.
    if (streamHolder != null) {
      ServletInputStream stream = null;
      try {
        return stream = streamHolder.getStream();
      } finally {
        if (stream != null) {
          stream.reset();
        }
      }
    }
    return super.getInputStream();
  }

  @Override
  public BufferedReader getReader() throws IOException {
    // Wraps the cached stream with the request encoding, or the platform default when it has none.
    if (streamHolder != null) {
      ServletInputStream stream = null;
      try {
        stream = getInputStream();
        return new BufferedReader(new InputStreamReader(stream, getCharacterEncoding() != null ? Charset.forName(getCharacterEncoding()) : Charset.defaultCharset()));
      } finally {
        if (stream != null) {
          stream.reset();
        }
      }
    }
    return super.getReader();
  }

  @Override
  public Collection<Part> getParts() throws IOException, ServletException {
    if (!hasCallGetPartsMethod) {
      // The container's parts are fetched once and wrapped in a synchronized view; every later
      // call returns that same collection.
      cachedParts = Collections.synchronizedCollection(super.getParts());
      hasCallGetPartsMethod = true;
    }
    return cachedParts;
  }

  @Override
  public Part getPart(String name) throws IOException, ServletException {
    // Linear search by exact name over the cached parts; returns null when no part has that name.
    for (Part part : getParts()) {
      if (name.equals(part.getName())) {
        return part;
      }
    }
    return null;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    Map<String, List<String>> parameters = getParameters();
    if (parameters != null) {
      return Collections.enumeration(parameters.keySet());
    }
    return super.getParameterNames();
  }

  @Override
  public String getParameter(String name) {
    String[] parameterValues = getParameterValues(name);
    return parameterValues != null && parameterValues.length > 0 ? parameterValues[0] : null;
  }

  @Override
  public String[] getParameterValues(String name) {
    Map<String, List<String>> parameters = getParameters();
    // Once a parameter map exists it decides alone: a missing name or an empty list gives null
    // without falling back to the container.
    if (parameters != null) {
      List<String> list = parameters.get(name);
      if (list != null && !list.isEmpty()) {
        return list.toArray(new String[0]);
      }
      return null;
    }

    return super.getParameterValues(name);
  }

  /**
   * The parameters as the handlers left them (e.g. decrypted), so the application sees the same.
   */
  @Override
  public Map<String, String[]> getParameterMap() {
    Map<String, List<String>> parameters = getParameters();
    if (parameters == null) {
      return super.getParameterMap();
    }
    // A fresh LinkedHashMap on each call, with arrays copied from the lists, so changes a caller
    // makes to it do not reach the stored map.
    Map<String, String[]> map = new LinkedHashMap<>();
    parameters.forEach((k, v) -> map.put(k, v.toArray(new String[0])));
    return map;
  }

  public Map<String, List<String>> getParameters() {
    // Copies the container's parameters once; each list comes from Arrays.asList, so it is
    // fixed-size and must be replaced, not added to. With no container parameters the map stays
    // null, which sends the other getters back to the container.
    if (!hasParameters) {
      @SuppressWarnings("unchecked")
      Map<String, String[]> parameterMap = super.getParameterMap();
      if (!parameterMap.isEmpty()) {
        this.parameters = new HashMap<>();
      }
      for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
        this.parameters.put(entry.getKey(), Arrays.asList(entry.getValue()));
      }
      hasParameters = true;
    }
    return parameters;
  }

  public void copyParameters() {
    // Same one-time copy as getParameters, without returning the map.
    if (!hasParameters) {
      @SuppressWarnings("unchecked")
      Map<String, String[]> parameterMap = super.getParameterMap();
      if (!parameterMap.isEmpty()) {
        this.parameters = new HashMap<>();
      }
      for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
        this.parameters.put(entry.getKey(), Arrays.asList(entry.getValue()));
      }
      hasParameters = true;
    }
  }

  @Override
  public String getQueryString() {
    // A query string set through setQueryString takes precedence over the container's.
    return queryString != null ? queryString : super.getQueryString();
  }
}
