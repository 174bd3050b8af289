/*
 * Handles the console login. A GET or POST to /safeConf/auth whose authKey parameter equals the
 * configured key marks the session as authenticated and redirects to the console index. Any other
 * value is logged as a failure, handed to the limiter when limiting is enabled, and redirected
 * back to the login page.
 */
package cn.lorriren.safe.auth;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.limiter.SafeLimiterHandle;
import cn.lorriren.safe.util.RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/safeConf")
public class AuthController {

  private final Logger log = LoggerFactory.getLogger(getClass());
  private SafeProperties safeProperties;
  private SafeLimiterHandle limiterHandle;

  public AuthController(SafeProperties safeProperties, SafeLimiterHandle limiterHandle) {
    this.safeProperties = safeProperties;
    this.limiterHandle = limiterHandle;
  }

  @RequestMapping(value = "/auth", method = {RequestMethod.POST,RequestMethod.GET})
  public void authenticate(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // Treats a context path of "" or "/" as empty so redirects don't start with a doubled slash;
    // with context "/app" the target becomes "/app/safeConf/index.html".
    String basePath = StringUtils.equalsAny(request.getContextPath(),"/","") ? "" : request.getContextPath() ;
    // StringUtils.equals tolerates a missing parameter without throwing, and it compares exactly,
    // case included.
    if (StringUtils.equals(request.getParameter("authKey"), safeProperties.getAuth().getKey())) {
      // Sets the session flag that the console pages read; a session is created here if none
      // exists yet, and its id is renewed so an id handed out before login is not the console's.
      request.getSession().setAttribute("auth", true);
      request.changeSessionId();
      log.info(String.format("客户端IP%s令牌认证成功",RequestUtils.getClientIp(request)));
      response.sendRedirect(basePath+"/safeConf" + "/index.html");
    } else {
      log.error(String.format("客户端IP%s令牌认证失败",RequestUtils.getClientIp(request)));
      if(safeProperties.getLimit().isEnabled()) {
        limiterHandle.handle(request);
      }
      response.sendRedirect(basePath+"/safeConf" + "/login.html");
    }
  }
}
