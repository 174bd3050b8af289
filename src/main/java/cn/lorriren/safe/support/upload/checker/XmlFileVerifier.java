/*
 * Accepts an upload ending in xml, ignoring case, when dom4j can parse its content and the root
 * element has at least one child element. Parse errors and other exceptions are logged at debug
 * level and reported as false.
 */
package cn.lorriren.safe.support.upload.checker;

import cn.lorriren.safe.support.upload.FileInfo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于验证XML文件类型
 */
public class XmlFileVerifier extends ContentVerifier {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * 文件后缀
     */
    private final static List<String> xmlExtensions = Stream.of("xml").collect(Collectors.toList());

    @Override
    protected boolean isExtensionAllowed(String extension) {
        if (StringUtils.isBlank(extension)) {
            log.debug("文件扩展名不能为空");
            return false;
        }
        return xmlExtensions.stream()
                .filter(candidate -> StringUtils.equalsIgnoreCase(candidate, extension))
                .findAny().isPresent();
    }

    @Override
    protected boolean checkContent(FileInfo fileInfo) {
        try {
            if (fileInfo == null || fileInfo.getContent() == null) {
                return false;
            }
            // A fresh reader on each call, so feature settings never carry over between uploads.
            SAXReader reader = new SAXReader();
            // 不解析外部实体和外部DTD
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(fileInfo.getContent());
            Element root = document.getRootElement();
            Iterator iterator = root.elementIterator();
            // A root without child elements fails even when well formed: <a/> and <a>text</a> are
            // rejected, while <a><b/></a> passes.
            if (iterator != null && iterator.hasNext()) {
                return true;
            }
            log.debug("xml文件读取无效");
            return false;
        } catch (Exception e) {
            log.debug("xml文件读取异常", e);
            return false;
        }
    }


}
