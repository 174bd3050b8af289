/*
 * Accepts a .csv upload only if Apache Commons CSV, with its default comma-separated format,
 * parses the whole stream into at least one record.
 */
package cn.lorriren.safe.support.upload.checker;

import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.lorriren.safe.support.upload.FileInfo;

public class CsvFileChecker extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final List<String> extensions = Stream.of("csv")
            .collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        // Only 'csv' is listed and compared ignoring case, so 'CSV' passes; a blank extension is
        // refused first.
        return extensions.stream().filter(ext -> StringUtils.equalsIgnoreCase(ext, extension)).findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        CSVParser parser = null;
        List<CSVRecord> records = null;
        try {
            // The reader built after this check names no charset, so the bytes are decoded with
            // the platform default.
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // 读取csv文件内容
            InputStreamReader fileReader = new InputStreamReader(fileInfo.getContent());
            // 获取CSV文件信息
            parser = new CSVParser(fileReader, CSVFormat.DEFAULT);
            // 获取所有行
            records = parser.getRecords();
            // getRecords reads every row into memory; an empty stream, or one holding only blank
            // lines, gives no records and is rejected.
            if (records == null || records.isEmpty()) {
                log.debug("csv文件读取无效");
                return false;
            }
            return true;
        } catch (Exception e) {
            // A parse error such as an unclosed quoted field is thrown, caught here and reported
            // as false.
            log.debug("csv文件读取异常", e);
            return false;
        } finally {
        }
    }

}
