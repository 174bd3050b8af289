/*
 * Immutable result of probing a media file, holding only its duration in milliseconds.
 */
package cn.lorriren.safe.media;

/**
 * 音视频信息。
 */
public class MediaInfo {

	/** 时长（毫秒），大于0表示是有效的音视频。 */
	private final long duration;

	public MediaInfo(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}
}
