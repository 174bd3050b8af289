package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.safe.support.replay.impl.MemoryReplayTokenStore;
import cn.lorriren.smcrypto.Sm3Utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "acloud.safe.xss.enabled=true",
        "acloud.safe.sql.enabled=true",
        "acloud.safe.replay.enabled=true",
        "acloud.safe.replay.urls=/cookie",
        "acloud.safe.replay.files=classpath:replay/urls.txt"})
class InjectionAndReplayTest extends HttpTestSupport {

    private static final String[] XHR = {AJAX, "XMLHttpRequest"};
    private static final String SCRIPT = "<script>alert(1)</script>";

    @Autowired
    ScheduledTaskHolder scheduledTasks;

    @Test
    void scriptIsRejectedInQueryFormAndJson() throws Exception {
        assertThat(code(get("/echo?q=%3Cscript%3Ealert(1)%3C/script%3E", XHR))).isEqualTo("10400");
        assertThat(code(post("/echo", FORM, "q=" + SCRIPT, XHR))).isEqualTo("10400");
        assertThat(code(post("/json", JSON, "{\"q\":\"" + SCRIPT + "\"}", XHR))).isEqualTo("10400");
        assertThat(get("/echo?q=hello", XHR).body()).isEqualTo("{\"q\":\"hello\"}");
    }

    @Test
    void keywordsAreRejectedOnlyWithTheirSymbol() throws Exception {
        for (String words : new String[] {"the document is ready", "javascript is fun", "open a new window now"}) {
            assertThat(code(get("/echo?q=" + URLEncoder.encode(words, StandardCharsets.UTF_8), XHR))).as(words).isEqualTo("200");
        }
        for (String script : new String[] {"javascript:alert(1)", "eval(1)", "document.cookie", "window.location"}) {
            assertThat(code(get("/echo?q=" + URLEncoder.encode(script, StandardCharsets.UTF_8), XHR))).as(script).isEqualTo("10400");
        }
    }

    @Test
    void sqlInjectionIsRejected() throws Exception {
        assertThat(code(get("/echo?id=1%20or%201=1", XHR))).isEqualTo("10500");
        assertThat(get("/echo?id=42", XHR).body()).isEqualTo("{\"id\":\"42\"}");
    }

    private String replay(long time, String nonce, String sign) throws Exception {
        return code(post("/text", TEXT, "hi", AJAX, "XMLHttpRequest",
                "X-Request-Time", String.valueOf(time), "X-Request-Token", nonce, "X-Request-Sign", sign));
    }

    @Test
    void signedRequestPassesOnceOnly() throws Exception {
        long now = System.currentTimeMillis();
        String nonce = UUID.randomUUID().toString();
        String sign = Sm3Utils.encryptFromText(now + "," + nonce);
        assertThat(replay(now, nonce, sign)).isEqualTo("200");
        assertThat(replay(now, nonce, sign)).isEqualTo("20300");

        long stale = now - 3_600_000;
        String other = UUID.randomUUID().toString();
        assertThat(replay(stale, other, Sm3Utils.encryptFromText(stale + "," + other))).isEqualTo("20300");
        assertThat(replay(now, UUID.randomUUID().toString(), sign)).isEqualTo("20300");
    }

    @Test
    void urlsFromTheFilesAndTheSettingAreGuarded() throws Exception {
        assertThat(code(get("/download?name=report.pdf", XHR))).isEqualTo("20300");
        assertThat(code(get("/cookie", XHR))).isEqualTo("20300");
        assertThat(code(get("/echo?a=1", XHR))).isEqualTo("200");
    }

    @Test
    void replayTokenStoreIsPurgedOnItsSchedule() {
        assertThat(scheduledTasks.getScheduledTasks()).anySatisfy(task -> {
            ScheduledMethodRunnable runnable = (ScheduledMethodRunnable) task.getTask().getRunnable();
            assertThat(runnable.getTarget()).isInstanceOf(MemoryReplayTokenStore.class);
            assertThat(runnable.getMethod().getName()).isEqualTo("clear");
        });
    }
}
