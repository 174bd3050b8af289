/*
 * Accepts an upload as an image when its extension is one of six image types and its content
 * decodes to a picture with positive width and height. The content stream is copied once to a
 * temporary file so that ImageIO and, failing that, the ICO decoder can both read the same bytes;
 * the file is deleted in the finally block whatever the outcome.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.FileInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.ifok.image.image4j.codec.ico.ICODecoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于验证图片类型
 */
public class ImageFileVerifier extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * 图片后缀
     */
    private final static List<String> imageExtensions = Stream.of("bmp", "png", "jpg", "jpeg", "ico", "gif").collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // Matching ignores case, so JPG and Jpeg both pass; a blank extension is rejected before
        // the list is searched.
        return imageExtensions.stream()
                .filter(candidate -> StringUtils.equalsIgnoreCase(candidate, extension))
                .findAny().isPresent();
    }


    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        File tmpFile = null;
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            //Java自带ImageIO无法解读ICO文件，需要从流中读取一份缓存到临时文件中处理
            tmpFile = File.createTempFile(fileInfo.getMimeType() + "_" + System.currentTimeMillis(), fileInfo.getExtension());
            FileUtils.copyInputStreamToFile(fileInfo.getContent(), tmpFile);
            //尝试标准的图片解读方法是否正确
            if (isStandardImage(tmpFile)) {
                return true;
            }
            //尝试ICO图片解码是否正确
            log.debug("尝试ICO图片文件读取");
            return decodeIco(tmpFile);
        } catch (IOException e) {
            // Failure to create or fill the temporary file rejects the upload rather than letting
            // it through.
            log.debug("图片文件临时存储异常", e);
            return false;
        } finally {
            //删除临时文件
            if (tmpFile != null) {
                FileUtils.deleteQuietly(tmpFile);
            }
        }
    }

    /**
     * 使用ICO解码图片
     */
    protected boolean decodeIco(File tmpFile) {
        try {
            // Only the first decoded image is examined; an empty list or a null first entry counts
            // as a failed decode.
            List<BufferedImage> images = ICODecoder.read(tmpFile);
            if (images == null || images.isEmpty()) {
                return false;
            }
            BufferedImage image = images.get(0);
            if (image == null) {
                return false;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            return width > 0 && height > 0;
        } catch (Exception e) {
            log.debug("ICO图片文件读取异常", e);
            return false;
        }
    }

    /**
     * 使用标准的图片解码方式
     */
    protected boolean isStandardImage(File tmpFile) {
        try {
            // ImageIO.read returns null when no installed reader recognises the data, which sends
            // such files on to decodeIco.
            BufferedImage image = ImageIO.read(tmpFile);
            if (image == null) {
                return false;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            return width > 0 && height > 0;
        } catch (Exception e) {
            // Decoder exceptions are logged at debug level only and reported as a failed check.
            log.debug("默认图片文件读取异常", e);
            return false;
        }
    }

}
