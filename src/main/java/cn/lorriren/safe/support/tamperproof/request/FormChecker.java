/*
 * Signs application/x-www-form-urlencoded POST bodies. The servlet parameter map mixes
 * query-string and form values, so collectBody subtracts the query's decoded values key by key,
 * drops the sign parameter and keeps only the first remaining value per key. The query is then
 * signed once under "query" and the form once under "body".
 */
package cn.lorriren.safe.support.tamperproof.request;

import cn.lorriren.safe.support.tamperproof.TamperProofProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class FormChecker extends BodyChecker {
    public FormChecker(TextEncryptor textEncryptor, TamperProofProperties properties,
                       MappingJackson2HttpMessageConverter jsonConverter) {
        super(textEncryptor, properties, jsonConverter);
    }

    @Override
    public boolean matchesContentType(HttpServletRequest request) {
        // Uses includes, so a header carrying parameters such as a charset still matches.
        return MediaType.parseMediaType(request.getContentType()).includes(MediaType.APPLICATION_FORM_URLENCODED);
    }

    @Override
    protected Object collectBody(HttpServletRequest request) throws IOException, ServletException {
        Map<String, String[]> parameters = request.getParameterMap();

        Map<String, String[]> form = new HashMap<>();
        MultiValueMap<String, String> params = parseQueryParams(request);
        // Example: query "a=1" and body "a=2&b=3" give parameters a=[1,2], b=[3]; the query holds
        // a=[1], so form becomes a=[2], b=[3]. A key whose values all appear in the query is left
        // out entirely.
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            if (params.containsKey(entry.getKey())) {
                List<String> parameterValues = Arrays.asList(entry.getValue());
                List<String> queryValues = params.get(entry.getKey());
                List<String> list = new ArrayList<>();
                for (String value : parameterValues) {
                    if (!queryValues.contains(value)) {
                        list.add(value);
                    }
                }
                if (!list.isEmpty()) {
                    form.put(entry.getKey(), list.toArray(new String[list.size()]));
                }
            } else {
                form.put(entry.getKey(), entry.getValue());
            }
        }
        // Removed after the merge so the signature value is not part of the signed body.
        form.remove("X-Acloud-Data-Sign");
        // Null rather than an empty map lets buildSignData omit the "body" key.
        return form.isEmpty() ? null : toSingleValueMap(form);
    }

    /**
     * Keeps only the first value of each key, so [2, 4] becomes "2"; a null or empty array maps to
     * a null value.
     */
    protected Map<String, String> toSingleValueMap(Map<String, String[]> values) {
        Map<String, String> result = new HashMap<>();
        values.forEach((k, v) -> {
            if (v != null && v.length > 0) {
                result.put(k, v[0]);
            } else {
                result.put(k, null);
            }
        });
        return result;
    }

    protected MultiValueMap<String, String> parseQueryParams(HttpServletRequest request) {
        ServletServerHttpRequest servletServerHttpRequest = new ServletServerHttpRequest(request);
        // Decoded like the request parameters they are compared with, so "c=x%20y" gives "x y".
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        UriComponentsBuilder.fromHttpRequest(servletServerHttpRequest).build().getQueryParams().forEach((key, values) ->
                values.forEach(value -> params.add(urlDecode(key), value == null ? null : urlDecode(value))));
        return params;
    }


}
