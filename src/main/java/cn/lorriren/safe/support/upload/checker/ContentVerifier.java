/*
 * Runs the subclass's checkContent only after matchExtension accepts the file, so a wrong
 * extension fails without checkContent ever being called.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.AbstractFileValidator;
import cn.lorriren.safe.support.upload.FileInfo;

/**
 * 文件内容验证父类，用于根据文件扩展名和内容验证文件类型
 */
public abstract class ContentVerifier extends AbstractFileValidator {

    @Override
    public boolean verifyContent(FileInfo fileInfo) {
        if (!matchExtension(fileInfo)) {
            return false;
        }
        return checkContent(fileInfo);
    }

    protected abstract boolean checkContent(FileInfo fileInfo);
}
