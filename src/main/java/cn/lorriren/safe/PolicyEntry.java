package cn.lorriren.safe;

/**
 * 本类为某一项限制的实体类
 *
 */
public class PolicyEntry {
    /**
     * 限制的类型
     */
    private CachedServletInputStream kind;

    /**
     * 限制的具体大小
     */
    private long limit;

    /**
     * 名称
     */
    private String label;

    public PolicyEntry(CachedServletInputStream kind, long limit) {
        super();
        this.kind = kind;
        // The limit is a long so sizes beyond the int range can be held.
        this.limit = limit;
    }

    /**
     * @return the kind
     */
    public CachedServletInputStream getKind() {
        return kind;
    }

    /**
     * @param kind the kind to set
     */
    public void setKind(CachedServletInputStream kind) {
        this.kind = kind;
    }

    /**
     * @return the limit
     */
    public long getLimit() {
        return limit;
    }

    /**
     * @param limit the limit to set
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
