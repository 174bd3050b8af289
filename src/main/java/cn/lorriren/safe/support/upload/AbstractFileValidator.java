/*
 * Implements the extension half of FileValidator: a null file info or a blank extension is
 * rejected; otherwise the extension is lower-cased, for example "PDF" to "pdf", and the subclass
 * decides.
 */
package cn.lorriren.safe.support.upload;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFileValidator implements FileValidator {
    @Override
    public boolean matchExtension(FileInfo fileInfo) {
        if (fileInfo == null || StringUtils.isBlank(fileInfo.getExtension())) {
            return false;
        }

        String extension = StringUtils.lowerCase(fileInfo.getExtension());
        return isExtensionAllowed(extension);
    }

    protected abstract boolean isExtensionAllowed(String extension);
}
