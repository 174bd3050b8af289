package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.crypto.encrypt.TextEncryptor;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "acloud.safe.cross-origin.enabled=true",
        "acloud.safe.cross-origin.referer=http://partner.example/",
        "acloud.safe.cross-origin.trust-uri=/download",
        "acloud.safe.crypto.enabled=true",
        "acloud.safe.crypto.urls=/json,/echo"})
class CrossOriginAndCryptoTest extends HttpTestSupport {

    @Autowired
    TextEncryptor textEncryptor;

    private String[] from(String referer) {
        return new String[] {AJAX, "XMLHttpRequest", "Referer", referer};
    }

    @Test
    void foreignOrMissingRefererIsRejected() throws Exception {
        assertThat(code(get("/echo?a=1", from("http://evil.example/x")))).isEqualTo("10300");
        assertThat(code(get("/echo?a=1", AJAX, "XMLHttpRequest"))).isEqualTo("10300");
        assertThat(code(get("/echo?a=1", from("http://localhost:" + port + "/page")))).isEqualTo("200");
        assertThat(code(get("/echo?a=1", from("http://partner.example/app")))).isEqualTo("200");
        assertThat(code(get("/download?name=a.txt", AJAX, "XMLHttpRequest"))).isEqualTo("200");
        assertThat(code(get("/downloads", AJAX, "XMLHttpRequest"))).isEqualTo("10300");
    }

    @Test
    void encryptedJsonAndFormReachTheControllerAsPlainText() throws Exception {
        String[] sameOrigin = from("http://localhost:" + port + "/page");
        String json = "{\"payload\":{\"data\":\"" + textEncryptor.encrypt("{\"q\":\"secret\"}") + "\"}}";
        assertThat(post("/json", JSON, json, sameOrigin).body()).isEqualTo("{\"q\":\"secret\"}");

        String form = "form_attr_crypto_data=" + textEncryptor.encrypt("name=alice&city=Paris");
        assertThat(post("/echo", FORM, form, sameOrigin).body()).contains("\"name\":\"alice\"", "\"city\":\"Paris\"");

        assertThat(code(post("/json", JSON, "{\"payload\":{\"data\":\"abcdef\"}}", sameOrigin))).isEqualTo("10700");
        assertThat(code(post("/echo", FORM, "form_attr_crypto_data=zz", sameOrigin))).isEqualTo("10700");
        assertThat(send("POST", "/echo", null, new byte[0], sameOrigin).statusCode()).isEqualTo(200);
    }
}
