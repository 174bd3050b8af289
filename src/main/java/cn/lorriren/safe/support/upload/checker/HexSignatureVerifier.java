/*
 * Checks a file by its leading bytes: once the extension passes, the hex string from readHeader
 * sets how many bytes to read, and those bytes, written as hex, must equal it ignoring case.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.AbstractFileValidator;
import cn.lorriren.safe.support.upload.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 十六进制文件签名验证父类，用于根据文件扩展名和文件开头字节的16进制数值验证文件类型。
 */
public abstract class HexSignatureVerifier extends AbstractFileValidator {

    @Override
    public boolean verifyContent(FileInfo fileInfo) {
        if (!matchExtension(fileInfo)) {
            return false;
        }
        //十六进制文件前缀，用于比较
        String hexHeader = readHeader(fileInfo);
        if (StringUtils.isBlank(hexHeader)) {
            return false;
        }
        // Each byte is two hex digits, so an odd length can never match; a header of 0A1B has
        // length 4 and leads to reading 2 bytes.
        if ((hexHeader.length() % 2) != 0) {
            return false;
        }
        // readHexHeader closes the content stream in its finally block, so the stream cannot be
        // read again after this call.
        String hexSignature = readHexHeader(fileInfo.getContent(), 0, hexHeader.length() / 2);
        if (StringUtils.isBlank(hexSignature)) {
            return false;
        }
        // toHex writes lowercase digits, hence the case-insensitive comparison.
        return StringUtils.equalsIgnoreCase(hexHeader, hexSignature);
    }

    /**
     * 获取十六进制文件前缀，用于比较
     */
    protected abstract String readHeader(FileInfo fileInfo);

    private static String readHexHeader(InputStream inputStream, int offset, int count) {
        String hexHeader = null;
        byte[] values = null;
        try {
            // A null stream or a non-positive count yields null, which the caller treats as no
            // match.
            if (inputStream == null || count <= 0) {
                return hexHeader;
            }
            values = new byte[count];
            inputStream.read(values, 0, count);
            hexHeader = toHex(values);
        } catch (IOException e) {
            hexHeader = null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return hexHeader;
    }

    /**
     * 字节数组转换为16进制字符串
     */
    private static String toHex(byte[] bytes) {
        String bin = null;
        if (bytes != null && bytes.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255 and leftPad keeps two
                // digits: byte 10 becomes 0a, byte -1 becomes ff.
                sb.append(StringUtils.leftPad(Integer.toHexString(b & 0xFF), 2, '0'));
            }
            bin = sb.toString();
        } else {
            bin = "";
        }
        return bin;
    }

    /**
     * Prints the first 11 bytes of a local file as uppercase hex, the form in which a readHeader
     * value can be written.
     */
    public static void main(String[] args) throws FileNotFoundException {
        File file = new File("E:/1/CEBX_A v1.2 标准手册.cebx");
        InputStream inputStream = new FileInputStream(file);
        String hexSignature = readHexHeader(inputStream, 0, 11).toUpperCase();
        System.out.println(hexSignature);
    }
}
