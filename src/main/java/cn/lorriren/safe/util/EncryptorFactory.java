/*
 * Builds the SM3-based TextEncryptor and PasswordEncoder from the configured SMImplMode. Mode c
 * selects one pair of classes, and every other value, null included, selects the other pair. Each
 * call returns a new instance.
 */
package cn.lorriren.safe.util;

import cn.lorriren.safe.autoconfigure.EncryptionProperties;

import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.crypto.password.PasswordEncoder;

public class EncryptorFactory {

    /**
     * 创建 TextEncryptor
     * 
     * @param smImplMode
     * @return
     */
    public static TextEncryptor createTextEncryptor(final EncryptionProperties.SMImplMode smImplMode) {
        if (smImplMode == EncryptionProperties.SMImplMode.c) {
            return new cn.lorriren.safe.crypto.Sm3TextEncryptor();
        }
        return new cn.lorriren.safe.crypto.Sm3Encryptor();
    }

    /**
     * 密码编码器
     * 
     * @param smImplMode
     * @return
     */
    public static PasswordEncoder createPasswordEncoder(final EncryptionProperties.SMImplMode smImplMode) {
        if (smImplMode == EncryptionProperties.SMImplMode.c) {
            return new cn.lorriren.safe.crypto.Sm3AuthkeyEncoder();
        }
        return new cn.lorriren.safe.crypto.AuthkeyEncoder();
    }
}
