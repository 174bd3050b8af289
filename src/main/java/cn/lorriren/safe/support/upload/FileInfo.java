/*
 * Plain mutable holder for one uploaded file's extension, name, MIME type, byte size and content
 * stream, filled through setters and read through getters.
 */
package cn.lorriren.safe.support.upload;

import java.io.InputStream;

/**
 * 文件上传信息
 */
public class FileInfo {
    /**
     * 文件后缀扩展名
     */
    private String extension;

    /**
     * 文件名
     */
    private String name;

    /**
     * MimeType
     */
    private String mimeType;

    /**
     * 文件大小，字节数
     */
    private Long size;

    /**
     * The stream is stored as given; this class neither opens, reads nor closes it.
     */
    private InputStream content;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Boxed Long, so it stays null until setSize is called.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
