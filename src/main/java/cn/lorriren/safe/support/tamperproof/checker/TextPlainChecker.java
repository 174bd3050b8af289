/*
 * Tamper-proof checker for text/plain POST bodies that hands BodyChecker the body string unparsed.
 */
package cn.lorriren.safe.support.tamperproof.checker;

import cn.lorriren.safe.support.tamperproof.TamperProofProperties;
import cn.lorriren.safe.support.tamperproof.request.BodyChecker;
import cn.lorriren.safe.util.RequestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Signs text/plain POST bodies over the body text.
 */
public class TextPlainChecker extends BodyChecker {

    public TextPlainChecker(TextEncryptor textEncryptor, TamperProofProperties properties,
                            MappingJackson2HttpMessageConverter jsonConverter) {
        super(textEncryptor, properties, jsonConverter);
    }

    @Override
    public boolean matchesContentType(HttpServletRequest request) {
        // Matches text/plain with any parameters, for example "text/plain; charset=UTF-8".
        return MediaType.parseMediaType(request.getContentType()).includes(MediaType.TEXT_PLAIN);
    }

    @Override
    protected Object collectBody(HttpServletRequest request) {
        String body = RequestUtils.getRequestBody(request);
        // Only an empty body becomes null. Unlike in JsonChecker, a body made only of whitespace
        // is kept and passed on as text.
        return StringUtils.isEmpty(body) ? null : body;
    }
}
