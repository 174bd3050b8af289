/*
 * Serializable width and height pair, fixed at construction because the class offers no setters.
 */
package cn.lorriren.safe.media;

import java.io.Serializable;

/**
 * 媒体尺寸（宽、高）。
 */
public class MediaSize implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 宽。 */
	private int width;

	/** 高。 */
	private int height;

	public MediaSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
