/*
 * Buffers a servlet response body in memory instead of sending it, so that subclasses can read and
 * rewrite it before it reaches the client. The first call to getOutputStream or getWriter creates
 * either a byte buffer or a char buffer, and after that the other accessor throws, as with a real
 * servlet response. The usingWriter flag records which buffer is active and steers
 * getBufferedBytes, getStreamBytes and getWriterChars. It starts as true, so before either
 * accessor is called the wrapper reports writer mode and getStreamBytes throws.
 */
package cn.lorriren.safe;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拦截response响应流信息
 *
 */
public abstract class BufferedResponseWrapper extends HttpServletResponseWrapper {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * At most one of byteStream and charBuffer is ever non-null, because each getter checks the
     * other buffer before creating its own.
     */
    private ByteCopyStream byteStream;
    private CharCopyBuffer charBuffer;
    //标志使用writer还是outputStream
    private boolean usingWriter = true;

    public BufferedResponseWrapper(HttpServletResponse response) {

        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (charBuffer != null) {
            IllegalStateException e = new IllegalStateException(
                    "方法response.getOutputStream()已经被调用过.");
            logger.error(e.getMessage());
            throw e;
        }
        // The buffer is created once and reused, so repeated calls all write into the same bytes.
        if (byteStream == null) {
            usingWriter = false;
            byteStream = new ByteCopyStream();
        }
        return byteStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (byteStream != null) {
            IllegalStateException e = new IllegalStateException(
                    "方法response.getWriter()已经被调用过.");
            logger.error(e.getMessage());
            throw e;
        }
        if (charBuffer == null) {
            usingWriter = true;
            charBuffer = new CharCopyBuffer();
        }
        return charBuffer.getWriter();
    }

    /**
     * Get the cloned bufferByteArrayOutputStream as Byte array
     */
    public byte[] getBufferedBytes() {

        // With neither accessor called this returns an empty array, while getStreamBytes throws in
        // the same state.
        if (byteStream == null && charBuffer == null) {
            return new byte[0];
        }
        // Writer content is encoded with the response charset.
        return usingWriter ? charBuffer.getBytes() : byteStream.getData();
    }

    /**
     * Get clone of the servlet output stream
     */
    public byte[] getStreamBytes() {
        // Because usingWriter starts as true, this throws even when nothing has been written yet.
        // The empty-array branch below is reached only after setUsingWriter(false) with no call to
        // getOutputStream.
        if (usingWriter) {
            IllegalStateException e = new IllegalStateException(
                    "writer已经使用，此处可尝试使用getWriterCopy()方法");
            logger.error(e.getMessage());
            throw e;
        }

        return byteStream == null ? new byte[0] : byteStream.getData();
    }

    /**
     * Get clone of the cached writer stream
     *
     */
    public char[] getWriterChars() {
        if (!usingWriter) {
            IllegalStateException e = new IllegalStateException(
                    "outputStream已经使用，此处可尝试使用getStreamCopy()方法");
            logger.error(e.getMessage());
            throw e;
        }

        return charBuffer == null ? new char[0] : charBuffer.getChars();
    }

    public boolean isUsingWriter() {
        return usingWriter;
    }

    /**
     * This only changes the flag and creates no buffer, which is why getStreamBytes and
     * getWriterChars fall back to empty arrays when their buffer is null.
     */
    public void setUsingWriter(boolean usingWriter) {
        this.usingWriter = usingWriter;
    }

    /**
     * Writer Version of the stream cache
     * <p>
     */
    class CharCopyBuffer {
        private CharArrayWriter chars = new CharArrayWriter();
        /**
         * The PrintWriter writes straight into the CharArrayWriter, so everything printed lands in
         * chars. getChars and getBytes return copies of the text written so far.
         */
        private PrintWriter writer = new PrintWriter(chars);

        public PrintWriter getWriter() {
            return writer;
        }

        public char[] getChars() {
            return chars.toCharArray();
        }

        public byte[] getBytes() {
            // Encodes with the wrapper's current character encoding, so changing the charset after
            // writing still changes the bytes returned. Charset.forName throws for an unknown
            // name.
            return chars.toString().getBytes(Charset.forName(getCharacterEncoding()));
        }
    }

    /**
     * ServletOutPutStream Version of the stream cache
     * <p>
     */
    class ByteCopyStream extends ServletOutputStream {
        private ByteArrayOutputStream bytes;
        //初始缓冲区大小
        private static final int BUFFER_SIZE = 5 * 1024;

        public ByteCopyStream() {
            // BUFFER_SIZE is only the starting capacity; ByteArrayOutputStream grows as needed, so
            // larger bodies are kept whole.
            bytes = new ByteArrayOutputStream(BUFFER_SIZE);
        }

        @Override
        public void write(int b) throws IOException {
            // Only the single-byte write is overridden, so the array writes inherited from
            // OutputStream reach the buffer one byte at a time.
            bytes.write(b);
        }

        public byte[] getData() {
            return bytes.toByteArray();
        }

        @Override
        public void flush() throws IOException {
            bytes.flush();
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    }
}
