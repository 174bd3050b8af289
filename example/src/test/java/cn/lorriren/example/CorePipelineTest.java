package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandler;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.event.SafeApplicationEvent;
import cn.lorriren.safe.support.SafeHandlerExecutor;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "acloud.safe.http-method.order=600",
        "acloud.safe.response-header.error4xx.enabled=true",
        "acloud.safe.response-header.error4xx.status-code=418",
        "acloud.safe.response-header.cookie.enabled=true",
        "acloud.safe.response-header.cookie.http-only=true",
        "acloud.safe.response-header.cookie.timeout=600"})
class CorePipelineTest extends HttpTestSupport {

    @TestConfiguration
    static class Extra {
        final List<SafeApplicationEvent> events = new CopyOnWriteArrayList<>();

        @Bean
        SafeHandlersBuilderCustomizer blockingHandler(SafeHandleReporter reporter, SafeRequestStrategy strategy, HttpRequestMatcher matcher) {
            return builder -> builder.addHandler(new AbstractSafeHandler(reporter, strategy, matcher) {
                @Override
                protected void doHandleInternal(HttpServletRequest request, HttpServletResponse response) {
                    if (request.getHeader("X-Block") != null) {
                        throw new SafeHandlerException(this, "blocked");
                    }
                }

                @Override
                public int getErrorCode() {
                    return 99999;
                }

                @Override
                public int getOrder() {
                    return 5;
                }
            });
        }

        @EventListener
        void onSafeEvent(SafeApplicationEvent event) {
            events.add(event);
        }
    }

    @Autowired
    Extra extra;

    @Autowired
    SafeHandlerExecutor executor;

    @Test
    void methodNotAllowedGetsJsonErrorAndGetPasses() throws Exception {
        HttpResponse<String> put = send("PUT", "/echo?a=1", null, null, AJAX, "XMLHttpRequest");
        assertThat(put.statusCode()).isEqualTo(400);
        assertThat(put.body()).isEqualTo("{\"MESSAGE\":\"REQUEST_ERROR\",\"SAFE_MODULE_ERROR_CODE\":\"10102\"}");
        HttpResponse<String> ok = get("/echo?a=1");
        assertThat(ok.statusCode()).isEqualTo(200);
        assertThat(ok.body()).isEqualTo("{\"a\":\"1\"}");
    }

    @Test
    void nonAsciiFormAndMultipartFieldsArriveIntact() throws Exception {
        assertThat(post("/echo", FORM, "name=%E4%B8%AD%E6%96%87&b=Zo%C3%AB").body()).contains("\"name\":\"中文\"", "\"b\":\"Zoë\"");
        assertThat(upload("/echo", "a.txt", new byte[1], new String[] {"name", "中文", "b", "Zoë"}).body()).contains("\"name\":\"中文\"", "\"b\":\"Zoë\"");
    }

    @Test
    void handlersRunInTheirOrderAndACustomizedHandlerRuns() throws Exception {
        List<Integer> orders = executor.getHandlers().stream().map(SafeHandler::getOrder).collect(Collectors.toList());
        assertThat(orders).isSorted().contains(5, 600);
        assertThat(orders.get(orders.size() - 1)).isEqualTo(600);

        HttpResponse<String> blocked = get("/echo?a=1", "X-Block", "1", AJAX, "XMLHttpRequest");
        assertThat(blocked.body()).contains("99999");
        assertThat(extra.events).anySatisfy(e -> assertThat(e.getException().getMessage()).isEqualTo("blocked"));
    }

    @Test
    void unknownPathGetsConfiguredStatusAndCookieIsHardened() throws Exception {
        HttpResponse<String> missing = get("/no-such-page");
        assertThat(missing.statusCode()).isEqualTo(418);
        assertThat(missing.body()).startsWith("SafeModule::Application Error:");

        HttpResponse<String> cookie = get("/cookie");
        assertThat(cookie.headers().allValues("Set-Cookie"))
                .anySatisfy(c -> assertThat(c).startsWith("session_id=abc123").contains("Max-Age=600").contains("HttpOnly"));
    }

    @Test
    void logLevelChangeIsRefusedWhenTheSettingIsOff() throws Exception {
        post("/safeConf/auth", FORM, "authKey=change-me");
        HttpResponse<String> set = post("/logConf/setLevel", FORM, "name=cn.lorriren.example.off&level=DEBUG");
        assertThat(set.statusCode()).isEqualTo(403);
        assertThat(org.slf4j.LoggerFactory.getLogger("cn.lorriren.example.off").isDebugEnabled()).isFalse();
    }

    @Test
    void withoutASettingsDatabaseTheConsoleIsReadOnly() throws Exception {
        post("/safeConf/auth", FORM, "authKey=change-me");
        assertThat(location(get("/safeConf/"))).isEqualTo("/safeConf/propRead.html");
        assertThat(get("/safeConf/propRead.html").body()).contains("fetch(\"env\")");
        assertThat(get("/safeConf/env").body()).contains("\"httpMethod.enabled\":true");
        assertThat(post("/safeConf/save", FORM, "version=&xss.enabled=true").body()).isEqualTo("只读模式禁止写入！");
    }
}
