package cn.lorriren.safe;

/**
 * 缓存的请求内容流及其长度
 *
 */
public class StreamHolder {
    /**
     * 缓存的输入流
     */
    private CachedServletInputStream stream;

    /**
     * 内容长度
     */
    private long length;

    /**
     * 名称
     */
    private String label;

    /**
     * This constructor leaves the label unset, so it stays null until setLabel is called.
     */
    public StreamHolder(CachedServletInputStream stream, long length) {
        super();
        this.stream = stream;
        // The length is a long so sizes beyond the int range can be held.
        this.length = length;
    }

    /**
     * @return the stream
     */
    public CachedServletInputStream getStream() {
        return stream;
    }

    /**
     * @param stream the stream to set
     */
    public void setStream(CachedServletInputStream stream) {
        this.stream = stream;
    }

    /**
     * @return the length
     */
    public long getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(long length) {
        // The length is stored as given, and nothing here checks it against the stream's content.
        this.length = length;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
