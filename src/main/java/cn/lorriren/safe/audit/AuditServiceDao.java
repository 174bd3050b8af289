/*
 * Stores intercepted-request audit records in a relational table and reads them back for paging,
 * counts and top-ten summaries. Either constructor first fixes the table name (an optional prefix
 * joined with "_") and the classpath SQL script. It then checks for the table through database
 * metadata and runs the script if the table is absent. The file-based constructor builds an SQLite
 * database beside the application's classes directory or jar, while the DataSource constructor
 * accepts only products whose name contains "oracle" or "mysql". Inserts and queries then share
 * one JdbcTemplate and build their SQL from the chosen table name.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.autoconfigure.jdbc.AbstractApplicationHomeUtil;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.util.ClassUtils;

/**
 * 审计常规日志服务，记录安全数据.
 */
public class AuditServiceDao {

    /**
     * Logger.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * 表名.
     */
    private String AUDIT_LOG_TABLE_NAME_BASE = "safe_audit_log";

    /**
     * Classpath location of the table script; each constructor overwrites it before calling
     * initAuditLogTable, and createAuditLogTable reads it, so that assignment must come first.
     */
    private String AUDIT_LOG_SCHEMA = "sql/audit_log_mysql.sql";

    /**
     * Used in every statement and in the existence check; with a table prefix of "app" it becomes
     * "app_safe_audit_log", otherwise it stays the base name.
     */
    private String auditLogTableName = AUDIT_LOG_TABLE_NAME_BASE;

    /**
     * JDBC 需要提供一个数据源
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Opens the audit store as an SQLite file. A plain driver data source is used once for
     * metadata logging and table creation, then a c3p0 pool on the same URL backs the JdbcTemplate
     * used by later calls. Exceptions while building the pool are printed rather than thrown,
     * leaving jdbcTemplate unset.
     */
    public AuditServiceDao(AbstractApplicationHomeUtil applicationHomeUtil, SafeProperties safeProperties) {
        File home = applicationHomeUtil.getSource();
        String dbName = "safelog.db";
        String dbPath = null;
        // When running from a classes directory the file goes inside it; otherwise the ".jar"
        // suffix is swapped, so "/opt/app/service.jar" gives "/opt/app/service_safelog.db".
        if (home.getPath().endsWith("classes")) {
            // IDE 开发环境，创建在classes目录下
            dbPath = home.getPath() + File.separator + dbName;
        } else {
            // Jar包
            dbPath = home.getPath().replace(".jar", "_" + dbName);
        }
        if (safeProperties != null
                && safeProperties.getAudit() != null
                && StringUtils.isNotBlank(safeProperties.getAudit().getTablePrefix())) {
            auditLogTableName = safeProperties.getAudit().getTablePrefix() + "_" + AUDIT_LOG_TABLE_NAME_BASE;
        }
        // SQLite always uses its own script, whatever default the field was given.
        AUDIT_LOG_SCHEMA = "sql/audit_log_sqlite.sql";
        LOGGER.info("Sqlite数据库文件路径:" + dbPath);
        SimpleDriverDataSource simpleDataSource = new SimpleDriverDataSource();
        simpleDataSource.setUrl("jdbc:sqlite:" + dbPath);
        simpleDataSource.setUsername("safelog");
        simpleDataSource.setPassword("safelog");
        // If the driver class cannot be loaded, the error is printed and null is passed on to
        // setDriverClass.
        Class<?> driverClass = null;
        try {
            driverClass = ClassUtils.forName("org.sqlite.JDBC", getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (LinkageError e) {
            e.printStackTrace();
        }
        simpleDataSource.setDriverClass((Class<? extends Driver>) driverClass);
        Map<String, String> databaseProduct = getDatabaseProduct(simpleDataSource);
        LOGGER.info(String.format("数据库产品信息：%s %s", databaseProduct.get("databaseProductName"), databaseProduct.get("databaseProductVersion")));
        LOGGER.info(String.format("数据库驱动信息：%s %s", databaseProduct.get("driverName"), databaseProduct.get("driverVersion")));
        // 数据寻需要创建对应的表
        initAuditLogTable(simpleDataSource);
        ComboPooledDataSource dataSource = null;
        try {
            dataSource = new ComboPooledDataSource();

            dataSource.setUser("safelog");
            dataSource.setPassword("safelog");

            dataSource.setJdbcUrl("jdbc:sqlite:" + dbPath);
            dataSource.setDriverClass("org.sqlite.JDBC");

            // Ten connections are opened at start and kept open, with up to twenty under load.
            dataSource.setInitialPoolSize(10);
            dataSource.setMinPoolSize(10);
            dataSource.setMaxPoolSize(20);

            jdbcTemplate = new JdbcTemplate(dataSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a caller-supplied DataSource. The product name reported by its metadata picks the
     * Oracle or MySQL script, and any other product stops construction with IllegalStateException
     * before the table is checked.
     */
    public AuditServiceDao(DataSource datasource, SafeProperties safeProperties) {
        if (safeProperties != null
                && safeProperties.getAudit() != null
                && StringUtils.isNotBlank(safeProperties.getAudit().getTablePrefix())) {
            auditLogTableName = safeProperties.getAudit().getTablePrefix() + "_" + AUDIT_LOG_TABLE_NAME_BASE;
        }
        jdbcTemplate = getJdbcTemplate(datasource);
        Map<String, String> databaseProduct = getDatabaseProduct(datasource);
        LOGGER.info(String.format("数据库产品信息：%s %s", databaseProduct.get("databaseProductName"), databaseProduct.get("databaseProductVersion")));
        LOGGER.info(String.format("数据库驱动信息：%s %s", databaseProduct.get("driverName"), databaseProduct.get("driverVersion")));
        // If the metadata lookup failed the name is missing, indexOfIgnoreCase on null yields
        // INDEX_NOT_FOUND, and the constructor throws as for an unsupported product.
        if (StringUtils.indexOfIgnoreCase(databaseProduct.get("databaseProductName"), "oracle") != StringUtils.INDEX_NOT_FOUND) {
            // oracle 数据库
            AUDIT_LOG_SCHEMA = "sql/audit_log_oracle.sql";
        } else if (StringUtils.indexOfIgnoreCase(databaseProduct.get("databaseProductName"), "mysql") != StringUtils.INDEX_NOT_FOUND) {
            // MySQL 数据库
            AUDIT_LOG_SCHEMA = "sql/audit_log_mysql.sql";
        } else {
            throw new IllegalStateException("当前数据库类型不支持开启安全拦截日志记录");
        }
        // 数据寻需要创建对应的表
        initAuditLogTable(datasource);
    }

    /**
     * A null DataSource fails here, so no instance is built without a template.
     */
    private JdbcTemplate getJdbcTemplate(DataSource datasource) {
        if (datasource != null) {
            return new JdbcTemplate(datasource);
        }
        throw new IllegalStateException("JdbcTemplate初始化失败");
    }

    /**
     * 安全拦截日志表初始化.
     *
     * @param datasource
     */
    public void initAuditLogTable(DataSource datasource) {

        // 安全拦截日志表不存在时创建
        if (!hasAuditLogTable(datasource)) {
            // Reached only when the metadata lookup found no table; a false result is logged but
            // does not stop construction.
            boolean created = createAuditLogTable(datasource);
            LOGGER.info(String.format("安全拦截日志表%s不存在，创建表%s", auditLogTableName, (created ? "成功" : "失败")));
        } else {
            LOGGER.info(String.format("安全拦截日志表%s已存在", auditLogTableName));
        }
    }

    /**
     * 数据库插入审计日志.
     *
     * @param auditLog
     */
    public boolean insertAuditLog(final AuditLog auditLog) {
        // Each call inserts one row with a fresh 32-character id and a create_time taken from the
        // clock at insert time, not from the AuditLog. Any exception is logged at info level and
        // turns into a false result, so callers never see it thrown.
        String sql = "INSERT INTO " + auditLogTableName
                + "(id,request_uri,content_type,content_length,http_method,remote_addr,host,referer,origin,headers,parameters,error_code,error_message,description,create_time) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Stays 0 when update throws, which is what makes the method return false.
        int savedRows = 0;
        try {
            savedRows = jdbcTemplate.update(sql, new PreparedStatementSetter() {

                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setString(1, getUUID());
                    ps.setString(2, auditLog.getRequestUri());
                    ps.setString(3, auditLog.getContentType());
                    ps.setInt(4, auditLog.getContentLength());
                    ps.setString(5, auditLog.getHttpMethod());
                    ps.setString(6, auditLog.getRemoteAddr());
                    ps.setString(7, auditLog.getHost());
                    ps.setString(8, auditLog.getReferer());
                    ps.setString(9, auditLog.getOrigin());
                    ps.setString(10, auditLog.getHeaders());
                    ps.setString(11, auditLog.getParameters());
                    ps.setInt(12, auditLog.getErrorCode());
                    ps.setString(13, auditLog.getErrorMessage());
                    ps.setString(14, auditLog.getDescription());
                    ps.setTimestamp(15, new java.sql.Timestamp(System.currentTimeMillis()));
                }
            });
        } catch (Exception e) {
            LOGGER.info(String.format("安全拦截日志插入数据库异常：%s", e.getMessage()));
        }
        return savedRows > 0;
    }

    /**
     * 数据库批量插入审计日志
     *
     * @param auditLogList
     */
    public int insertAuditLogBatch(List<AuditLog> auditLogList) {
        // Binds every list element in the same column order as insertAuditLog and sends them as
        // one JDBC batch sized by the list. Returns the summed row counts, or 0 when the batch
        // throws, because rowCounts then stays the empty array.
        String sql = "INSERT INTO " + auditLogTableName
                + "(id,request_uri,content_type,content_length,http_method,remote_addr,host,referer,origin,headers,parameters,error_code,error_message,description,create_time) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        int savedRows = 0;
        int[] rowCounts = new int[]{};
        try {
            rowCounts = jdbcTemplate
                    .batchUpdate(sql, new BatchPreparedStatementSetter() {
                        @Override
                        public int getBatchSize() {
                            return auditLogList.size();
                        }

                        @Override
                        public void setValues(java.sql.PreparedStatement ps, int i) throws SQLException {
                            // Spring calls this once per index from 0 to getBatchSize() - 1, so i
                            // maps straight to the list position.
                            AuditLog auditLog = auditLogList.get(i);
                            ps.setString(1, getUUID());
                            ps.setString(2, auditLog.getRequestUri());
                            ps.setString(3, auditLog.getContentType());
                            ps.setInt(4, auditLog.getContentLength());
                            ps.setString(5, auditLog.getHttpMethod());
                            ps.setString(6, auditLog.getRemoteAddr());
                            ps.setString(7, auditLog.getHost());
                            ps.setString(8, auditLog.getReferer());
                            ps.setString(9, auditLog.getOrigin());
                            ps.setString(10, auditLog.getHeaders());
                            ps.setString(11, auditLog.getParameters());
                            ps.setInt(12, auditLog.getErrorCode());
                            ps.setString(13, auditLog.getErrorMessage());
                            ps.setString(14, auditLog.getDescription());
                            ps.setTimestamp(15, new java.sql.Timestamp(System.currentTimeMillis()));
                        }
                    });
        } catch (Exception e) {
            LOGGER.info(String.format("安全拦截日志批量插入数据库异常：%s", e.getMessage()));
        }

        // A driver that reports an unknown count (Statement.SUCCESS_NO_INFO) counts as one row.
        for (int i : rowCounts) {
            savedRows = savedRows + (i == Statement.SUCCESS_NO_INFO ? 1 : i);
        }
        return savedRows;
    }

    /**
     * 所有被拦截请求中的异常类型
     *
     * @return
     */
    public List<String> getErrorCodes() {
        // Grouping on error_code yields each distinct code once; values are read as strings
        // whatever the column type.
        String sql = "SELECT s.error_code FROM " + auditLogTableName + " s GROUP BY s.error_code";
        RowMapper<String> rowMapper = new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString(1);
            }
        };
        return jdbcTemplate.query(sql, rowMapper);
    }

    /**
     * 审核日志总数(分页)
     *
     * @param errorMessage
     * @param errorCode
     * @return
     */
    public int getCount(String errorMessage, String errorCode) {
        // Builds the same WHERE clause as getPage so the total matches the paged rows: the message
        // is matched as a substring, the code exactly. With message "timeout" and code "42" the
        // SQL ends in "error_message like ? and error_code = ?" with arguments "%timeout%" and
        // "42"; blank inputs add no condition.
        List<String> args = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from " + auditLogTableName + " ");
        if (StringUtils.isNoneBlank(errorMessage) || StringUtils.isNoneBlank(errorCode)) {
            sql.append(" where ");
            if (StringUtils.isNoneBlank(errorMessage)) {
                sql.append(" error_message like ?");
                args.add("%" + errorMessage + "%");
            }
            if (StringUtils.isNoneBlank(errorCode)) {
                // An "and" is needed only when the message condition was added before it.
                if (!args.isEmpty()) {
                    sql.append(" and");
                }
                sql.append(" error_code = ?");
                args.add(errorCode);
            }
        }
        return jdbcTemplate.queryForObject(sql.toString(), args.toArray(new Object[args.size()]), Integer.class);
    }

    /**
     * 获取当前页数据.
     *
     * @param rows         行数
     * @param page         页码
     * @param sort         排序字段
     * @param order        排序升序和降序
     * @param errorMessage
     * @param errorCode
     * @return
     */
    public List<AuditLog> getPage(int rows, int page, String sort, String order, String errorMessage, String errorCode) {
        // 当前页数据
        int offset = (page - 1) * rows;
        // Rows are selected with "limit offset,count" and page is 1-based, so rows 10 and page 3
        // give offset 20 and limit 10, the 21st to 30th rows.
        int limit = rows;
        // sql条件
        List<Object> args = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from " + auditLogTableName + " ");
        // 参数模糊查询等
        if (StringUtils.isNoneBlank(errorMessage) || StringUtils.isNoneBlank(errorCode)) {
            sql.append(" where ");
            if (StringUtils.isNoneBlank(errorMessage)) {
                sql.append(" error_message like ?");
                args.add("%" + errorMessage + "%");
            }
            if (StringUtils.isNoneBlank(errorCode)) {
                if (!args.isEmpty()) {
                    sql.append(" and");
                }
                sql.append(" error_code = ?");
                args.add(errorCode);
            }
        }

        // 排序
        if (!StringUtils.isBlank(sort) && Pattern.compile("^[a-zA-Z0-9_]+$").matcher(sort).find()) {
            // The sort name goes directly into the SQL text, so it is used only if it has just
            // letters, digits and underscores, after conversion from camel case such as
            // "createTime" to "create_time"; anything else falls back to create_time.
            sort = humpToLine(sort);
        } else {
            sort = "create_time";
        }
        // Any order value other than "asc", in any letter case, gives a descending sort.
        String sortType = StringUtils.equalsIgnoreCase(order, "asc") ? "asc" : "desc";
        sql.append(" order by " + sort + " " + sortType + " limit ?,?");
        // Offset and limit are appended after the filter arguments to match the order of the
        // placeholders.
        args.add(offset);
        args.add(limit);
        // 执行
        return jdbcTemplate.query(sql.toString(), args.toArray(new Object[args.size()]), new BeanPropertyRowMapper(AuditLog.class));
    }

    /**
     * 按照请求类型分类统计
     *
     * @return
     */
    public List<Map<String, Object>> statis() {
        // Returns one map per error code with its row count under "total", sorted by code.
        String sql = "SELECT error_code,COUNT(id) AS total FROM " + auditLogTableName
                + " GROUP BY error_code ORDER BY error_code";
        return jdbcTemplate.queryForList(sql);
    }

    /**
     * 攻击对象TOP10
     *
     * @return
     */
    public List<Map<String, Object>> gethostAttackTop10() {
        // Counts only rows with error_code 10101, grouped by host; the inner query keeps the ten
        // largest counts and the outer query sorts those ten again by total, descending.
        String sql = "SELECT * FROM (SELECT * FROM (SELECT s.host,COUNT(*) AS total FROM " + auditLogTableName
                + " s WHERE s.error_code=10101 GROUP BY s.host ORDER BY total DESC) t LIMIT 0,10) x ORDER BY x.total DESC";
        return jdbcTemplate.queryForList(sql);
    }

    /**
     * 攻击来源TOP10
     *
     * @return
     */
    public List<Map<String, Object>> getAttackSourceTop10() {
        // Same top-ten shape as gethostAttackTop10, but over all rows and grouped by client
        // address.
        String sql = "SELECT * FROM (SELECT * FROM (SELECT s.remote_addr,COUNT(*) AS "
                + "total FROM " + auditLogTableName + " s GROUP BY s.remote_addr ORDER BY total DESC) t LIMIT 0,10) x ORDER BY x.total DESC";
        return jdbcTemplate.queryForList(sql);
    }


    /**
     * 获得数据库信息
     *
     * @param datasource
     */
    public Map<String, String> getDatabaseProduct(DataSource datasource) {
        // Opens one connection, reads product and driver name and version into the keys
        // databaseProductName, databaseProductVersion, driverName and driverVersion, and closes
        // the connection in finally. On failure the error is printed and the map holds only the
        // keys read so far, possibly none, so callers get null for missing keys.
        Connection connection = null;
        ResultSet rs = null;
        DatabaseMetaData metaData = null;
        Map<String, String> result = new HashMap<String, String>();
        try {
            connection = datasource.getConnection();
            metaData = connection.getMetaData();
            result.put("databaseProductName", metaData.getDatabaseProductName());
            result.put("databaseProductVersion", metaData.getDatabaseProductVersion());
            result.put("driverName", metaData.getDriverName());
            result.put("driverVersion", metaData.getDriverVersion());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭Connection
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * 表是否存在
     *
     * @param datasource
     * @return
     */
    public boolean hasAuditLogTable(DataSource datasource) {
        // Asks the metadata for tables named auditLogTableName in the connection's catalog without
        // narrowing by schema; one result row means the table exists. Any exception is printed and
        // reported as false, which leads initAuditLogTable to attempt creation.
        Connection connection = null;
        ResultSet rs = null;
        DatabaseMetaData metaData = null;
        try {
            connection = datasource.getConnection();
            metaData = connection.getMetaData();
            String[] tableType = {"TABLE"};
            // 获得表结构
            rs = metaData.getTables(connection.getCatalog(), null, auditLogTableName, tableType);
            return rs.next();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭Connection
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * 表创建
     *
     * @param datasource
     * @return
     */
    public boolean createAuditLogTable(DataSource datasource) {
        // Loads the script from the classpath, splits it at every ";" and runs each non-blank
        // statement through a template on the given data source. A failing statement is logged and
        // marks the result false, but later statements still run; an IOException while reading
        // returns false.
        JdbcTemplate tmpJdbcTemplate = new JdbcTemplate(datasource);
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(AUDIT_LOG_SCHEMA);
            String schemaStr = IOUtils.toString(inputStream, "UTF-8");
            String[] schemaArr = StringUtils.split(schemaStr, ";");
            List<String> schemas = Arrays.asList(schemaArr);
            // 任一语句失败即视为创建失败
            boolean[] created = {true};
            schemas.forEach(schema -> {
                if (StringUtils.isNoneBlank(schema)) {
                    try {
                        // Every occurrence of the base name is swapped, so with prefix "app"
                        // "CREATE TABLE safe_audit_log" becomes "CREATE TABLE app_safe_audit_log",
                        // including inside longer identifiers.
                        schema = schema.replace(AUDIT_LOG_TABLE_NAME_BASE, auditLogTableName);
                        tmpJdbcTemplate.execute(schema);
                    } catch (Exception e) {
                        LOGGER.error(String.format("SQL执行异常：%s", schema));
                        // Written through the one-element array because a lambda may only capture
                        // effectively final locals.
                        created[0] = false;
                    }
                }
            });
            return created[0];
        } catch (IOException e) {
            LOGGER.error(String.format("无法加载%s文件", AUDIT_LOG_SCHEMA), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * 生成UUID.
     *
     * @return
     */
    public static String getUUID() {
        // A random UUID without its four hyphens, 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 驼峰命名转蛇形命名.
     *
     * @param str
     * @return
     */
    public static String humpToLine(String str) {
        // Puts "_" before each uppercase letter and then lowercases the whole string, so
        // "errorCode" becomes "error_code"; a leading capital yields a leading underscore, e.g.
        // "Host" gives "_host".
        Matcher matcher = Pattern.compile("[A-Z]").matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "_" + matcher.group(0).toUpperCase());
        }
        matcher.appendTail(sb);
        return sb.toString().toLowerCase();
    }

    /**
     * 蛇形命名转驼峰命名.
     *
     * @param str
     * @return
     */
    public static String lineToHump(String str) {
        // Removes each underscore and uppercases the word character after it, so "error_code"
        // becomes "errorCode"; other letters keep their case.
        Matcher matcher = Pattern.compile("_(\\w)").matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, matcher.group(1).toUpperCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
