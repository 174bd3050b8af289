/*
 * One-way TextEncryptor. encrypt returns Sm3Utils' digest of the text and wraps
 * InvalidSourceDataException in SafeHandlerException. decrypt always throws
 * UnsupportedOperationException.
 */
package cn.lorriren.safe.crypto;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.smcrypto.Sm3Utils;
import cn.lorriren.smcrypto.exception.InvalidSourceDataException;

import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * SM3加密 ，不可逆
 */
public class Sm3Encryptor implements TextEncryptor {
    @Override
    public String encrypt(String text) {
        try {
            return Sm3Utils.encryptFromText(text);
        } catch (InvalidSourceDataException e) {
            throw new SafeHandlerException("SM3加密失败", e);
        }
    }

    @Override
    public String decrypt(String encryptedText) {
        throw new UnsupportedOperationException("SM3加密是不可逆的。");
    }
}
