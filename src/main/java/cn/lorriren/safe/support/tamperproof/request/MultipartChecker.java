/*
 * Signs multipart/form-data POST requests by describing the upload rather than reading it. The
 * body map holds the first value of each ordinary request parameter under "parameters" and, under
 * "parts", the name and byte size of each part in the order getParts returns them. Unlike the form
 * checker, it does not subtract query-string values from the parameters.
 */
package cn.lorriren.safe.support.tamperproof.request;

import cn.lorriren.safe.support.tamperproof.TamperProofProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.encrypt.TextEncryptor;

public class MultipartChecker extends FormChecker {
    public MultipartChecker(TextEncryptor textEncryptor,
            TamperProofProperties properties,
            MappingJackson2HttpMessageConverter jsonConverter) {
        super(textEncryptor, properties, jsonConverter);
    }

    @Override
    public boolean matchesContentType(HttpServletRequest request) {
        return MediaType.parseMediaType(request.getContentType()).includes(MediaType.MULTIPART_FORM_DATA);
    }

    @Override
    protected Object collectBody(HttpServletRequest request) throws IOException, ServletException {
        Map<String, Object> map = new HashMap<>();
        // www-form-url-encoding
        Map<String, String> parameters = toSingleValueMap(request.getParameterMap());
        parameters.remove("X-Acloud-Data-Sign");
        if (!parameters.isEmpty()) {
            map.put("parameters", parameters);
        }

        // multipart
        List<Map<String, Object>> parts = collectParts(request);
        if (!parts.isEmpty()) {
            map.put("parts", parts);
        }

        // Either key is left out when empty, and null is returned when both are, so buildSignData
        // omits "body".
        return map.isEmpty() ? null : map;
    }

    /**
     * File contents are not read; only getName and getSize are recorded, so two files with the
     * same name and size sign the same.
     */
    private List<Map<String, Object>> collectParts(HttpServletRequest request) throws IOException, ServletException {
        List<Map<String, Object>> result = new ArrayList<>();
        Collection<Part> parts = request.getParts();
        parts.forEach(part -> {
            Map<String, Object> values = new HashMap<>();
            values.put("name", part.getName());
            values.put("size", part.getSize());
            result.add(values);
        });
        return result;
    }
}
