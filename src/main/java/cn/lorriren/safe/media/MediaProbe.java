/*
 * Reads a file's duration through the jave library and wraps it in a MediaInfo. A file it cannot
 * read raises EncoderException.
 */
package cn.lorriren.safe.media;

import java.io.File;

import ws.schild.jave.EncoderException;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.info.MultimediaInfo;

/**
 * 音视频探测：由jave自带的ffmpeg读取文件信息。
 */
public class MediaProbe {

	/**
	 * @return 文件的音视频信息，无法识别时抛出异常
	 */
	public MediaInfo probe(File file) throws EncoderException {
		MultimediaInfo info = new MultimediaObject(file).getInfo();
		return new MediaInfo(info.getDuration());
	}
}
