/*
 * AuthkeyEncoder variant whose encode hashes with its own Sm3TextEncryptor and returns null for
 * null input. The inherited matches calls this override.
 */
package cn.lorriren.safe.crypto;

import org.springframework.security.crypto.encrypt.TextEncryptor;

public class Sm3AuthkeyEncoder extends AuthkeyEncoder {
    private TextEncryptor textEncryptor = new Sm3TextEncryptor();

    @Override
    public String encode(CharSequence rawAuthkey) {
        if (rawAuthkey == null) {
            return null;
        }
        return textEncryptor.encrypt(rawAuthkey.toString());
    }
}
