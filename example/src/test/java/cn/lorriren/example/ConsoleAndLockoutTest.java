package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.servlet.context-path=/app",
        "acloud.safe.limit.enabled=true",
        "acloud.safe.limit.max-error-count=3",
        "acloud.safe.limit.lock-time=2",
        "acloud.safe.logger-level=true",
        "acloud.safe.response-header.errorglobal.error-page=/app/error.html"})
class ConsoleAndLockoutTest extends HttpTestSupport {

    private String sessionId() {
        return ((CookieManager) client.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals("JSESSIONID")).findFirst().orElseThrow().getValue();
    }

    @Test
    void loginLeadsToThePageFirstAskedFor() throws Exception {
        HttpResponse<String> asked = get("/app/logConf/index.html");
        assertThat(location(asked)).isEqualTo("/app/safeConf/login.html");
        String before = sessionId();
        assertThat(get("/app/safeConf/login.html").body()).contains("name=\"authKey\"").contains("action=\"auth\"");

        HttpResponse<String> wrong = post("/app/safeConf/auth", FORM, "authKey=nope");
        assertThat(location(wrong)).isEqualTo("/app/safeConf/login.html");

        HttpResponse<String> right = post("/app/safeConf/auth", FORM, "authKey=change-me");
        assertThat(location(right)).isEqualTo("/app/safeConf/index.html");
        assertThat(sessionId()).isNotEqualTo(before);
        HttpResponse<String> back = get("/app/safeConf/index.html");
        assertThat(location(back)).isEqualTo("/app/logConf/index.html");
        assertThat(get("/app/logConf/index.html").statusCode()).isEqualTo(200);

        // 日志级别修改立即生效
        HttpResponse<String> set = post("/app/logConf/setLevel", FORM, "name=cn.lorriren.example.probe&level=DEBUG");
        assertThat(set.body()).contains("\"success\":true");
        assertThat(LoggerFactory.getLogger("cn.lorriren.example.probe").isDebugEnabled()).isTrue();
        assertThat(get("/app/logConf/loggers").body()).contains("cn.lorriren.example.probe");
    }

    @Test
    void consoleUnderContextPathSkipsTheChecks() throws Exception {
        // 方法检查会拒绝PUT（400），配置页面请求不经过检查，由应用返回405
        assertThat(send("PUT", "/app/safeConf/auth", null, null, AJAX, "XMLHttpRequest").statusCode()).isEqualTo(405);
        assertThat(send("PUT", "/app/echo", null, null, AJAX, "XMLHttpRequest").statusCode()).isEqualTo(400);
    }

    @Test
    void browserRequestIsRedirectedToTheErrorPage() throws Exception {
        HttpResponse<String> put = send("PUT", "/app/echo", null, null, "X-Forwarded-For", "client-redirect");
        assertThat(put.statusCode()).isEqualTo(302);
        assertThat(location(put)).startsWith("/app/error.html?").contains("SAFE_MODULE_ERROR_CODE=10102");
    }

    @Test
    void repeatedRejectionsAndWrongLoginsLockTheAddressUntilLockTimePasses() throws Exception {
        String[] from = {"X-Forwarded-For", "client-locked"};
        send("PUT", "/app/echo", null, null, from);
        send("PUT", "/app/echo", null, null, from);
        assertThat(get("/app/echo?a=1", from).body()).isEqualTo("{\"a\":\"1\"}");
        post("/app/safeConf/auth", FORM, "authKey=nope", from);
        assertThat(get("/app/echo?a=1", from).body()).startsWith("错误次数太多");
        assertThat(get("/app/echo?a=1", "X-Forwarded-For", "client-other").body()).isEqualTo("{\"a\":\"1\"}");
        Thread.sleep(2100);
        assertThat(get("/app/echo?a=1", from).body()).isEqualTo("{\"a\":\"1\"}");
    }
}
