/*
 * Tells whether a stream holds an Office document of the type its extension claims. OLE2
 * extensions only need to open as a POIFS container. OOXML extensions must open as a package whose
 * main document part has a content type containing the keyword at the same list index. The stream
 * is always closed, and any failure or unknown extension gives false.
 */
package cn.lorriren.safe.support.upload.checker;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用Apache POI读取Office文档，判断内容是否为扩展名所声明的文档
 */
public class OfficeReader {

    private static final Logger log = LoggerFactory.getLogger(OfficeReader.class);

    /** OLE2格式的文档 */
    private static final List<String> OLE2_EXTENSIONS = Arrays.asList("doc", "xls", "ppt", "vsd", "mpp", "wps", "et", "dps", "mpt");

    /** OOXML格式的文档及其主文档内容类型中的关键字 */
    private static final List<String> OOXML_EXTENSIONS = Arrays.asList("docx", "xlsx", "pptx", "vsdx");
    /**
     * Kept in step with OOXML_EXTENSIONS by index, e.g. xlsx at index 1 needs "spreadsheetml".
     */
    private static final List<String> OOXML_CONTENT_TYPES = Arrays.asList("wordprocessingml", "spreadsheetml", "presentationml", "visio");

    public static boolean isValidDocument(InputStream input, String extension) {
        String ext = StringUtils.lowerCase(extension, Locale.ROOT);
        try (InputStream in = input) {
            if (OLE2_EXTENSIONS.contains(ext)) {
                // Only the container format is checked here, so any OLE2 file passes for any of
                // these extensions.
                new POIFSFileSystem(in).close();
                return true;
            }
            int index = OOXML_EXTENSIONS.indexOf(ext);
            if (index >= 0) {
                try (OPCPackage pkg = OPCPackage.open(in)) {
                    // A package without a core document relation makes get(0) throw, which ends in
                    // false below.
                    PackagePart main = pkg.getPartsByRelationshipType(PackageRelationshipTypes.CORE_DOCUMENT).get(0);
                    return StringUtils.contains(main.getContentType(), OOXML_CONTENT_TYPES.get(index));
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level only.
            log.debug("office文件读取异常：" + e.getMessage());
        }
        return false;
    }
}
