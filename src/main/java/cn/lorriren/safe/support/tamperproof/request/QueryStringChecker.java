/*
 * Signs GET requests that carry a query string: check turns the query into a normalized form,
 * reads the sign with getDataSign and passes both to verifyDigest. The body checkers that extend
 * this class reuse normalizeQuery and urlDecode when they sign the query under "query".
 */
package cn.lorriren.safe.support.tamperproof.request;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.tamperproof.AbstractTamperProofChecker;
import cn.lorriren.safe.support.tamperproof.TamperProofProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class QueryStringChecker extends AbstractTamperProofChecker {
    public QueryStringChecker(TextEncryptor textEncryptor, TamperProofProperties properties) {
        super(textEncryptor, properties);
    }

    @Override
    public boolean support(HttpServletRequest request) {
        return isGetWithQuery(request);
    }

    protected boolean isGetWithQuery(HttpServletRequest request) {
        // The method name is compared without regard to case, and a blank query is not supported,
        // so a bare GET is not checked here.
        return StringUtils.equalsIgnoreCase("GET", request.getMethod()) && StringUtils.isNotBlank(request.getQueryString());
    }

    @Override
    public void check(HttpServletRequest request) throws SafeHandlerException {
        String data = normalizeQuery(request);
        String sign = getDataSign(request);
        verifyDigest(data, sign);
    }

    protected String normalizeQuery(HttpServletRequest request) {
        String query = request.getQueryString();
        // A query without "&" has a single pair and is only decoded: it is neither reordered nor
        // stripped of the sign parameter, so "a=x%20y" becomes "a=x y".
        if (StringUtils.contains(query, "&")) {
            ServletServerHttpRequest servletServerHttpRequest = new ServletServerHttpRequest(request);
            MultiValueMap<String, String> oldParams = UriComponentsBuilder.fromHttpRequest(servletServerHttpRequest).build().getQueryParams();

            // 排序
            List<String> keys = new ArrayList<>(oldParams.keySet());
            // Keys are sorted in natural string order while each key keeps its values in their
            // original order; for example, "b=2&a=1&a=0" is rebuilt as "a=1&a=0&b=2".
            Collections.sort(keys);
            MultiValueMap<String, String> newParams = new LinkedMultiValueMap<>();
            keys.forEach(key -> {
                List<String> values = oldParams.get(key);
                newParams.put(key, values);
            });

            newParams.remove("X-Acloud-Data-Sign");
            // The placeholder host only lets the builder render the query; getQuery returns the
            // pairs joined with "&" and "=", still encoded, and the whole string is decoded
            // afterwards.
            query = UriComponentsBuilder.fromHttpUrl("http://localhost").queryParams(newParams).build().getQuery();
        }
        return urlDecode(query);
    }

    /**
     * Decodes as UTF-8, turning "+" into a space; the UnsupportedEncodingException branch returns
     * the input unchanged.
     */
    protected String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
