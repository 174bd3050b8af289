/*
 * Stand-in for the maker's SM3 library, which cannot be had here: only the member the project
 * calls, handing the digest to BouncyCastle's SM3Digest.
 */
package cn.lorriren.smcrypto;

import cn.lorriren.smcrypto.exception.InvalidSourceDataException;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public class Sm3Utils {

    /**
     * @return hex SM3 digest of the UTF-8 text
     */
    public static String encryptFromText(String text) throws InvalidSourceDataException {
        if (text == null) {
            throw new InvalidSourceDataException("source data is null");
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }
}
