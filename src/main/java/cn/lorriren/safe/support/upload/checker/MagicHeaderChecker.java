/*
 * Maps each allowed extension to an expected file header written as a hex string, and hands that
 * string to the HexSignatureVerifier base through readHeader. Both overrides read the same static
 * map, so adding an entry there both allows the extension and supplies its header.
 */
package cn.lorriren.safe.support.upload.checker;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.support.upload.FileInfo;

public class MagicHeaderChecker extends HexSignatureVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Keys are lowercase; readHeader lowercases the extension before lookup so it matches them.
     */
    private static final Map<String, String> magicHeaders = new HashMap<>();

    static {
        magicHeaders.put("ceb", "466F756E64657220434542");
        magicHeaders.put("cebx", "40584441");
    }

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // 'CEBX' matches the 'cebx' key because the comparison ignores case.
        return magicHeaders.keySet().stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected String readHeader(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        String extension = fileInfo.getExtension();
        if (StringUtils.isBlank(extension)) {
            return null;
        }
        // Example: 'CEB' becomes 'ceb' and yields its stored hex string; an extension missing from
        // the map is logged and gives null.
        String extensionLower = StringUtils.lowerCase(extension);
        if (!magicHeaders.containsKey(extensionLower)) {
            log.debug(String.format("未定义%s的文件头", extensionLower));
            return null;
        }
        return magicHeaders.get(extensionLower);
    }

}
