/*
 * Input stream over a string's UTF-8 bytes; a null body yields an empty stream.
 */
package cn.lorriren.safe.media;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * 内容输入流：以UTF-8读取给定的内容
 */
public class BodyStream extends ByteArrayInputStream {

	public BodyStream(String body) {
		super(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}
}
