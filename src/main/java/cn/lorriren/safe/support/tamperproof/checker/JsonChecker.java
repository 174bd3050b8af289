/*
 * Tamper-proof checker for JSON POST bodies that hands BodyChecker a parsed object instead of raw
 * text.
 */
package cn.lorriren.safe.support.tamperproof.checker;

import cn.lorriren.safe.support.tamperproof.TamperProofProperties;
import cn.lorriren.safe.support.tamperproof.request.BodyChecker;
import cn.lorriren.safe.util.RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Signs JSON POST bodies over the parsed body, so key order and spacing do not matter.
 */
public class JsonChecker extends BodyChecker {

    public JsonChecker(TextEncryptor textEncryptor, TamperProofProperties properties,
                       MappingJackson2HttpMessageConverter jsonConverter) {
        super(textEncryptor, properties, jsonConverter);
    }

    @Override
    public boolean matchesContentType(HttpServletRequest request) {
        // Media type parameters are ignored, so "application/json;charset=UTF-8" matches.
        return MediaType.parseMediaType(request.getContentType()).includes(MediaType.APPLICATION_JSON);
    }

    @Override
    protected Object collectBody(HttpServletRequest request) throws IOException {
        String body = RequestUtils.getRequestBody(request);
        // A blank body gives null. Otherwise Jackson builds generic maps, lists and scalar values,
        // and malformed JSON makes readValue throw an IOException subclass.
        return StringUtils.isBlank(body) ? null : jsonConverter.getObjectMapper().readValue(body, Object.class);
    }
}
