/*
 * Checks that requests carrying the X-Acloud-Data-Sign header pass only when the header matches a
 * canonical form of the request data. That form is the sorted, percent-decoded query, or a JSON
 * object whose body depends on the content type. Each case sends one matching request and one
 * altered request with the same sign; the altered one must get code 20400. A headless Chromium run
 * then checks that the page's tamper-proof.js signs real form submissions, uploads included, and
 * that edits made after signing are caught.
 */
package cn.lorriren.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.lorriren.smcrypto.Sm3Utils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "acloud.safe.tamper-proofing.enabled=true")
class TamperProofTest extends HttpTestSupport {

    private static final String SIGN = "X-Acloud-Data-Sign";

    /**
     * Header name/value pairs for the request helpers: the AJAX header set to XMLHttpRequest, plus
     * the sign header holding Sm3Utils.encryptFromText of the expected canonical text.
     */
    private static String[] signed(String data) throws Exception {
        return new String[] {AJAX, "XMLHttpRequest", SIGN, Sm3Utils.encryptFromText(data)};
    }

    @Test
    void queryIsSignedSortedAndDecoded() throws Exception {
        // Signed as a=1&b=x y while the URL sends b first and uses %20. The server must therefore
        // sort by name and decode before comparing.
        String[] sign = signed("a=1&b=x y");
        assertThat(get("/echo?b=x%20y&a=1", sign).statusCode()).isEqualTo(200);
        assertThat(code(get("/echo?b=x%20z&a=1", sign))).isEqualTo("20400");
    }

    @Test
    void bodiesAreSignedPerContentType() throws Exception {
        // Form fields go under body as a name-sorted object, and the decoded query string goes
        // under query.
        String[] form = signed("{\"body\":{\"a\":\"1\",\"b\":\"2\"},\"query\":\"c=3\"}");
        assertThat(post("/echo?c=3", FORM, "b=2&a=1", form).statusCode()).isEqualTo(200);
        assertThat(code(post("/echo?c=3", FORM, "b=9&a=1", form))).isEqualTo("20400");
        assertThat(post("/echo?c=x%20y", FORM, "a=1", signed("{\"body\":{\"a\":\"1\"},\"query\":\"c=x y\"}")).statusCode()).isEqualTo(200);

        // Keys are sorted at every depth, inside arrays too, and null values are kept; array order
        // is unchanged.
        String[] json = signed("{\"body\":{\"x\":[1,{\"a\":2,\"b\":\"t\"}],\"y\":null}}");
        assertThat(post("/json", JSON, "{\"y\":null,\"x\":[1,{\"b\":\"t\",\"a\":2}]}", json).statusCode()).isEqualTo(200);
        assertThat(code(post("/json", JSON, "{\"y\":null,\"x\":[1,{\"b\":\"t\",\"a\":3}]}", json))).isEqualTo("20400");

        String[] text = signed("{\"body\":\"hello there\"}");
        assertThat(post("/text", TEXT, "hello there", text).statusCode()).isEqualTo(200);
        assertThat(code(post("/text", TEXT, "hello where", text))).isEqualTo("20400");

        // Multipart signs the plain parameters plus each part's name and byte size; the file part
        // is 5 bytes for hello.
        String[] multipart = signed("{\"body\":{\"parameters\":{\"a\":\"1\"},\"parts\":[{\"name\":\"a\",\"size\":1},{\"name\":\"file\",\"size\":5}]}}");
        byte[] file = "hello".getBytes(StandardCharsets.UTF_8);
        assertThat(upload("/upload", "a.txt", file, new String[] {"a", "1"}, multipart).statusCode()).isEqualTo(200);
        assertThat(code(upload("/upload", "a.txt", file, new String[] {"a", "2"}, multipart))).isEqualTo("20400");
    }

    /** 提交后等浏览器离开当前页面 */
    private static void submit(ChromeDriver browser, String button, String action) {
        browser.findElement(By.id(button)).click();
        // Waits up to 10 s for the URL to reach the action, so the page source read next is the
        // server's answer.
        new WebDriverWait(browser, Duration.ofSeconds(10)).until(d -> d.getCurrentUrl().contains(action));
    }

    @Test
    void pageGetsBothScriptsAndItsFormsSubmitFromABrowser() throws Exception {
        HttpResponse<String> page = get("/page");
        assertThat(page.body()).contains("/resource/js/jquery-1.11.3.min.js", "/resource/js/tamper-proof.js", "addSignAllForm(");
        assertThat(get("/resource/js/jquery-1.11.3.min.js").body()).contains("jQuery v1.11.3");
        assertThat(get("/resource/js/tamper-proof.js").body()).contains("addSignAllForm");

        // Fixed Linux paths to chromedriver and Chromium. Headless with no sandbox, so it runs
        // without a display or extra privileges.
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium")
                .addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--no-first-run", "--remote-allow-origins=*");
        ChromeDriver browser = new ChromeDriver(options);
        try {
            browser.get("http://localhost:" + port + "/page");
            browser.findElement(By.name("name")).clear();
            // A non-ASCII value checks that the browser and the server sign the same text.
            browser.findElement(By.name("name")).sendKeys("Zoë");
            submit(browser, "submit", "/echo");
            assertThat(browser.getPageSource()).contains("\"name\":\"Zoë\"", "\"from\":\"page\"");

            browser.get("http://localhost:" + port + "/page");
            // 签名之后再修改字段
            ((JavascriptExecutor) browser).executeScript("var f = document.getElementById('form');"
                    + "f.addEventListener('submit', function () { f.elements.name.value = 'mallory'; });");
            submit(browser, "submit", "/echo");
            // The server refuses the changed form and never echoes the new value.
            assertThat(browser.getPageSource()).contains("REQUEST_ERROR").doesNotContain("mallory");

            // Five bytes, so the echoed upload reports the file name with 5.
            Path file = Files.writeString(Files.createTempFile("note", ".txt"), "hello");
            browser.get("http://localhost:" + port + "/page");
            browser.findElement(By.name("file")).sendKeys(file.toString());
            submit(browser, "upload-submit", "/upload");
            assertThat(browser.getPageSource()).contains(file.getFileName() + "\":5");

            browser.get("http://localhost:" + port + "/page");
            browser.findElement(By.name("file")).sendKeys(file.toString());
            ((JavascriptExecutor) browser).executeScript("var f = document.getElementById('upload');"
                    + "f.addEventListener('submit', function () { f.elements.note.value = 'changed'; });");
            submit(browser, "upload-submit", "/upload");
            // The note field changed after signing makes the upload fail with 20400.
            assertThat(browser.getPageSource()).contains("20400");
        } finally {
            // Runs in finally, so the browser process ends even when an assertion fails.
            browser.quit();
        }
    }
}
