/*
 * Accepts a .pdf upload only when PDFBox can load it from the stream and it has at least one page.
 * Once loaded, the document is closed in the finally block, even after an early false.
 */
package cn.lorriren.safe.support.upload.checker;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.support.upload.FileInfo;

public class PdfFileChecker extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final List<String> extensions = Stream.of("pdf")
            .collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // Only 'pdf' is listed, compared ignoring case.
        return extensions.stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        PDDocument document = null;
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // load reads the whole stream; damaged or non-PDF input throws and is caught below.
            document = PDDocument.load(fileInfo.getContent());
            // A document with zero pages is rejected even though it loaded.
            if (document == null || document.getNumberOfPages() <= 0) {
                log.debug("pdf文件读取无效");
                return false;
            }
            return true;
        } catch (Exception e) {
            log.debug("pdf文件读取异常", e);
            return false;
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    // A close failure is printed but does not change the value already returned.
                    e.printStackTrace();
                }
            }
        }
    }

}
