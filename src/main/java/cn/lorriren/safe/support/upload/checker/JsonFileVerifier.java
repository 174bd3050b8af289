/*
 * Accepts an upload ending in json, matched case-insensitively, when its whole content, read as
 * UTF-8 text, parses with fastjson either as an object or as an array. Blank text, text that
 * neither parse accepts, and any exception while reading all give false.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.FileInfo;

import com.alibaba.fastjson.JSON;

import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFileVerifier extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * json文档后缀
     */
    private final static List<String> jsonExtensions = Stream.of("json").collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        return jsonExtensions.stream()
                .filter(candidate -> StringUtils.equalsIgnoreCase(candidate, extension))
                .findAny().isPresent();
    }


    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        String jsonContent = null;
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // The whole stream is loaded into memory as one string before parsing.
            jsonContent = IOUtils.toString(fileInfo.getContent(), Charset.forName("UTF-8"));
            // parseObject is tried first and parseArray only when it fails, so content that parses
            // as an array still passes.
            if (StringUtils.isBlank(jsonContent)
                    || (!this.isJsonObject(jsonContent) && !this.isJsonArray(jsonContent))) {
                log.debug("json文件读取无效");
                return false;
            }
            return true;
        } catch (Exception e) {
            log.debug("json文件读取异常", e);
            return false;
        }
    }

    /**
     * Reports whether parseObject returns without throwing; the parsed result is discarded.
     */
    private boolean isJsonObject(String jsonContent) {
        try {
            JSON.parseObject(jsonContent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same check as isJsonObject, using parseArray.
     */
    private boolean isJsonArray(String jsonContent) {
        try {
            JSON.parseArray(jsonContent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
