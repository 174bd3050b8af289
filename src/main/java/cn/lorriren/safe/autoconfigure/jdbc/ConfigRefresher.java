/*
 * Polls the configuration item table every ten seconds and reloads the cache when the newest item
 * update time moves forward. The constructor seeds lastUpdateTime from the repository.
 * refreshIfChanged compares each new maximum against it, advances it, waits when the database is
 * SQLite, and then calls cache.refresh. toProperties separately turns stored items into a flat key
 * map for the properties bean, folding indexed keys into lists.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.util.BeanFieldScanner;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 配置数据库更新时刷新
 */
public class ConfigRefresher {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private SafeProperties properties;

    private ConfigCache cache;

    private SafeConfigRepository repository;

    //上次更新时间
    private Timestamp lastUpdateTime;
    //对于轻量级的嵌入式数据库Sqlite数据库，更新数据后需要等待一段时间以便刷新
    private long waitSeconds = 30;

    //region 构造方法 get/set

    public Timestamp getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Timestamp lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Because lastUpdateTime is seeded here, the first scheduled run only refreshes for rows
     * updated after construction, not for data already present at startup.
     */
    public ConfigRefresher(SafeProperties properties, ConfigCache cache, SafeConfigRepository repository) {
        this.properties = properties;
        this.cache = cache;
        this.repository = repository;
        //设置最后一次更新时间
        this.lastUpdateTime = this.repository.getLastUpdateTime();
    }

    //endregion

    /**
     * 定时刷新：十秒钟检查一次
     */
    @Scheduled(cron = "*/10 * * * * *")
    public void refreshIfChanged() {
        //查询数据库中，是否有数据更新
        Timestamp updateTime = repository.getLastUpdateTime();
        // The new time must be strictly later, so a poll that sees no new writes returns the same
        // maximum and leaves the cache untouched.
        if (updateTime.after(getLastUpdateTime())) {
            //输出日志
            log.info(String.format("配置刷新启动"));
            //更新最后一次更新时间
            setLastUpdateTime(updateTime);
            // lastUpdateTime is advanced before any wait, so the change is claimed at once. The
            // SQLite check uses the product name from getDatabaseInfo, compared ignoring case.
            if (StringUtils.equalsIgnoreCase(repository.getDatabaseInfo().get("databaseProductName"), "sqlite")) {
                log.info(String.format("sqlite数据库需要等待"+waitSeconds+"秒刷新"));
                try {
                    // The sleep runs on the thread that fires the schedule and holds it for the
                    // whole wait.
                    Thread.sleep(waitSeconds * 1000);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the refresh below still runs.
                    e.printStackTrace();
                }
            }
            cache.refresh();
        }

    }


    /**
     * 读取数据库表，直接到返回设置属性值（简化操作）
     *
     * @param items
     * @return
     */
    @Deprecated
    public Map<String, Object> toProperties(List<SafeConfigItemEntry> items) {
        Map<String, Object> map = new ConcurrentHashMap<>();
        // Matches an index at the end of a key, such as "[3]" or "[12]".
        String index = "\\[\\d+\\]$";
        items.forEach(x -> {
            // The prefix is cut off, so acloud.safe.ips[1] becomes ips[1]; a key without the
            // prefix becomes an empty string.
            String key = StringUtils.substringAfter(x.getPropKey(), "acloud.safe.");
            String value = x.getPropValue();

            //对数组索引的配置
            if (Pattern.matches(".*" + index, key)) {
                // Stripping the trailing index makes ips[0] and ips[1] share the key ips, so both
                // values land in one list.
                key = key.replaceAll(index, "");
            }

            try {
                //如果是数组，采用list存储
                boolean isCollection = BeanFieldScanner.isCollectionType(PropertyUtils.getPropertyType(properties, key));
                // Collection-typed properties collect their values in item order: ips[0]=a
                // followed by ips[1]=b gives ips -> [a, b]. Other keys keep only the last value
                // seen.
                if (isCollection) {
                    //检查当前字段是否已存在，如存在采用add方法
                    if (!map.containsKey(key)) {
                        List<String> list = new ArrayList<>();
                        list.add(value);
                        map.put(key, list);
                    } else {
                        List<String> list = (List) map.get(key);
                        list.add(value);
                    }
                } else {
                    map.put(key, value);
                }
            } catch (IllegalAccessException e) {
                // Reflection failures, such as a key with no matching property, print a trace and
                // skip that item.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        });

        return map;
    }


}
