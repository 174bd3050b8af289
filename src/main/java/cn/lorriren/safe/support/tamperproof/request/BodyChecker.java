/*
 * Signs POST bodies for tamper checking: a request qualifies when it is a POST with a non-blank
 * content type that the subclass accepts, and check turns it into one canonical string, reads the
 * sign with getDataSign and hands both to verifyDigest. The string is JSON of the subclass's body
 * under "body" and the normalized query under "query", with all map keys sorted at every depth.
 */
package cn.lorriren.safe.support.tamperproof.request;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.tamperproof.TamperProofProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.encrypt.TextEncryptor;

public abstract class BodyChecker extends QueryStringChecker {
    protected final MappingJackson2HttpMessageConverter jsonConverter;

    public BodyChecker(TextEncryptor textEncryptor, TamperProofProperties properties, MappingJackson2HttpMessageConverter jsonConverter) {
        super(textEncryptor, properties);

        this.jsonConverter = jsonConverter;
    }

    @Override
    public boolean support(HttpServletRequest request) {
        // The blank check must come first: && stops before matchesContentType, whose subclasses
        // pass the header to MediaType.parseMediaType, which rejects an empty value. An unknown
        // method name resolves to null and so fails the POST test.
        return StringUtils.isNotBlank(request.getContentType())
                && HttpMethod.resolve(request.getMethod()) == HttpMethod.POST
                && matchesContentType(request);
    }

    protected abstract boolean matchesContentType(HttpServletRequest request);

    @Override
    public void check(HttpServletRequest request) throws SafeHandlerException {
        String data = buildSignData(request);

        String sign = getDataSign(request);

        verifyDigest(data, sign);
    }

    protected abstract Object collectBody(HttpServletRequest request) throws IOException, ServletException;

    protected String buildSignData(HttpServletRequest request) {
        try {
            Object body = collectBody(request);

            // body and query string
            Map<String, Object> values = new LinkedHashMap<>();
            if (body != null) {
                values.put("body", body);
            }
            if (StringUtils.isNotBlank(request.getQueryString())) {
                values.put("query", normalizeQuery(request));
            }
            // No body and no query gives null data rather than "{}".
            if (values.isEmpty()) {
                return null;
            }

            // Example: body {b=1, a=2} with query "x=1" becomes
            // {"body":{"a":2,"b":1},"query":"x=1"}.
            return jsonConverter.getObjectMapper().writeValueAsString(sortRecursively(values));
        } catch (IOException | ServletException e) {
            log.error(e.getMessage(), e);

            throw new SafeHandlerException(null, "系统错误。");
        }
    }

    /**
     * Sorted keys are reinserted into a LinkedHashMap so Jackson writes them in that order, with
     * each value handled recursively; lists keep their element order but each element is
     * processed, and any other value is returned unchanged. New maps and lists are built, so the
     * input is left as it was.
     */
    public Object sortRecursively(Object value) {
        if (value instanceof Map) {
            Map<String, Object> oldMap = (Map)value;
            Map<String, Object> newMap = new LinkedHashMap<>();

            List<String> keys = new ArrayList<>(oldMap.keySet());
            Collections.sort(keys);

            keys.forEach(key -> {
                Object subValue = oldMap.get(key);
                subValue = sortRecursively(subValue);
                newMap.put(key, subValue);
            });
            return newMap;
        } else if (value instanceof List) {
            List oldList = (List)value;
            List newList = new ArrayList();
            oldList.forEach(o -> {
                newList.add(sortRecursively(o));
            });
            return newList;
        } else {
            return value;
        }
    }
}
