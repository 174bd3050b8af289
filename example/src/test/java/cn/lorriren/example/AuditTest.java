package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.safe.autoconfigure.jdbc.AbstractApplicationHomeUtil;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The audit log on SQLite, on MariaDB (started by .ci/run) and forwarded only.
 */
class AuditTest {

    static final String SCRIPT_QUERY = "/echo?q=%3Cscript%3Ealert(1)%3C/script%3E";

    abstract static class AuditSupport extends HttpTestSupport {
        @Autowired
        AuditReceiver receiver;

        void login() throws Exception {
            post("/safeConf/auth", FORM, "authKey=change-me");
        }

        String page(String query) throws Exception {
            return get("/safeConf/audit/getPage?" + query).body();
        }
    }

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
            "acloud.safe.xss.enabled=true",
            "acloud.safe.audit.enabled=true",
            "acloud.safe.audit.type=sqlite",
            "acloud.safe.audit.batch-enabled=false",
            "acloud.safe.audit.receive-method=cn.lorriren.example.AuditReceiver.receive"})
    class OnSqlite extends AuditSupport {

        @TestConfiguration
        static class TempHome {
            @Bean
            AbstractApplicationHomeUtil applicationHome() throws Exception {
                File classes = new File(Files.createTempDirectory("audit").toFile(), "classes");
                classes.mkdirs();
                return new AbstractApplicationHomeUtil() {
                    @Override
                    public File getSource() {
                        return classes;
                    }
                };
            }
        }

        @Test
        void rejectedRequestIsStoredAtOnceForwardedAndShownEncoded() throws Exception {
            get(SCRIPT_QUERY);
            assertThat(receiver.getReceived()).anySatisfy(json -> assertThat(json).contains("\"errorCode\":10400", "<script>"));

            login();
            assertThat(location(get("/safeConf/audit"))).isEqualTo("/safeConf/auditList.html");
            assertThat(get("/safeConf/auditList.html").body()).contains("audit/getPage");

            String rows = page("pageSize=5&pageNumber=1&sortName=createTime&sortOrder=asc&errorCode=10400&errorMessage=script");
            assertThat(rows).contains("\"total\":1", "\"requestUri\":\"/echo\"", "&#x3c;script&#x3e;").doesNotContain("<script>");
            assertThat(page("errorCode=10500")).contains("\"total\":0");
            assertThat(get("/safeConf/audit/getErrorCodes").body()).isEqualTo("{\"10400\":\"脚本注入\"}");
            assertThat(get("/safeConf/audit/statis").body()).isEqualTo("[{\"name\":\"脚本注入\",\"value\":1}]");
            assertThat(get("/safeConf/audit/getAttackSourceTop10").body()).isEqualTo("{\"remote_addr\":[\"127.0.0.1\"],\"total\":[\"1\"]}");
            assertThat(get("/safeConf/audit/gethostAttackTop10").body()).isEqualTo("{\"total\":[],\"host\":[]}");
            assertThat(get("/safeConf/audit/getLockdRemoteAddr").body()).isEqualTo("{}");
        }
    }

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
            "spring.datasource.url=jdbc:mysql://localhost:3306/safe_test",
            "spring.datasource.username=safe",
            "spring.datasource.password=safe",
            "spring.datasource.type=com.mchange.v2.c3p0.ComboPooledDataSource",
            "acloud.safe.host.enabled=true",
            "acloud.safe.host.allowed=app.test",
            "acloud.safe.audit.enabled=true",
            "acloud.safe.audit.type=datasource",
            "acloud.safe.audit.table-prefix=t${random.int[1000,9999]}"})
    class OnMariaDb extends AuditSupport {

        @Autowired
        JdbcTemplate jdbc;

        @Autowired
        cn.lorriren.safe.autoconfigure.SafeProperties properties;

        @Test
        void rejectedRequestLandsInTheDatabaseWithinTheFlush() throws Exception {
            String table = properties.getAudit().getTablePrefix() + "_safe_audit_log";
            get("/echo?a=1", "Host", "evil.test");
            long deadline = System.currentTimeMillis() + 15_000;
            while (jdbc.queryForObject("select count(*) from " + table, Integer.class) == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertThat(jdbc.queryForObject("select error_code from " + table, Integer.class)).isEqualTo(10101);

            login();
            assertThat(page("sortName=errorCode&sortOrder=desc")).contains("\"total\":1", "\"host\":\"evil.test\"");
            assertThat(get("/safeConf/audit/gethostAttackTop10").body()).isEqualTo("{\"total\":[\"1\"],\"host\":[\"evil.test\"]}");
            assertThat(get("/safeConf/audit/getAttackSourceTop10").body()).isEqualTo("{\"remote_addr\":[\"127.0.0.1\"],\"total\":[\"1\"]}");
            assertThat(get("/safeConf/audit/statis").body()).isEqualTo("[{\"name\":\"主机攻击\",\"value\":1}]");
            jdbc.execute("drop table " + table);
        }
    }

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
            "acloud.safe.xss.enabled=true",
            "acloud.safe.audit.enabled=true",
            "acloud.safe.audit.type=remote",
            "acloud.safe.audit.receive-method=cn.lorriren.example.AuditReceiver.receive"})
    class Remote extends AuditSupport {

        @Test
        void logIsForwardedAndTheConsoleSaysThereIsNoStorage() throws Exception {
            HttpResponse<String> rejected = get(SCRIPT_QUERY);
            assertThat(rejected.statusCode()).isEqualTo(400);
            assertThat(receiver.getReceived()).anySatisfy(json -> assertThat(json).contains("\"errorCode\":10400", "\"requestUri\":\"/echo\""));

            login();
            assertThat(location(get("/safeConf/audit"))).isEqualTo("/safeConf/auditError.html");
            assertThat(get("/safeConf/auditError.html").statusCode()).isEqualTo(200);
        }
    }
}
