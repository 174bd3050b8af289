/*
 * Accepts an upload ending in yaml or yml, ignoring case, when SnakeYAML finds at least one
 * document in its content. Any exception while parsing is logged at debug level and gives false.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.FileInfo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 用于验证Yaml文件类型
 */
public class YamlFileVerifier extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /*
    * 文件后缀
    */
    private final static List<String> yamlExtensions = Stream.of("yaml", "yml").collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        return yamlExtensions.stream()
                .filter(candidate -> StringUtils.equalsIgnoreCase(candidate, extension))
                .findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        Yaml yaml = null;
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // SafeConstructor limits construction to standard YAML types, so tags naming arbitrary
            // Java classes are refused instead of instantiated.
            yaml = new Yaml(new SafeConstructor());
            // loadAll parses lazily; nothing is read until the iterator is asked for a document.
            Iterable<Object> iterable = yaml.loadAll(fileInfo.getContent());
            if (iterable == null) {
                return false;
            }
            Iterator<Object> iterator = iterable.iterator();
            // hasNext parses as far as the first document, so a syntax error there surfaces as an
            // exception here, and an empty stream yields no document and fails.
            if (iterator == null || !iterator.hasNext()) {
                log.debug("Yaml文件读取无效");
                return false;
            }
            return true;
        } catch (Exception e) {
            log.debug("Yaml文件读取异常", e);
            return false;
        }
    }


}
