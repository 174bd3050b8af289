/*
 * Runs the settings store end to end in three places it can live: an application DataSource
 * (MariaDB, then SQLite), a separately configured database, and a SQLite file in the application
 * home. Each nested class boots its own Spring context on a random port and inherits
 * SettingsSupport. Its storedAndServed checks the stored tables through SafeConfigRepository, then
 * logs in and checks every /safeConf endpoint over HTTP. storedAndServed expects exactly one
 * stored version, so it must run before any save in a test.
 */
package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.safe.autoconfigure.jdbc.AbstractApplicationHomeUtil;
import cn.lorriren.safe.autoconfigure.jdbc.SafeConfigRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * Settings kept in a database: the application's DataSource on MariaDB (started by .ci/run) and on
 * SQLite, a database of their own, and a SQLite file at the application home.
 */
class SettingsTest {

    /**
     * The ${random.int[...]} placeholder is resolved in each Spring context. Both MariaDB classes
     * therefore get their own database, created by createDatabaseIfNotExist, and their version
     * counts start from one.
     */
    static final String MARIADB = "jdbc:mysql://localhost:3306/safe_${random.int[100000,999999]}?createDatabaseIfNotExist=true";

    abstract static class SettingsSupport extends HttpTestSupport {
        @Autowired
        SafeConfigRepository repository;

        /**
         * Posts the auth key form; storedAndServed calls it before reaching any /safeConf page or
         * data endpoint.
         */
        void login() throws Exception {
            post("/safeConf/auth", FORM, "authKey=change-me");
        }

        /** the tables exist, the current settings are stored and every endpoint answers */
        void storedAndServed() throws Exception {
            assertThat(repository.tableExists()).isTrue();
            // The version written when the context started; the endpoint checks below compare
            // their output against it.
            long version = repository.getCurrentVersion();
            assertThat(repository.findItemsByVersion(version)).anySatisfy(item -> assertThat(item.getPropKey()).isEqualTo("httpMethod.enabled"));
            login();
            assertThat(location(get("/safeConf/"))).isEqualTo("/safeConf/index.html");
            assertThat(get("/safeConf/index.html").body()).contains("save", "getVersion");
            // An exact match, so this holds only while a single version is stored.
            assertThat(post("/safeConf/getVersion", FORM, "").body()).isEqualTo("[" + version + "]");
            assertThat(get("/safeConf/getSafeJdbcConfig?version=" + version).body()).contains("\"version\":" + version, "\"httpMethod\":{");
            assertThat(get("/safeConf/getSafeConfigEntryList").body()).contains("\"propKey\":\"httpMethod.enabled\"", "\"version\":" + version);
            assertThat(get("/safeConf/getSafeProperties").body()).contains("\"version\":-1", "\"httpMethod\":{");
            assertThat(get("/safeConf/env").body()).contains("\"httpMethod.allowed[0]\":\"GET\"");
            assertThat(get("/safeConf/propBean").body()).contains("SafeProperties.httpMethod.enabled\":\"true\"");
        }
    }

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
            "spring.datasource.url=" + MARIADB,
            "spring.datasource.username=safe",
            "spring.datasource.password=safe",
            "spring.datasource.type=com.mchange.v2.c3p0.ComboPooledDataSource",
            "acloud.safe.datasource.enabled=true"})
    class OnApplicationMariaDb extends SettingsSupport {

        @Test
        void savedSettingsGoLiveWithoutARestart() throws Exception {
            storedAndServed();
            // URL-encoded script tag. With xss off at start the echo answers 200, and the later
            // check expects 400.
            String script = "/echo?q=%3Cscript%3Ealert(1)%3C/script%3E";
            assertThat(get(script).statusCode()).isEqualTo(200);

            // MySQL Connector/J stores whole seconds on MariaDB (it reports 5.5.5), so the save must
            // fall in a later second than the settings stored at start for the refresher to see it.
            Thread.sleep(1100);
            // An empty version makes the save create a new version, so two are listed next.
            assertThat(post("/safeConf/save", FORM, "version=&xss.enabled=true&httpMethod.enabled=true").body()).contains("\"xss\":{");
            List<Long> versions = repository.listVersions();
            assertThat(versions).hasSize(2);
            long saved = repository.getCurrentVersion();
            // Saved settings reach the filters only after a refresh, so this polls every 500 ms
            // for up to 15 s until the script request stops passing.
            long deadline = System.currentTimeMillis() + 15_000;
            while (get(script).statusCode() == 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertThat(get(script).statusCode()).isEqualTo(400);

            // 再次保存修改同一版本
            for (int i = 0; i < 3; i++) {
                // Saving with an existing version updates it in place. sql.enabled goes true,
                // false, true over i = 0, 1, 2, so the last stored value is true.
                post("/safeConf/save", FORM, "version=" + saved + "&xss.enabled=true&httpMethod.enabled=true&sql.enabled=" + (i % 2 == 0));
            }
            // Still two versions and the same current one, so the three saves added none.
            assertThat(repository.listVersions()).hasSize(2);
            assertThat(repository.getCurrentVersion()).isEqualTo(saved);
            assertThat(get("/safeConf/getSafeJdbcConfig?version=" + saved).body()).contains("\"sql\":{", "\"enabled\":true");
            assertThat(get("/safeConf/getSafeConfigEntryList").body()).contains("\"propKey\":\"sql.enabled\",\"propValue\":\"true\"");

            // An invalid sql.level is refused with an error naming the key, and no version is
            // added.
            assertThat(post("/safeConf/save", FORM, "version=&sql.level=FOO").body()).contains("sql.level", "不允许，有效取值范围");
            assertThat(repository.listVersions()).hasSize(2);
        }
    }

    /**
     * The store gets its own connection through acloud.safe.datasource.* properties rather than
     * spring.datasource.
     */
    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
            "acloud.safe.datasource.url=" + MARIADB,
            "acloud.safe.datasource.username=safe",
            "acloud.safe.datasource.password=safe",
            "acloud.safe.datasource.enabled=true"})
    class OnADatabaseOfTheirOwn extends SettingsSupport {

        @Test
        void tablesAreCreatedAndSettingsStored() throws Exception {
            // The URL uses the jdbc:mysql driver, which reports the product name MySQL even on
            // MariaDB.
            assertThat(repository.getDatabaseInfo().get("databaseProductName")).isEqualTo("MySQL");
            storedAndServed();
        }
    }

    /**
     * ${random.uuid} gives each run a new SQLite file in the system temp folder.
     * SimpleDriverDataSource opens a plain connection per request, with no pool.
     */
    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
            "spring.datasource.url=jdbc:sqlite:${java.io.tmpdir}/safe-settings-${random.uuid}.db",
            "spring.datasource.type=org.springframework.jdbc.datasource.SimpleDriverDataSource",
            "acloud.safe.datasource.enabled=true"})
    class OnApplicationSqlite extends SettingsSupport {

        @Test
        void tablesAreCreatedAndSettingsStored() throws Exception {
            assertThat(repository.getDatabaseInfo().get("databaseProductName")).isEqualTo("SQLite");
            storedAndServed();
            assertThat(post("/safeConf/save", FORM, "version=&xss.enabled=true").body()).contains("\"xss\":{");
            assertThat(repository.listVersions()).hasSize(2);
        }
    }

    /**
     * No datasource URL is given, and the test expects safe.db under the directory reported by the
     * AbstractApplicationHomeUtil bean.
     */
    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "acloud.safe.datasource.enabled=true")
    class AtTheApplicationHome extends SettingsSupport {

        /**
         * Supplies that bean with a fresh temp directory, so the SQLite file is created there and
         * each run starts with no stored settings.
         */
        @TestConfiguration
        static class TempHome {
            @Bean
            AbstractApplicationHomeUtil applicationHome() throws Exception {
                File classes = new File(Files.createTempDirectory("settings").toFile(), "classes");
                // The directory must exist before safe.db can be created inside it.
                classes.mkdirs();
                return new AbstractApplicationHomeUtil() {
                    @Override
                    public File getSource() {
                        return classes;
                    }
                };
            }
        }

        @Autowired
        AbstractApplicationHomeUtil home;

        @Test
        void tablesAreCreatedInASqliteFile() throws Exception {
            assertThat(new File(home.getSource(), "safe.db")).exists();
            storedAndServed();
        }
    }
}
