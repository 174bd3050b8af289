/*
 * Serves a browser console under /safeConf/audit. It redirects to a list or error page depending
 * on whether an AuditServiceDao was supplied, and otherwise returns JSON built from that DAO. The
 * JSON covers attack-code labels, filtered and paged audit rows, per-code counts, two top-ten
 * charts and the limiter's locked addresses. Codes are turned into labels through
 * AttackTypeMessages, and row text is re-encoded with htmlCodec before it is returned.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.autoconfigure.AttackTypeMessages;
import cn.lorriren.safe.codecs.HtmlCodec;
import cn.lorriren.safe.limiter.SafeLimiterHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 审计服务，控制台
 */
@RequestMapping("/safeConf/audit")
public class AuditServiceController {
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * Passed as the first argument to every htmlCodec.encode call in getAllByBeginNumber.
     */
    private final static char[] IMMUNE_HTML = {',', '.', '-', '_', ' '};
    private HtmlCodec htmlCodec = new HtmlCodec();
    private AuditServiceDao auditServiceDao;
    private SafeLimiterHandle safeLimiterHandle;

    /**
     * Leaves the DAO null, which is the state console checks for to choose the error page.
     */
    public AuditServiceController() {
        this.auditServiceDao = null;
    }

    public AuditServiceController(AuditServiceDao auditServiceDao, SafeLimiterHandle safeLimiterHandle) {
        this.auditServiceDao = auditServiceDao;
        this.safeLimiterHandle = safeLimiterHandle;
    }

    @RequestMapping(value = {"/", ""}, method = {RequestMethod.POST, RequestMethod.GET})
    public void console(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (auditServiceDao != null) {
            response.sendRedirect(request.getContextPath() + "/safeConf/auditList.html");
        } else {
            response.sendRedirect(request.getContextPath() + "/safeConf/auditError.html");
        }
    }

    @RequestMapping("/getErrorCodes")
    @ResponseBody
    public Map<String, String> getErrorCodes() {
        // A code that does not parse as an int is looked up as -1, and duplicate codes collapse
        // into a single map key.
        List<String> errorCodes = auditServiceDao.getErrorCodes();
        HashMap<String, String> map = new HashMap<>();
        errorCodes.forEach(item -> {
            map.put(item, AttackTypeMessages.getMessage(NumberUtils.toInt(item, -1)));
        });
        return map;
    }

    @RequestMapping("/getPage")
    @ResponseBody
    public Map<String, Object> getAllByBeginNumber(HttpServletRequest request) {
        // Missing or non-numeric parameters fall back to the defaults: pageSize "x" gives 10 and
        // pageNumber "abc" gives 1. Only pageNumber is clamped, so "0" or "-3" becomes 1, while
        // pageSize is passed on as parsed.
        int pageSize = 10;
        int pageNumber = 1;
        if (request.getParameter("pageSize") != null) {
            pageSize = NumberUtils.toInt(request.getParameter("pageSize"), 10);//获取每页显示行数
        }
        if (request.getParameter("pageNumber") != null) {
            pageNumber = NumberUtils.toInt(request.getParameter("pageNumber"), 1);//获取页码
        }
        if (pageNumber <= 1) pageNumber = 1;
        //排序及过滤参数
        String sortName = request.getParameter("sortName");
        String sortOrder = request.getParameter("sortOrder");
        String errorMessage = request.getParameter("errorMessage");
        String errorCode = request.getParameter("errorCode");
        LOGGER.debug(String.format("审计日志分页查询参数：pageNumber=%d,pageSize=%d,sortName=%s,sortOrder=%s,errorMessage=%s,errorCode=%s", pageNumber, pageSize, sortName, sortOrder, errorMessage, errorCode));
        List<AuditLog> rows = auditServiceDao.getPage(pageSize, pageNumber, sortName, sortOrder, errorMessage, errorCode);
        // Both the parameters and the error message of each returned row are replaced in place
        // with their encoded form before serialization.
        rows.forEach(item -> {
            item.setParameters(htmlCodec.encode(IMMUNE_HTML, item.getParameters()));
            item.setErrorMessage(htmlCodec.encode(IMMUNE_HTML, item.getErrorMessage()));
        });
        //记录总行数
        int count = auditServiceDao.getCount(errorMessage, errorCode);
        Map<String, Object> map = new HashMap<>();
        map.put("rows", rows);
        map.put("total", count);
        return map;
    }

    @RequestMapping("/statis")
    @ResponseBody
    public List<Map<String, Object>> statis(HttpServletRequest request) {
        List<Map<String, Object>> maps = new ArrayList<>();
        List<Map<String, Object>> statis = auditServiceDao.statis();
        statis.forEach(item -> {
            Map<String, Object> point = new HashMap<>();
            // The column value is stringified before parsing, so a null error_code becomes "null",
            // then -1, and a null total becomes 0.
            point.put("name", AttackTypeMessages.getMessage(NumberUtils.toInt(String.valueOf(item.get("error_code")), -1)));
            point.put("value", NumberUtils.toInt(String.valueOf(item.get("total")), 0));
            maps.add(point);
        });
        return maps;
    }

    @RequestMapping("/gethostAttackTop10")
    @ResponseBody
    public Map<String, Object> gethostAttackTop10(HttpServletRequest request) {
        List<Map<String, Object>> statis = auditServiceDao.gethostAttackTop10();
        // The two lists are built from the same DAO rows in the same order, so host.get(i) pairs
        // with total.get(i). A null column becomes the text "null".
        List<String> host = statis.stream().map(item -> String.valueOf(item.get("host"))).collect(Collectors.toList());
        List<String> total = statis.stream().map(item -> String.valueOf(item.get("total"))).collect(Collectors.toList());
        Map<String, Object> maps = new HashMap<>();
        maps.put("host", host);
        maps.put("total", total);
        return maps;
    }

    @RequestMapping("/getAttackSourceTop10")
    @ResponseBody
    public Map<String, Object> getAttackSourceTop10(HttpServletRequest request) {
        List<Map<String, Object>> statis = auditServiceDao.getAttackSourceTop10();
        // Same parallel-list layout as gethostAttackTop10, keyed by remote_addr instead of host.
        List<String> remoteAddr = statis.stream().map(item -> String.valueOf(item.get("remote_addr"))).collect(Collectors.toList());
        List<String> total = statis.stream().map(item -> String.valueOf(item.get("total"))).collect(Collectors.toList());
        Map<String, Object> maps = new HashMap<>();
        maps.put("remote_addr", remoteAddr);
        maps.put("total", total);
        return maps;
    }

    @RequestMapping("/getLockdRemoteAddr")
    @ResponseBody
    public Map<String, Long> getLockdRemoteAddr(HttpServletRequest request) {
        // Returns the limiter's locked-address cache as its map form, with each address mapped to
        // a Long.
        return safeLimiterHandle.getLockedAddrCache().asMap();
    }


}
