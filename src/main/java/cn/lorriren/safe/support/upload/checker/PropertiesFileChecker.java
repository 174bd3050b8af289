/*
 * Accepts a .properties upload only when java.util.Properties loads at least one key from it.
 */
package cn.lorriren.safe.support.upload.checker;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.support.upload.FileInfo;

public class PropertiesFileChecker extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final List<String> extensions = Stream.of("properties")
            .collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // 'Properties' and 'PROPERTIES' match as well.
        return extensions.stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        Properties properties = new Properties();
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // The InputStream form of load decodes bytes as ISO 8859-1 and reads the whole stream;
            // almost any text loads without error, so the entry count is the real test.
            properties.load(fileInfo.getContent());
            // A file that is empty or holds only comments and blank lines gives size 0 and is
            // rejected.
            if (properties == null || properties.size() <= 0) {
                log.debug("properties文件读取无效");
                return false;
            }
            return true;
        } catch (Exception e) {
            log.debug("properties文件读取异常", e);
            return false;
        } finally {
        }
    }

}
