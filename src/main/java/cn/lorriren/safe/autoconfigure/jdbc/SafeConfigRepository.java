/*
 * Stores versioned configuration key/value rows in a JDBC database, alongside a version table.
 * Each of three constructors builds the JdbcTemplate: one from a SQLite file next to the
 * application, one from a given DataSource, and one from driver settings. Each also picks the SQL
 * script for the detected database product. Properties beans are flattened into dotted keys
 * through fastjson, entries under datasource. are dropped, and the rest are written as item rows
 * tagged with a version number. insertItems records a version row only after items were written,
 * and syncProperties diffs the bean against a stored version to fill the insert, update and delete
 * batches.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.autoconfigure.SafeDataSourceProperties;
import cn.lorriren.safe.autoconfigure.SafeProperties;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.util.ClassUtils;

public class SafeConfigRepository {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Both table names are concatenated into the statements below, and ITEM_TABLE is also the name
     * tableExists looks for.
     */
    private static final String ITEM_TABLE = "safe_config_item";
    private static final String VERSION_TABLE = "safe_config_version";

    // SQL脚本路径
    private String sqlScriptPath = "sql/mysql.sql";

    /**
     * Set once by a constructor and used by every query; getDatabaseInfo and tableExists check it
     * for null before use.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * 构造方法，创建数据源
     *
     * @param util 应用文件
     */
    public SafeConfigRepository(AbstractApplicationHomeUtil util) {

        //创建Sqlite数据源
        this.jdbcTemplate = createSqliteTemplate(util.getSource());

        //获取数据库信息
        Map<String, String> info = getDatabaseInfo();
        // Database info is read right after the template is built, so construction opens a
        // connection. If that fails, the map is empty and these lines log null values.
        log.info(String.format("数据库产品信息：%s %s", info.get("databaseProductName"), info.get("databaseProductVersion")));
        // Unlike the other constructors, this one selects the SQLite script without checking the
        // detected product name.
        log.info(String.format("数据库驱动信息：%s %s", info.get("driverName"), info.get("driverVersion")));

        //使用sqlite脚本
        sqlScriptPath = "sql/sqlite.sql";

    }

    //region 构造方法

    public SafeConfigRepository(DataSource dataSource) {

        this.jdbcTemplate = new JdbcTemplate(dataSource);

        //获取数据库信息
        Map<String, String> info = getDatabaseInfo();
        log.info(String.format("数据库产品信息：%s %s", info.get("databaseProductName"), info.get("databaseProductVersion")));
        log.info(String.format("数据库驱动信息：%s %s", info.get("driverName"), info.get("driverVersion")));

        // Product names are compared ignoring case. Any other product, or an empty info map, keeps
        // the default MySQL script path.
        if (StringUtils.equalsIgnoreCase(info.get("databaseProductName"), "mysql")) {
            sqlScriptPath = "sql/mysql.sql";
        } else if (StringUtils.equalsIgnoreCase(info.get("databaseProductName"), "oracle")) {
            sqlScriptPath = "sql/oracle.sql";
        } else if (StringUtils.equalsIgnoreCase(info.get("databaseProductName"), "sqlite")) {
            sqlScriptPath = "sql/sqlite.sql";
        }
    }

    public SafeConfigRepository(SafeDataSourceProperties properties) {

        this.jdbcTemplate = this.createJdbcTemplate(properties);

        //获取数据库信息
        Map<String, String> info = getDatabaseInfo();
        log.info(String.format("数据库产品信息：%s %s", info.get("databaseProductName"), info.get("databaseProductVersion")));
        log.info(String.format("数据库驱动信息：%s %s", info.get("driverName"), info.get("driverVersion")));

        // Script selection matches the DataSource constructor.
        if (StringUtils.equalsIgnoreCase(info.get("databaseProductName"), "mysql")) {
            sqlScriptPath = "sql/mysql.sql";
        } else if (StringUtils.equalsIgnoreCase(info.get("databaseProductName"), "oracle")) {
            sqlScriptPath = "sql/oracle.sql";
        } else if (StringUtils.equalsIgnoreCase(info.get("databaseProductName"), "sqlite")) {
            sqlScriptPath = "sql/sqlite.sql";
        }
    }

    //endregion

    //region create template

    /**
     * 创建数据源
     *
     * @return
     */
    private JdbcTemplate createJdbcTemplate(SafeDataSourceProperties properties) {

        // A blank URL leads to the IllegalStateException below, which has an empty message, so no
        // template is built.
        if (StringUtils.isNotBlank(properties.determineUrl())) {
            SimpleDriverDataSource ds = new SimpleDriverDataSource();
            ds.setUrl(properties.determineUrl());
            ds.setUsername(properties.determineUsername());
            ds.setPassword(properties.determinePassword());

            Class<Driver> clazz = null;
            try {
                // The driver class is loaded through the class loader held by the properties; a
                // load failure only prints a trace.
                clazz = (Class<Driver>) ClassUtils.forName(properties.determineDriverClassName(), properties.getClassLoader());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (LinkageError e) {
                e.printStackTrace();
            }
            ds.setDriverClass(clazz);
            // SimpleDriverDataSource opens a new physical connection for every request, without
            // pooling.
            return new JdbcTemplate(ds);
        }
        throw new IllegalStateException("");
    }

    public JdbcTemplate createSqliteTemplate(File source) {

        //构建Sqlite文件路径
        String path;
        String file = "safe.db";
        // A build output folder such as target/classes gives target/classes/safe.db, while a jar
        // such as app.jar gives app_safe.db beside it. String.replace changes every .jar
        // occurrence in the path.
        if (source.getPath().endsWith("classes")) {
            path = source.getPath() + File.separator + file;
        } else {
            path = source.getPath().replace(".jar", "_safe.db");
        }

        //输出日志
        log.info("Sqlite数据库文件路径:" + path);

        //创建数据源驱动
        SimpleDriverDataSource ds = new SimpleDriverDataSource();
        ds.setUrl("jdbc:sqlite:" + path);
        ds.setUsername("safe");
        ds.setPassword("safe");

        Class<Driver> clazz = null;
        try {
            // The SQLite driver is looked up by class name through this class's loader, so the
            // SQLite JDBC library must be on that class path; a failure only prints a trace.
            clazz = (Class<Driver>) ClassUtils.forName("org.sqlite.JDBC", this.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (LinkageError e) {
            e.printStackTrace();
        }
        ds.setDriverClass(clazz);

        return new JdbcTemplate(ds);

    }

    //endregion

    //region 配置项

    /**
     * 获得最后一次更新时间
     *
     * @return
     */
    public Timestamp getLastUpdateTime() {
        // MAX over the item table returns one row even when the table is empty, and the timestamp
        // is then null.
        Timestamp timestamp = jdbcTemplate.queryForObject("SELECT MAX(UPDATE_TIME) AS CREATE_TIME FROM " + ITEM_TABLE, new Object[]{}, new RowMapper<Timestamp>() {
            @Override
            public Timestamp mapRow(ResultSet resultSet, int i) throws SQLException {
                return resultSet.getTimestamp("CREATE_TIME");
            }
        });
        return timestamp;
    }

    /**
     * 获得最大的版本号
     *
     * @return
     */
    public long getMaxVersion() {
        // ResultSet.getLong returns 0 for SQL NULL, so an empty version table yields version 0
        // rather than an exception.
        long version = jdbcTemplate.queryForObject("SELECT MAX(VERSION) AS VERSION FROM " + VERSION_TABLE, new Object[]{}, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet resultSet, int i) throws SQLException {
                return resultSet.getLong("VERSION");
            }
        });
        return version;
    }

    /**
     * 获得所有的版本号
     *
     * @return
     */
    public List<Long> listVersions() {
        // GROUP BY makes each version appear once. No ORDER BY is given, so the database decides
        // the order.
        List<Long> versions = jdbcTemplate.query("SELECT VERSION FROM " + VERSION_TABLE + " GROUP BY VERSION", new Object[]{}, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet resultSet, int i) throws SQLException {
                return resultSet.getLong("VERSION");
            }
        });
        return versions;
    }

    /**
     * 根据版本号查询配置列表
     *
     * @param version
     * @return
     */
    public List<SafeConfigItemEntry> findItemsByVersion(long version) {
        // BeanPropertyRowMapper matches underscore columns such as prop_key to bean properties
        // such as propKey. Rows come back sorted by domain, then key.
        List<SafeConfigItemEntry> items = jdbcTemplate.query("select * from " + ITEM_TABLE + " where version=? order by prop_domain, prop_key", new Object[]{version},
                new BeanPropertyRowMapper(SafeConfigItemEntry.class));
        return items;
    }

    /**
     * 读取当前版本号
     *
     * @return
     */
    public long getCurrentVersion() {
        // If several versions share the latest create_time, the highest of them is taken.
        long version = jdbcTemplate.queryForObject("SELECT MAX(VERSION) AS VERSION FROM " + VERSION_TABLE + " WHERE create_time=(SELECT MAX(create_time) FROM " + VERSION_TABLE + ")", new Object[]{}, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet resultSet, int i) throws SQLException {
                return resultSet.getLong("VERSION");
            }
        });
        return version;
    }


    /**
     * 根据版本号查询配置列表
     *
     * @param version 查询该版本配置
     * @return
     */
    public List<SafeConfigItemEntry> queryItemsByVersion(long version) {
        // Uses the same filter and ordering as findItemsByVersion.
        List<SafeConfigItemEntry> items = jdbcTemplate.query("SELECT * FROM " + ITEM_TABLE + " WHERE VERSION = ? order by prop_domain, prop_key", new Object[]{version},
                new BeanPropertyRowMapper(SafeConfigItemEntry.class));
        return items;
    }

    /**
     * 插入版本信息
     *
     * @param version
     * @return
     */
    public int insertVersion(long version) {
        // create_time takes the current clock time, and getCurrentVersion relies on it to pick the
        // newest version; description is always written as null.
        int rows = jdbcTemplate.update("insert into " + VERSION_TABLE + " (id,version,create_time,description) values (?,?,?,?)", new Object[]{
                generateUuid(), version, new Timestamp(System.currentTimeMillis()), null
        });
        return rows;
    }

    /**
     * 批量插入配置信息
     *
     * @param properties
     * @return
     */
    public int insertProperties(SafeProperties properties) {

        //将配置信息Bean对象转换为Map
        Map<String, Object> flatMap = FlatJsonUtils.flatten(JSONObject.parseObject(JSONObject.toJSON(properties).toString()));
        // Keys starting with datasource., in any letter case, are removed so connection settings
        // never become item rows.
        Map<String, Object> map = flatMap.entrySet().stream().filter(x -> !StringUtils.startsWithIgnoreCase(x.getKey(), "datasource.")).collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));

        //每个键按字典倒序排序
        List<String> keys = map.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());

        //日志输出
        log.info(String.format("数据库表准备插入%d条数据", keys.size()));
        // The reverse sort only orders the debug output; the insert receives the map itself.
        // Version 0 makes insertItems stamp the rows with the current epoch milliseconds.
        keys.forEach(x -> log.debug(String.format("数据库表准备插入数据：%s=%s 类型：%s", x, map.get(x), map.get(x).getClass().getName())));

        //将配置数据保存到数据库表中
        return insertItems(map, 0);
    }

    /**
     * 批量插入配置项
     *
     * @param map
     * @param version
     * @return
     */
    public int insertItems(Map<String, Object> map, long version) {
        int rows = 0;
        // A version of zero or below is replaced by the current epoch milliseconds, so callers
        // passing 0 get a time-based version.
        version = version > 0 ? version : System.currentTimeMillis();
        String sql = "insert into " + ITEM_TABLE + " (id,prop_domain,prop_key,prop_value,update_time, version) values (?,?,?,?,?,?)";
        if (map != null && !map.isEmpty()) {
            List<Object[]> params = new ArrayList<>();
            //循环生成参数集合
            long finalVersion = version;
            // Every row gets a fresh UUID, the fixed domain "/", its value as text through
            // String.valueOf and the same version. A null value is stored as the text "null".
            map.entrySet().forEach(i -> params.add(new Object[]{generateUuid(), "/", i.getKey(), String.valueOf(i.getValue()), new Timestamp(System.currentTimeMillis()), finalVersion}));

            //批量插入,insert返回插入行数的数组，必须循环累加求得总数
            int[] ret = jdbcTemplate.batchUpdate(sql, params);
            // Some drivers report batch counts as Statement.SUCCESS_NO_INFO (-2); each such entry
            // counts as one row.
            for (int i : ret) {
                rows += i == Statement.SUCCESS_NO_INFO ? 1 : i;
            }
        }
        //只有数据有变化时，才创建新版本
        if (rows > 0) {
            // After a batch that wrote rows, the item count is replaced by the result of the
            // version insert, so callers receive that count (normally 1) rather than the number of
            // items. An empty or null map writes nothing and returns 0.
            rows = insertVersion(version);
        }
        return rows;
    }

    /**
     * 批量更新配置信息
     *
     * @param properties
     * @param version
     * @return
     */
    public int updateProperties(SafeProperties properties, long version) {

        //将配置信息Bean对象转换为Map
        Map<String, Object> flatMap = FlatJsonUtils.flatten(JSONObject.parseObject(JSONObject.toJSON(properties).toString()));
        // Applies the same datasource. filter as insertProperties.
        Map<String, Object> map = flatMap.entrySet().stream().filter(x -> !StringUtils.startsWithIgnoreCase(x.getKey(), "datasource.")).collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));

        //每个键按字典倒序排序
        List<String> keys = map.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());

        //日志输出
        log.info(String.format("数据库表准备更新%d条数据", map.size()));
        // Keys are logged in reverse order; the update receives the unsorted map.
        keys.forEach(x -> log.debug(String.format("数据库表准备更新数据：%s=%s 类型：%s", x, map.get(x), map.get(x).getClass().getName())));

        //将配置数据保存到数据库表中
        return updateItems(map, version);
    }

    /**
     * 批量更新配置项
     *
     * @param map
     * @param version
     * @return
     */
    public int updateItems(Map<String, Object> map, long version) {
        int rows = 0;
        // Rows are matched by version and key. A key with no stored row under that version adds 0
        // and is not inserted.
        String sql = "update " + ITEM_TABLE + " set prop_value=?,update_time=? where version=? and prop_key=?";
        if (map != null && !map.isEmpty()) {
            List<Object[]> params = new ArrayList<>();
            //循环生成参数集合
            long finalVersion = version;
            // Parameter order follows the placeholders: value, update time, version, key.
            map.entrySet().forEach(i -> params.add(new Object[]{String.valueOf(i.getValue()), new Timestamp(System.currentTimeMillis()), finalVersion, i.getKey()}));

            //批量更新,update返回更新行数的数组，必须循环累加求得总数
            int[] ret = jdbcTemplate.batchUpdate(sql, params);
            for (int i : ret) {
                // SUCCESS_NO_INFO entries count as one row, as in insertItems.
                rows += i == Statement.SUCCESS_NO_INFO ? 1 : i;
            }
        }
        return rows;
    }

    /**
     * 删除配置项
     *
     * @param map
     * @param version
     * @return
     */
    public int deleteItems(Map<String, Object> map, long version) {
        int rows = 0;
        // Only the map keys are read, so a map whose values are all null deletes just as well.
        String sql = "delete from " + ITEM_TABLE + " where version=? and prop_key=?";
        if (map != null && !map.isEmpty()) {
            List<Object[]> params = new ArrayList<>();
            //循环生成参数集合
            long finalVersion = version;
            map.entrySet().forEach(i -> params.add(new Object[]{finalVersion, i.getKey()}));

            //批量删除,delete返回删除行数的数组，必须循环累加求得总数
            int[] ret = jdbcTemplate.batchUpdate(sql, params);
            for (int i : ret) {
                rows += i == Statement.SUCCESS_NO_INFO ? 1 : i;
            }
        }
        return rows;
    }

    /**
     * 同步对象数据到数据库表：将配置信息插入到数据库，如果存在则更新，多则删除
     *
     * @param properties
     * @param version
     */
    public void syncProperties(SafeProperties properties, long version) {

        //将配置信息Bean对象转换为Map
        Map<String, Object> map = FlatJsonUtils.flatten(JSONObject.parseObject(JSONObject.toJSON(properties).toString()));

        //查询现有的数据库配置
        List<SafeConfigItemEntry> items = new ArrayList<>();
        //若版本号大于0，改用最大版本号；否则使用传入的版本号
        long nowVersion = version <= 0 ? version : getMaxVersion();
        // Stored items of the chosen version form the baseline for the diff. Their keys are kept
        // in a list, so each contains check below scans it.
        items.addAll(findItemsByVersion(nowVersion));
        List<String> itemKeys = items.stream().map(x -> x.getPropKey()).collect(Collectors.toList());

        //创建差异集合：分别是新增、修改和删除项
        Set<String> propKeys=new HashSet<>();
        // Bean keys go into a set after dropping datasource. entries, the same filter used by
        // insertProperties.
        for (Map.Entry<String,Object> entry:map.entrySet()){
            String key=entry.getKey();
            if (!StringUtils.startsWithIgnoreCase(key, "datasource.")) {
                propKeys.add(key);
            }
        }

        Map<String, Object> updateMap = new HashMap<>();
        Map<String, Object> insertMap = new HashMap<>();
        Map<String, Object> deleteMap = new HashMap<>();

        //CRUD编排
        for (Iterator<String> iterator = propKeys.iterator(); iterator.hasNext(); ) {
            String propKey = iterator.next();
            // A key already stored goes to the update batch even if its value is unchanged; a key
            // not yet stored goes to the insert batch.
            boolean exists = itemKeys.contains(propKey);
            if (!exists) {
                //按键值对存入到新增集合
                insertMap.put(propKey, map.get(propKey));
            } else {
                //按键值对存入到更新集合：只更新值
                updateMap.put(propKey, map.get(propKey));
            }
        }
        for (Iterator<String> iterator = itemKeys.iterator(); iterator.hasNext(); ) {
            String itemKey = iterator.next();
            boolean exists = propKeys.contains(itemKey);
            // Stored keys absent from the bean are queued for deletion. The value looked up for
            // them does not matter, because deleteItems uses only the key.
            if (!exists) {
                //按键值对存入到删除集合
                deleteMap.put(itemKey, map.get(itemKey));
            }
        }

        //根据影响行数，创建新版本
        int insertCount = insertItems(insertMap, nowVersion);
        // Inserts run first, so when any key is new, insertItems has already written the version
        // row. Each batch runs separately under the same nowVersion.
        int updateCount = updateItems(updateMap, nowVersion);
        int deleteCount = deleteItems(deleteMap, nowVersion);
        int rows = insertCount + updateCount + deleteCount;
		// A value update counts as a change even when the stored text is unchanged, so a sync with
		// any existing keys normally writes a version row; insertItems has written it already when
		// it inserted anything.
		if (rows > 0 && insertCount == 0) {
			insertVersion(nowVersion);
		}

        //输出增删改记录数
        log.info(String.format("配置信息表增加：%d条--：%s",insertCount,insertMap.keySet()));
        log.info(String.format("配置信息表更新：%d条--：%s",updateCount,updateMap.keySet()));
        log.info(String.format("配置信息表删除：%d条--：%s",deleteCount,deleteMap.keySet()));
    }

    //endregion

    //region database info and init

    /**
     * 获取数据库信息
     *
     * @return
     */
    public Map<String, String> getDatabaseInfo() {
        // Callers read the entries by these exact keys: databaseProductName,
        // databaseProductVersion, driverName and driverVersion.
        Map<String, String> map = new HashMap<>();

        Connection conn = null;
        ResultSet rs = null;
        if (this.jdbcTemplate == null) {
            return map;
        }
        try {
            // The connection is taken straight from the data source and closed in finally, so
            // every call opens a fresh connection when the source is a SimpleDriverDataSource.
            conn = this.jdbcTemplate.getDataSource().getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            //从DatabaseMetaData 中获取数据库类型,版本号等信息:
            map.put("databaseProductName", meta.getDatabaseProductName());
            map.put("databaseProductVersion", meta.getDatabaseProductVersion());
            map.put("driverName", meta.getDriverName());
            map.put("driverVersion", meta.getDriverVersion());

        } catch (Exception e) {
            // Any failure prints a trace, and the method returns whatever entries were filled
            // before it, possibly none.
            e.printStackTrace();
        } finally {

            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * 判断配置数据表是否存在
     *
     * @return
     */
    public boolean tableExists() {

        Connection conn = null;
        ResultSet rs = null;
        if (this.jdbcTemplate == null) {
            return false;
        }
        try {
            // The table is looked up by its exact name in the connection's current catalog, with
            // no schema filter. Any returned row means the table exists.
            conn = this.jdbcTemplate.getDataSource().getConnection();

            //从DatabaseMetaData 中查询配置数据表
            rs = conn.getMetaData().getTables(conn.getCatalog(), null, ITEM_TABLE, new String[]{"TABLE"});

            //判断某表是否存在：true为表存在，false为表不存在
            boolean tableFlag = rs.next();

            return tableFlag;
        } catch (Exception e) {
            // Errors print a trace and fall through to false, so an unreachable database reports
            // the same as a missing table.
            e.printStackTrace();
        } finally {

            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 根据指定的SQL脚本文件创建数据库表
     *
     * @return
     */
    public boolean executeSqlScript() {
        InputStream input = null;
        try {
            // The script is read as a class path resource at sqlScriptPath and decoded as UTF-8.
            input = this.getClass().getClassLoader().getResourceAsStream(sqlScriptPath);
            String sql = IOUtils.toString(input, "UTF-8");
            // Statements are split on every semicolon, so a semicolon inside a statement's text
            // would cut it in two.
            List<String> scripts = Arrays.asList(StringUtils.split(sql, ";"));
            scripts.forEach(script -> {
                if (StringUtils.isNoneBlank(script)) {
                    try {
                        this.jdbcTemplate.execute(script);
                    } catch (Exception ex) {
                        // A failing statement, such as one creating a table that already exists,
                        // is logged and skipped, and the loop goes on. The method still returns
                        // true.
                        log.error(String.format("SQL执行异常：%s", script));
                    }
                }
            });

            return true;
        } catch (IOException e) {
            // Only a failure while reading the script returns false.
            log.error(String.format("无法加载%s文件", sqlScriptPath), e);
            return false;
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static String generateUuid() {
        // Removing the hyphens leaves 32 hex characters, used as row ids in both tables.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    //endregion

}
