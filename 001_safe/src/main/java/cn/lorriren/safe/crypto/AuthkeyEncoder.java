package cn.lorriren.safe.crypto;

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
        // The comparison ignores case, so upper- and lower-case hex digests both match. A null raw
        // key gives null here and throws.
        return this.encode(rawAuthkey).equalsIgnoreCase(encodedAuthkey);
    }
}
