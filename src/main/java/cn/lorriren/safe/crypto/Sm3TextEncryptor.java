/*
 * Subclass of Sm3Encryptor that overrides both methods with the same behavior. encrypt hashes
 * through Sm3Utils, turning InvalidSourceDataException into SafeHandlerException, and decrypt
 * always throws UnsupportedOperationException.
 */
package cn.lorriren.safe.crypto;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.smcrypto.Sm3Utils;
import cn.lorriren.smcrypto.exception.InvalidSourceDataException;

/**
 * SM3加密
 */
public class Sm3TextEncryptor extends Sm3Encryptor {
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
