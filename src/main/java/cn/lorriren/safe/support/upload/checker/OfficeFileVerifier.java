/*
 * Accepts an upload as a document when its extension is in the list, ignoring case, and
 * OfficeReader.isValidDocument accepts its content stream together with that extension. Exceptions
 * while reading are logged at debug level and turn into false.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.FileInfo;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于验证Office的文件类型
 */
public class OfficeFileVerifier extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * office文档后缀
     */
    private final static List<String> officeExtensions = Stream.of("doc", "ppt", "xls", "vsd", "mpp"
            , "wps", "et", "dps", "mpt", "docx", "xlsx", "pptx", "vsdx").collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // A blank extension is rejected before the list is searched, so OfficeReader never
        // receives one.
        return officeExtensions.stream()
                .filter(candidate -> StringUtils.equalsIgnoreCase(candidate, extension))
                .findAny().isPresent();
    }


    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // The extension is passed along with the stream, so the result depends on both.
            boolean valid = OfficeReader.isValidDocument(fileInfo.getContent(), fileInfo.getExtension());
            if (valid) {
                return true;
            }
            log.debug("office文件读取无效");
            return false;
        } catch (Exception e) {
            log.debug("office文件读取异常", e);
            return false;
        }
    }

}
