package cn.lorriren.safe.support.upload;

/**
 * 文件内容合法性校验器
 */
public interface FileValidator {


    /**
     * 文件扩展名是否允许
     */
    boolean matchExtension(FileInfo fileInfo);

    /**
     * 校验文件内容合法性
     *
     * @return 为true时，表示验证通过；为false时，表示验证不通过；或验证异常
     */
    boolean verifyContent(FileInfo fileInfo);
}
