package cn.lorriren.safe.media;

/**
 * 音视频信息。
 */
public class MediaInfo {

	/** 时长（毫秒），大于0表示是有效的音视频。 */
	private final long duration;

	/** 格式。 */
	private final String format;

	public MediaInfo(long duration, String format) {
		this.duration = duration;
		this.format = format;
	}

	public long getDuration() {
		return duration;
	}

	public String getFormat() {
		return format;
	}
}
