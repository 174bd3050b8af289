/*
 * Bound settings for the upload filter: an on/off switch, order, error code, an extension
 * whitelist that defaults to a "|"-joined built-in list, trusted types, single-file and
 * whole-request size limits kept as text, custom per-URI rules and nested ClamavProperties. The
 * size getters re-parse the stored text through DataSizeUtils.parseSize on each call and return
 * either whole megabytes as "NMB" or raw bytes. setCustomer filters the incoming list into the
 * list instance held since construction, and toString renders a multi-line summary.
 */
package cn.lorriren.safe.support.upload;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.util.DataSizeUtils;
import cn.lorriren.safe.support.upload.clamav.ClamavProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The default allowed value joins a HashSet of upper-case extensions, so its "|"-separated order
 * follows hash iteration rather than the listing order, and multi-part names such as TAR.GZ are
 * single entries.
 */
public class UploadProperties {
    /**
     * 默认合法的文件扩展名单
     */
    private static final Set<String> DEFAULT_SUPPORT_WHITELIST = new HashSet<>();

    /**
     * 缺省单个文件大小限制
     */
    public static final Long DEFAULT_SIZE = new Long(1024 * 1024);

    /**
     * 非法的文件名称字符，包括空格、\、/、:、*、?、"、<、>、|
     */
    public static final Pattern FILE_NAME_RAGEX = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]");

    static {
        // Office文档附件
        CollectionUtils.addAll(DEFAULT_SUPPORT_WHITELIST, StringUtils.split("PDF|CEB|PPT|PPTX|XLS|XLSX|DOC|DOCX|VSD|VSDX|MPP|MPT|RTF|WPS|ET|DPS|CSV", "|"));

        // 压缩文件
        CollectionUtils.addAll(DEFAULT_SUPPORT_WHITELIST, StringUtils.split("RAR|ZIP|7Z|TAR|GZ|BZ2|XZ|CPIO|TAR.GZ|TAR.BZ2|TAR.XZ|TAR.7Z|TAR.Z|CHM|ISO", "|"));

        // 图片附件
        CollectionUtils.addAll(DEFAULT_SUPPORT_WHITELIST, StringUtils.split("BMP|PNG|JPG|JPEG|ICO|GIF", "|"));

        // 音频、视频
        CollectionUtils.addAll(DEFAULT_SUPPORT_WHITELIST, StringUtils.split("MP2|MP3|WMA|WAV|MPGA|MLA|RAM|MID|MIDI|MP4|AVI|RM|RMVB|WMV|MOV|MPG|MPEG|3GP|ASF|ASX", "|"));

        // 配置文件
        CollectionUtils.addAll(DEFAULT_SUPPORT_WHITELIST, StringUtils.split("YML|PROPERTIES", "|"));

        // 其它
        CollectionUtils.addAll(DEFAULT_SUPPORT_WHITELIST, StringUtils.split("TXT|TIF|APK", "|"));
    }

    /**
     * 是否启用过滤器
     */
    @PropertiesField("启用")
    private boolean enabled = false;

    /**
     * 拦截器的排队顺序
     */
    @PropertiesField("过滤器顺序")
    @Min(0)
    @Max(65536)
    private int order = 200;
    /**
     * 错误码
     */
    @PropertiesField("错误码")
    private int errorCode = SafeErrorCode.UPLOAD.getCode();

    /**
     * 文件上传后缀白名单
     */
    @PropertiesField("文件上传后缀白名单")
    private String allowed = StringUtils.join(DEFAULT_SUPPORT_WHITELIST, "|");

    /**
     * 拦截URI下信任的文件类型
     */
    @PropertiesField("拦截URI下信任的文件类型")
    private String trust = null;

    /**
     * 上传单文件最大大小
     */
    @PropertiesField("上传单文件大小")
    private String maxFileSize = DEFAULT_SIZE / (1024 * 1024) + "MB";

    /**
     * 上传单文件最大大小，单位字节
     */
    private Long maxFileByteSize = 10L;

    /**
     * 上传最大请求大小，缺省10MB
     */
    @PropertiesField("上传请求大小")
    private String maxRequestSize = DEFAULT_SIZE * 10 / (1024 * 1024) + "MB";

    /**
     * setCustomer clears and refills this list instead of replacing it, so a list obtained earlier
     * from getCustomer reflects later updates.
     */
    @PropertiesField("自定义上传URI列表")
    private List<UploadCustomerProperties> customer = new ArrayList<>();

    /**
     * 杀毒配置
     */
    @PropertiesField("文件上传病毒扫描配置")
    private ClamavProperties clamav = new ClamavProperties();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getAllowed() {
        return allowed;
    }

    public void setAllowed(String allowed) {
        this.allowed = allowed;
    }

    public String getTrust() {
        return trust;
    }

    public void setTrust(String trust) {
        this.trust = trust;
    }

    /**
     * DEFAULT_SIZE is 1048576 bytes, and the parsed byte count is divided by 1024 * 1024 with
     * integer division, so the result is in whole megabytes: a parse of 1572864 bytes gives 1 and
     * so "1MB". The default text "1MB" comes from the same arithmetic, 1048576 / 1048576.
     */
    public String getMaxFileSize() {
        return DataSizeUtils.parseSize(maxFileSize, DEFAULT_SIZE) / (1024 * 1024) + "MB";
    }

    public void setMaxFileSize(String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public Long getMaxFileByteSize() {
        // Always recomputed from maxFileSize, not from its whole-MB text; the stored field is never
        // read as-is.
        this.maxFileByteSize = DataSizeUtils.parseSize(maxFileSize, DEFAULT_SIZE);
        return maxFileByteSize;
    }

    public void setMaxFileByteSize(Long maxFileByteSize) {
        this.maxFileByteSize = DataSizeUtils.parseSize(maxFileSize, DEFAULT_SIZE);
    }

    /**
     * Same whole-megabyte rounding, with DEFAULT_SIZE * 10 (10485760 bytes) as the second
     * parseSize argument; the default field text is 10485760 / 1048576 = 10, so "10MB".
     */
    public String getMaxRequestSize() {
        return DataSizeUtils.parseSize(maxRequestSize, DEFAULT_SIZE * 10) / (1024 * 1024) + "MB";
    }

    public Long getMaxRequestByteSize() {
        // Parsed from maxRequestSize itself, with the same 10MB fallback as getMaxRequestSize.
        return DataSizeUtils.parseSize(maxRequestSize, DEFAULT_SIZE * 10);
    }

    public void setMaxRequestSize(String maxRequestSize) {
        this.maxRequestSize = maxRequestSize;
    }

    public List<UploadCustomerProperties> getCustomer() {
        return customer;
    }

    /**
     * Keeps only non-null entries whose uri and allowed are both non-blank; for a single string,
     * isNoneBlank is the same as isNotBlank. Example: [{/a, PDF}, {"", PDF}, null] keeps only the
     * first entry. Duplicates are kept, and a null argument empties the list.
     */
    public void setCustomer(List<UploadCustomerProperties> customer) {
        List<UploadCustomerProperties> source = null;

        if (null != customer) {
            source = new ArrayList<>();

            UploadCustomerProperties element;
            for (int i = 0; i < customer.size(); i++) {
                element = customer.get(i);
                if (null == element || !StringUtils.isNoneBlank(element.getUri()) || !StringUtils.isNoneBlank(element.getAllowed())) {
                    continue;
                }

                source.add(element);
            }
        }

        // The filtered copy is built before clearing, so passing back the list returned by
        // getCustomer refills it instead of emptying it.
        this.customer.clear();
        if (source != null) {
            this.customer.addAll(source);
        }
    }

    public ClamavProperties getClamav() {
        return clamav;
    }

    public void setClamav(ClamavProperties clamav) {
        this.clamav = clamav;
    }

    /**
     * Each line ends with the platform line separator; each custom entry is written as a tab, its
     * uri, a full-width colon and its allowed value, and the sizes come from the whole-megabyte
     * getters. trust is not printed.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("enabled（启用）：" + this.isEnabled() + System.lineSeparator());
        buffer.append("order（过滤器顺序）：" + this.getOrder() + System.lineSeparator());
        buffer.append("errorCode（错误码）：" + this.getErrorCode() + System.lineSeparator());
        buffer.append("allowed（自定义文件上传后缀白名单）：" + StringUtils.join(this.getAllowed(), "|") + System.lineSeparator());
        buffer.append("maxFileSize（自定义上传单文件大小）：" + this.getMaxFileSize() + System.lineSeparator());
        buffer.append("maxRequestSize（自定义上传请求大小）：" + this.getMaxRequestSize() + System.lineSeparator());

        buffer.append("customer（自定义上传URI列表）：" + System.lineSeparator());
        for (UploadCustomerProperties customerProperties : this.getCustomer()) {
            buffer.append("\t" + customerProperties.getUri() + "：" + customerProperties.getAllowed() + System.lineSeparator());
        }

        buffer.append("clamav（文件上传病毒扫描配置）：" + System.lineSeparator());
        buffer.append("\tenabled（启用）：" + getClamav().isEnabled() + System.lineSeparator());
        buffer.append("\taddress（杀毒引擎地址）：" + getClamav().getAddress() + System.lineSeparator());
        buffer.append("\ttimeout（杀毒超时时间）：" + getClamav().getTimeout() + System.lineSeparator());

        return buffer.toString();
    }
}
