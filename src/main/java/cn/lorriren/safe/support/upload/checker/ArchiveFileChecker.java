/*
 * Checks that an uploaded archive can be opened by the 7-Zip native library, holds at least one
 * non-folder entry and has no encrypted entries. The static block loads the native library once,
 * when the class loads. checkContent passes the upload's stream, size and name to
 * checkArchiveStream, which buffers the bytes in memory or in a temporary file depending on size.
 * checkArchiveFile runs the same entry scan on a file already on disk. Each failure, from format
 * detection to I/O, ends as false rather than an exception.
 */
package cn.lorriren.safe.support.upload.checker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.support.upload.FileInfo;

public class ArchiveFileChecker extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());

    static {
        // 每个平台jar都带有平台列表文件，只有类路径上的第一个会被读取，因此按本机架构指定平台；
        // 本地库解压到本进程自己的临时目录，避免同一台机器上的其他进程改写正在使用的库
        try {
            File tmpDirectory = Files.createTempDirectory("sevenzipjbinding").toFile();
            // Any os.arch other than aarch64, such as x86_64 or amd64, selects the amd64 platform
            // jar.
            SevenZip.initSevenZipFromPlatformJAR("Linux-" + ("aarch64".equals(System.getProperty("os.arch")) ? "arm64" : "amd64"), tmpDirectory);
            // 本地库已加载，解压出的文件不再需要
            FileUtils.deleteQuietly(tmpDirectory);
        } catch (SevenZipNativeInitializationException | IOException e) {
            // The static block cannot use the instance logger, so it gets one by class; a failure
            // is only logged and the class still loads.
            LoggerFactory.getLogger(ArchiveFileChecker.class).error("7-Zip-JBinding初始化失败", e);
        }
    }

    /*** 内存缓存上限(100MB) */
    private final long inMemoryLimit = 100 * 1024 * 1024L;
    /*** 临时目录剩余空间不得小于(1GB) */
    private final long freeSpaceMargin = 1024 * 1024 * 1024L;

    private static final List<String> extensions = Stream.of(
            "rar", "zip", "7z",
            "tar", "gz", "bz2",
            "xz", "cpio", "tar.gz",
            "tar.bz2", "tar.xz", "tar.7z",
            "tar.Z", "iso", "chm",
            "ar", "xar").collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // Linear scan with equalsIgnoreCase, so 'ZIP' matches 'zip'; a blank extension never
        // reaches this line.
        return extensions.stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // The declared size, not the real stream length, decides between memory and disk
            // buffering inside checkArchiveStream.
            if (this.checkArchiveStream(fileInfo.getContent(), fileInfo.getSize(), fileInfo.getName())) {
                return true;
            }
            log.debug("压缩文件读取无效");
            return false;
        } catch (Exception e) {
            // Anything thrown, including unchecked errors, is logged at debug and turned into a
            // rejection.
            log.debug("压缩文件读取异常", e);
            return false;
        } finally {
        }
    }

    /**
     * 校验压缩文件内容
     * @param is 文件流
     * @param fileSize 文件大小
     * @param fileName 文件名
     * @return 返回校验结果
     */
    public boolean checkArchiveStream(InputStream is, long fileSize, String fileName) {
        // result starts true and is only ever lowered; readEmpty stays true until a non-folder
        // entry or a null entry is seen.
        boolean result = true;
        boolean readEmpty = true;
        IInArchive inArchive = null;
        File tempFile = null;
        RandomAccessFile in = null;
        try {
            // Only sizes strictly above 100 MB go to disk; a file of exactly 104,857,600 bytes is
            // still read into memory.
            if (fileSize > this.inMemoryLimit) {
                File tempDir = FileUtils.getTempDirectory();
                // Example: with 2,048 MB free, a 200 MB upload leaves 1,848 MB, above the 1,024 MB
                // margin, so it is spooled; with 1,100 MB free only 900 MB would remain, nothing
                // is opened and the file is rejected in the else branch below.
                long freeSpaceRemaining = tempDir.getFreeSpace() - fileSize;
                if (freeSpaceRemaining > this.freeSpaceMargin) {
                    // 使用临时文件缓存上传文件
                    tempFile = new File(tempDir, UUID.randomUUID() + ".tmp");
                    // Copying consumes the input stream; the random-access handle below then reads
                    // the copy, not the upload.
                    FileUtils.copyInputStreamToFile(is, tempFile);
                    in = new RandomAccessFile(tempFile, "r");
                    // A null format makes 7-Zip detect the archive type from the bytes, so the
                    // file name plays no part; unrecognised data throws SevenZipException.
                    inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(in));
                }
            } else {
                // 使用内存缓存上传文件
                inArchive = SevenZip.openInArchive(null, new ByteArrayStream(IOUtils.toByteArray(is), false));
            }
            if (inArchive != null) {
                ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
                // With zero entries the loop never runs and readEmpty stays true, so an empty
                // archive is rejected below.
                int itemCount = inArchive.getNumberOfItems();
                for (int i = 0; i < itemCount; i++) {
                    ISimpleInArchiveItem item = simpleInArchive.getArchiveItem(i);
                    // A null entry marks the archive unreadable; scanning continues, but result
                    // can no longer return to true.
                    if (item == null) {
                        // 压缩文件无子文件，无法读取
                        readEmpty = false;
                        result = false;
                        continue;
                    }
                    if (!item.isFolder()) {
                        // 压缩文件不只有文件夹结构，有文件内容
                        readEmpty = false;
                    }
                    // Encryption is checked on folder entries too, and the first encrypted entry
                    // ends the scan, so later entries are not examined.
                    if (item.isEncrypted()) {
                        // 压缩文件有子文件、加密无法读取
                        log.debug(fileName + "压缩文件有子文件加密无法读取");
                        result = false;
                        break;
                    }
                }
                // Example: an archive holding only 'a/' and 'a/b/' keeps readEmpty true and fails
                // here even without encryption.
                if (readEmpty) {
                    // 压缩文件只有文件夹结构，无文件内容
                    log.debug(fileName + "压缩文件只有文件夹结构，无文件");
                    result = false;
                }
            } else {
                // 临时目录剩余空间不足，压缩文件无法读取
                log.debug(fileName + "压缩文件无法读取");
                result = false;
            }
        } catch (FileNotFoundException e) {
            // Open and copy failures print a stack trace and reject; FileNotFoundException is
            // caught before IOException because it is a subclass of it.
            e.printStackTrace();
            result = false;
        } catch (SevenZipException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // The archive is closed before the RandomAccessFile it reads from, and both before the
            // temporary file is deleted, since some platforms refuse to delete a file that is
            // still open.
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tempFile != null) {
                try { // 删除临时文件
                    log.info("强制删除缓存文件：{}", tempFile.getPath());
                    // forceDelete throws if the file cannot be removed; that is printed but does
                    // not change the result already decided.
                    FileUtils.forceDelete(tempFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 校验压缩文件内容
     * @param file 文件
     * @param fileName 文件名
     * @return 返回校验结果
     */
    public boolean checkArchiveFile(File file, String fileName) {
        // Applies the same entry rules as checkArchiveStream to a file already on disk, with no
        // size limit, no free-space test and no temporary copy.
        boolean result = true;
        boolean readEmpty = true;
        IInArchive inArchive = null;
        RandomAccessFile in = null;
        // A missing or unreadable path fails in the RandomAccessFile constructor with
        // FileNotFoundException and yields false.
        try {
            in = new RandomAccessFile(file, "r");
            inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(in));
            ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
            int itemCount = inArchive.getNumberOfItems();
            for (int i = 0; i < itemCount; i++) {
                ISimpleInArchiveItem item = simpleInArchive.getArchiveItem(i);
                if (item == null) {
                    // 压缩文件无子文件，无法读取
                    readEmpty = false;
                    result = false;
                    continue;
                }
                if (!item.isFolder()) {
                    // 压缩文件不只有文件夹结构，有文件内容
                    readEmpty = false;
                }
                if (item.isEncrypted()) {
                    // 压缩文件有子文件、加密无法读取
                    log.debug(fileName + "压缩文件有子文件加密无法读取");
                    result = false;
                    break;
                }
            }
            if (readEmpty) {
                // 压缩文件只有文件夹结构，无文件内容
                log.debug(fileName + "压缩文件只有文件夹结构，无文件");
                result = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (SevenZipException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
