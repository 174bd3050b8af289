/*
 * Turns a size text with an optional KB, MB or GB suffix into a byte count, using powers of 1024.
 */
package cn.lorriren.safe.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据大小解析工具
 */
public class DataSizeUtils {

    /**
     * 将512、10KB、1MB、2GB等转为字节数，无法解析时返回默认值
     */
    public static Long parseSize(String size, Long defaultSize) {
        if (StringUtils.isBlank(size)) {
            return defaultSize;
        }
        String value = size.trim().toUpperCase(Locale.ROOT);
        long unit = 1;
        if (value.endsWith("KB")) {
            unit = 1024L;
        } else if (value.endsWith("MB")) {
            unit = 1024L * 1024;
        } else if (value.endsWith("GB")) {
            unit = 1024L * 1024 * 1024;
        }
        // "10KB" loses its two-letter suffix and gives 10 × 1024 = 10240. Without a unit only a
        // trailing B is dropped, so "512B" and "512" both give 512, while "1.5MB" or "10K" fail to
        // parse and return the default.
        value = unit == 1 ? StringUtils.removeEnd(value, "B") : value.substring(0, value.length() - 2);
        try {
            return Long.parseLong(value.trim()) * unit;
        } catch (NumberFormatException e) {
            return defaultSize;
        }
    }
}
