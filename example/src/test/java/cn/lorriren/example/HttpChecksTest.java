package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.forward-headers-strategy=native",
        "acloud.safe.http-scheme.enabled=true",
        "acloud.safe.http-scheme.allowed=HTTP",
        "acloud.safe.host.enabled=true",
        "acloud.safe.host.trust-uri=/cookie",
        "acloud.safe.header.enabled=true",
        "acloud.safe.response-header.frame-options.enabled=true",
        "acloud.safe.response-header.xss-protection-propertes.enabled=true",
        "acloud.safe.response-header.content-type-options.enabled=true",
        "acloud.safe.xss.enabled=true",
        "acloud.safe.xss.header-enabled=true",
        "acloud.safe.xss.ragex=evil\\\\d+"})
class HttpChecksTest extends HttpTestSupport {

    private static final String[] XHR = {AJAX, "XMLHttpRequest"};

    @Autowired
    SafeProperties safeProperties;

    @BeforeEach
    void allowThisHost() {
        // 随机端口，运行时设置允许的HOST
        safeProperties.getHost().setAllowed(Collections.singletonList("localhost:" + port));
    }

    @Test
    void schemeNotAllowed() throws Exception {
        assertThat(code(get("/echo?a=1", AJAX, "XMLHttpRequest", "X-Forwarded-Proto", "https"))).isEqualTo("10000");
        assertThat(code(get("/echo?a=1", XHR))).isEqualTo("200");
    }

    @Test
    void hostNotAllowedUnlessTheUriIsTrusted() throws Exception {
        assertThat(code(get("/echo?a=1", AJAX, "XMLHttpRequest", "Host", "evil.com"))).isEqualTo("10101");
        assertThat(code(get("/cookie", AJAX, "XMLHttpRequest", "Host", "evil.com"))).isEqualTo("200");
    }

    @Test
    void tooManyHeadersOrTooLongAValue() throws Exception {
        List<String> headers = new ArrayList<>(List.of(XHR));
        for (int i = 0; i < 21; i++) {
            headers.add("X-H" + i);
            headers.add("v");
        }
        assertThat(code(get("/echo?a=1", headers.toArray(new String[0])))).isEqualTo("10100");
        assertThat(code(get("/echo?a=1", AJAX, "XMLHttpRequest", "X-Long", "a".repeat(2049)))).isEqualTo("10100");
    }

    @Test
    void enabledResponseHeadersAreSetAndDisabledOnesAreNot() throws Exception {
        HttpResponse<String> response = get("/echo?a=1");
        assertThat(response.headers().firstValue("X-FRAME-OPTIONS")).hasValue("sameorigin");
        assertThat(response.headers().firstValue("X-XSS-Protection")).hasValue("1; mode=block");
        assertThat(response.headers().firstValue("X-Content-Type-Options")).hasValue("nosniff");
        assertThat(response.headers().firstValue("X-Download-Options")).isEmpty();
        assertThat(response.headers().firstValue("Server")).isEmpty();
    }

    @Test
    void eachRequestCheckerRejectsAMatchAndPassesCleanValues() throws Exception {
        assertThat(code(get("/echo?q=evil1", XHR))).isEqualTo("10400");
        assertThat(code(post("/echo", FORM, "q=evil2", XHR))).isEqualTo("10400");
        assertThat(code(post("/json", JSON, "{\"q\":[\"ok\",{\"evil3\":1}]}", XHR))).isEqualTo("10400");
        assertThat(code(post("/text", TEXT, "say evil4", XHR))).isEqualTo("10400");
        assertThat(code(upload("/upload", "a.txt", "x".getBytes(StandardCharsets.UTF_8), new String[] {"q", "evil5"}, XHR))).isEqualTo("10400");
        assertThat(code(upload("/upload", "evil6.txt", "x".getBytes(StandardCharsets.UTF_8), new String[0], XHR))).isEqualTo("10400");
        assertThat(code(get("/echo?a=1", AJAX, "XMLHttpRequest", "X-Foo", "evil7"))).isEqualTo("10400");

        assertThat(get("/echo?q=hello", XHR).body()).isEqualTo("{\"q\":\"hello\"}");
        assertThat(post("/echo", FORM, "q=hello", XHR).body()).isEqualTo("{\"q\":\"hello\"}");
        assertThat(post("/json", JSON, "{\"q\":\"100%\"}", XHR).body()).isEqualTo("{\"q\":\"100%\"}");
        assertThat(post("/text", TEXT, "hello", XHR).body()).isEqualTo("hello");
        assertThat(upload("/upload", "a.txt", "x".getBytes(StandardCharsets.UTF_8), new String[] {"q", "hi"}, XHR).body()).isEqualTo("{\"a.txt\":1}");
    }

    @Test
    void encodedValuesAreCanonicalisedBeforeMatching() throws Exception {
        assertThat(code(post("/json", JSON, "{\"q\":\"%2565vil8\"}", XHR))).isEqualTo("10400");
        assertThat(code(get("/echo?q=%26%23101%3Bvil9", XHR))).isEqualTo("10400");
        assertThat(code(get("/echo?q=%2525", XHR))).isEqualTo("200");
    }
}
