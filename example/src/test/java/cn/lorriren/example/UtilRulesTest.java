/*
 * Unit checks of two helpers. DataSizeUtils.parseSize reads a number with an optional KB, MB or GB
 * suffix in any case and falls back to the given default. XssFilterUtil flags a keyword only
 * together with its following symbol.
 */
package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.safe.util.DataSizeUtils;
import cn.lorriren.safe.util.XssFilterUtil;

import org.junit.jupiter.api.Test;

class UtilRulesTest {

    @Test
    void sizesParseInAnyCaseAndFallBackToTheDefault() {
        assertThat(DataSizeUtils.parseSize("512", 1L)).isEqualTo(512L);
        assertThat(DataSizeUtils.parseSize("10kb", 1L)).isEqualTo(10240L);
        assertThat(DataSizeUtils.parseSize("1MB", 1L)).isEqualTo(1048576L);
        // 2 × 1024³ = 2147483648, one past the int maximum, so the result must be a long.
        assertThat(DataSizeUtils.parseSize("2Gb", 1L)).isEqualTo(2147483648L);
        assertThat(DataSizeUtils.parseSize("lots", 7L)).isEqualTo(7L);
        assertThat(DataSizeUtils.parseSize(null, 7L)).isEqualTo(7L);
    }

    @Test
    void xssKeywordsNeedTheirSymbolAndBadEscapesStayAsTheyAre() {
        assertThat(XssFilterUtil.containsXss("the document is ready")).isFalse();
        assertThat(XssFilterUtil.containsXss("document.cookie")).isTrue();
        assertThat(XssFilterUtil.urlDecodeSafe("100%", "utf-8")).isEqualTo("100%");
    }
}
