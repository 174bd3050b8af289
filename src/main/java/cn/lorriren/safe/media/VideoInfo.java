package cn.lorriren.safe.media;

import java.io.Serializable;

/**
 * 媒体信息。
 *
 */
public class VideoInfo implements Serializable{

	/**
	 * Fixed version id. Serialized copies stay readable only while the field layout stays
	 * compatible with it.
	 */
	private static final long serialVersionUID = 1L;

	/** 通过格式转换时的编码格式常量，它的意思是不转换，保持和原来的一样。 */
	public static final String COPY = "copy";
	
	/** 编码。 */
	private String codec = null;
	
	
	/** 配置文件。 */
	private String profile = null;
	
	/** 码流。 */
	private Integer bitRate = null;
	
	/** 帧率。 */
	private Integer frameRate = null;
	
	/** 媒体大小 */
	private MediaSize size = null;
	
	
	
	/**
	 * 获取编码。
	 * @return 编码
	 */
	String getCodec() {
		// The getters are package-private, so code outside this package can set these fields but
		// can read them only through toString. Null means unset.
		return codec;
	}

	/**
	 * 设置编码。
	 * @param codec 编码
	 */
	public void setCodec(String codec) {
		this.codec = codec;
	}

	/**
	 * 获取配置文件。
	 * @return 配置文件
	 */
	String getProfile() {
		return profile;
	}

	/**
	 * 设置配置文件。
	 * @param profile 配置文件
	 */
	public void setProfile(String profile) {
		this.profile = profile;
	}

	/**
	 * 获取码流。
	 * @return 码流
	 */
	Integer getBitRate() {
		return bitRate;
	}

	/**
	 * 设置码流。
	 * @param bitRate 码流
	 */
	public void setBitRate(Integer bitRate) {
		this.bitRate = bitRate;
	}

	/**
	 * 获取帧率。
	 * @return 帧率
	 */
	Integer getFrameRate() {
		return frameRate;
	}

	/**
	 * 设置帧率。
	 * @param frameRate 帧率
	 */
	public void setFrameRate(Integer frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * 获取媒体大小。
	 * @return 媒体大小
	 */
	MediaSize getSize() {
		return size;
	}

	/**
	 * 设置媒体大小。
	 * @param size 媒体大小
	 */
	public void setSize(MediaSize size) {
		// Stores the given object itself. MediaSize has no setters, so sharing it cannot change
		// this value later.
		this.size = size;
	}

	@Override
	public String toString() {
		// Profile is left out of this text. Fields that are unset print as "null".
		return getClass().getName() + "(codec=" + codec + ", bitRate=" + bitRate + ", frameRate=" + frameRate + ", size=" + size + ")";
	}
	
	
	
}
