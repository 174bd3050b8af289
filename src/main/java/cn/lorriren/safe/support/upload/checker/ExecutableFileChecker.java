/*
 * Recognises the exe, msi and bin extensions and accepts any content for them, because
 * checkContent returns true without reading the stream.
 */
package cn.lorriren.safe.support.upload.checker;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.support.upload.FileInfo;

public class ExecutableFileChecker extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final List<String> extensions = Stream.of(
            "exe", "msi", "bin")
            .collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // Comparison ignores case, so 'EXE' and 'Msi' match.
        return extensions.stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        // The content is never read, so even a null FileInfo passes this check.
        return true;
    }

}
