package cn.lorriren.example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 应用自己的接口
 */
@RestController
public class ExampleController {

    @RequestMapping("/echo")
    public Map<String, String> echo(@RequestParam Map<String, String> params) {
        return params;
    }

    @PostMapping(value = "/json", consumes = MediaType.APPLICATION_JSON_VALUE)
    public Object json(@RequestBody Object body) {
        return body;
    }

    @PostMapping(value = "/text", consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    public String text(@RequestBody String body) {
        return body;
    }

    @PostMapping({"/upload", "/avatar/upload"})
    public Map<String, Long> upload(@RequestParam("file") List<MultipartFile> files) {
        Map<String, Long> result = new LinkedHashMap<>();
        files.forEach(f -> result.put(f.getOriginalFilename(), f.getSize()));
        return result;
    }

    @GetMapping(value = "/download", produces = MediaType.TEXT_PLAIN_VALUE)
    public String download(@RequestParam String name, HttpServletResponse response) {
        response.setHeader("Content-Disposition", "attachment; filename=" + name);
        return "content of " + name;
    }

    @GetMapping(value = "/page", produces = "text/html;charset=UTF-8")
    public String page() {
        return "<!DOCTYPE html><html><head><title>Example</title></head><body>"
                + "<form id=\"form\" method=\"post\" action=\"echo?from=page\">"
                + "<input name=\"name\" value=\"alice\"><input name=\"city\" value=\"Paris\">"
                + "<button id=\"submit\" type=\"submit\">Send</button></form>"
                + "<form id=\"upload\" method=\"post\" enctype=\"multipart/form-data\" action=\"upload\">"
                + "<input type=\"file\" name=\"file\"><input name=\"note\" value=\"hello\">"
                + "<button id=\"upload-submit\" type=\"submit\">Upload</button></form></body></html>";
    }

    @GetMapping("/cookie")
    public String cookie(HttpServletResponse response) {
        response.addCookie(new Cookie("session_id", "abc123"));
        return "ok";
    }
}
