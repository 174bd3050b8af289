/*
 * Web endpoints under /logConf for viewing and changing log levels through Spring Boot's
 * LoggingSystem. The root path redirects to a static index page, and loggers lists every logger
 * configuration. setLevel changes one logger's level only while the loggerLevel switch in
 * SafeProperties is on. Results are returned as simple maps written into the response body.
 */
package cn.lorriren.safe.logger;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 日志级别管理，acloud.safe.logger-level开启时允许修改
 */
@Controller
@RequestMapping("/logConf")
public class LoggerController {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final SafeProperties safeProperties;
    /**
     * LoggingSystem.get detects the logging system available to this class loader.
     */
    private final LoggingSystem loggingSystem = LoggingSystem.get(LoggerController.class.getClassLoader());

    public LoggerController(SafeProperties safeProperties) {
        this.safeProperties = safeProperties;
    }

    @RequestMapping(value = {"", "/"})
    public void index(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(request.getContextPath() + "/logConf/index.html");
    }

    /**
     * 日志列表
     */
    @RequestMapping("/loggers")
    @ResponseBody
    public List<Map<String, String>> loggers() {
        return loggingSystem.getLoggerConfigurations().stream().map(c -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", c.getName());
            // Null levels become empty strings. For example, a logger that only inherits its level
            // reports an empty configuredLevel.
            map.put("configuredLevel", c.getConfiguredLevel() == null ? "" : c.getConfiguredLevel().name());
            map.put("effectiveLevel", c.getEffectiveLevel() == null ? "" : c.getEffectiveLevel().name());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 修改日志级别
     */
    @RequestMapping(value = "/setLevel", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> setLevel(String name, String level, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        // The switch is read on every call, so a value rebound into SafeProperties applies to the
        // next request. When the switch is off, the response status is 403.
        if (!safeProperties.isLoggerLevel()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            result.put("success", false);
            result.put("msg", "日志级别管理未开启！");
            return result;
        }
        try {
            // Upper-casing with Locale.ROOT makes "info" resolve to INFO whatever the server
            // locale is.
            loggingSystem.setLogLevel(name, LogLevel.valueOf(level.toUpperCase(Locale.ROOT)));
            log.info(String.format("日志%s级别修改为%s", name, level));
            result.put("success", true);
        } catch (RuntimeException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result.put("success", false);
            result.put("msg", "日志级别不合法：" + level);
        }
        return result;
    }
}
