/*
 * Holds the replay-check settings that ReplayGuard reads: the enabled switch, filter order, fixed
 * error code, timestamp window in seconds, whether every POST is checked, and the URL patterns to
 * guard. As a Spring bean it gets setResourceLoader and then afterPropertiesSet. That second call
 * reads each configured file line by line and merges the lines with the explicit URLs into one
 * list without duplicates, so getUrls returns the merged result only after initialisation.
 */
package cn.lorriren.safe.support.replay;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * 重放攻击配置元素
 *
 * @see ReplayGuard
 */
public class ReplayProperties implements InitializingBean, ResourceLoaderAware {
    private final static Logger LOGGER = LoggerFactory.getLogger(ReplayProperties.class);
    /**
     * 启动重放攻击校验功能
     */
    @PropertiesField(value = "启用")
    private boolean enabled = false;

    /**
     * Defaults to 90; the constraints bound it to 0 through 65536.
     */
    @PropertiesField(value = "过滤器顺序")
    @Min(0)
    @Max(0x10000)
    private int order = 90;

    /**
     * Final and without a setter, so configuration cannot change the replay error code.
     */
    @PropertiesField(value = "错误码")
    private final int errorCode = SafeErrorCode.REPLAY.getCode();

    /**
     * 重放攻击数据时间间隔（单位：秒）
     */
    @PropertiesField(value = "时间间隔")
    private int timeintervalSeconds = 60;

    /**
     * 是否对POST请求启用重放攻击
     */
    private boolean replyOnPost = true;

    /**
     * Replaced in afterPropertiesSet by the merged list of file lines and these entries.
     */
    @PropertiesField(value = "自定义防重放的URL地址")
    private List<String> urls = new ArrayList<>();

    /**
     * Each entry is a Spring resource location; every line of the file becomes one URL entry, and
     * blank lines are kept as empty entries.
     */
    @PropertiesField(value = "自定义防重放的URL配置文件")
    private List<String> files = new ArrayList<>();

    @PropertiesField(value = "定时扫描")
    private Schedule schedule = new Schedule();

    /**
     * Set through ResourceLoaderAware before afterPropertiesSet runs; it must be present whenever
     * files is non-empty.
     */
    private ResourceLoader resourceLoader;

    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // File lines come first and explicit URLs after, and distinct keeps the first occurrence.
        // For example, files giving /a and /b with urls /b and /c yield /a, /b, /c.
        List<String> list = files.stream()
                .map(resourceLoader::getResource)
                .flatMap(ReplayProperties::getlines)
                .collect(Collectors.toList());
        list.addAll(urls);
        urls = list.stream().distinct().collect(Collectors.toList());
    }

    private static Stream<String> getlines(Resource resource) {
        try {
            // getFile needs a resource that resolves to the file system. One that does not, or
            // that fails to read, is logged and adds no lines instead of failing startup.
            return Files.readAllLines(Paths.get(resource.getFile().getAbsolutePath()), StandardCharsets.UTF_8).stream();
        } catch (IOException e) {
            LOGGER.error("加载防重放文件失败:" + resource.getFilename(), e);
            return Stream.empty();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public int getTimeintervalSeconds() {
        return timeintervalSeconds;
    }

    public void setTimeintervalSeconds(int timeintervalSeconds) {
        this.timeintervalSeconds = timeintervalSeconds;
    }

    public boolean isReplyOnPost() {
        return replyOnPost;
    }

    public void setReplyOnPost(boolean replyOnPost) {
        this.replyOnPost = replyOnPost;
    }

    /**
     * Only the enabled flag is held here; it appears in toString.
     */
    public static class Schedule {
        @PropertiesField(value = "启用")
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
        buffer.append("urls（自定义防重放的URL地址）：" + System.lineSeparator());
        // Prints the merged list once initialised, so entries read from files appear here too.
        for (String s : getUrls()) {
            buffer.append("\t" + s + System.lineSeparator());
        }
        buffer.append("files（自定义防重放的URL配置文件）：" + System.lineSeparator());
        for (String s : getFiles()) {
            buffer.append("\t" + s + System.lineSeparator());
        }
        buffer.append("schedule（定时扫描启用）：" + getSchedule().isEnabled() + System.lineSeparator());
        buffer.append("timeintervalSeconds（时间间隔）：" + getTimeintervalSeconds() + System.lineSeparator());
        return buffer.toString();
    }
}
