/*
 * Accepts an audio or video upload only when MediaProbe reports a positive duration for it.
 * MediaProbe reads a file rather than a stream, so checkContent copies the upload to a temporary
 * file, probes that copy and removes it in the finally block.
 */
package cn.lorriren.safe.support.upload.checker;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.media.MediaInfo;
import cn.lorriren.safe.media.MediaProbe;
import cn.lorriren.safe.support.upload.FileInfo;

public class MediaFileChecker extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final List<String> extensions = Stream.of(
            "mp2", "mp3", "mpga",
            "mla", "wma", "wav",
            "ram", "mid", "midi",
            "mp4", "swf", "flv",
            "rm", "rmvb", "mov",
            "mpg", "mpeg", "wmv",
            "avi", "3gp", "asf",
            "asx"
    ).collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // Case-insensitive scan over the list above, so 'MP4' matches 'mp4'.
        return extensions.stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        File tempFile = null;
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            MediaProbe probe = new MediaProbe();
            // The prefix always exceeds the three characters createTempFile requires because the
            // millisecond timestamp is appended; the extension is passed as the suffix as given.
            tempFile = File.createTempFile(fileInfo.getMimeType() + "_" + System.currentTimeMillis(), fileInfo.getExtension());
            FileUtils.copyInputStreamToFile(fileInfo.getContent(), tempFile);
            MediaInfo info = probe.probe(tempFile);
            // A null result or a duration of zero or less rejects the file, so input that
            // MediaProbe reads but cannot time is refused.
            if (info == null || info.getDuration() <= 0) {
                log.debug("音频或视频文件读取无效");
                return false;
            }
            return true;
        } catch (Exception e) {
            // Copy or probe failures are logged at debug and reported as false; the finally block
            // still removes the copy.
            log.debug("音频或视频文件读取异常", e);
            return false;
        } finally {
            if (tempFile != null) {
                // The copy is only needed for the probe, so it goes as soon as the check ends.
                FileUtils.deleteQuietly(tempFile);
            }
        }
    }

}
