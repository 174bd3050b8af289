package cn.lorriren.safe.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * One-way key encoder: matches re-encodes the raw key and compares digests.
 */
public class AuthkeyEncoder implements PasswordEncoder {
    private TextEncryptor textEncryptor = new Sm3Encryptor();

    @Override
    public String encode(CharSequence rawAuthkey) {
        if (rawAuthkey == null) {
            return null;
        }
        return textEncryptor.encrypt(rawAuthkey.toString());
    }

    @Override
    public boolean matches(CharSequence rawAuthkey, String encodedAuthkey) {
        // The comparison ignores case, so upper- and lower-case hex digests both match, and takes
        // the same time wherever the digests differ. A null raw key gives null here and throws.
        return encodedAuthkey != null && MessageDigest.isEqual(this.encode(rawAuthkey).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                encodedAuthkey.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }
}
