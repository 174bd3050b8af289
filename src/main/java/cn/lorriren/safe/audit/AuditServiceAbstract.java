/*
 * Base for audit services that also forward each log to a method on a Spring bean named in the
 * configuration. The constructor resolves that target once, through initReceiveMethod.
 * sendRemoteAuditLog then turns a log into JSON, adds a readable error message and the session id,
 * and invokes the target with the JSON text. Subclasses check receiveMethod for null before
 * forwarding.
 */
package cn.lorriren.safe.audit;

import cn.lorriren.safe.autoconfigure.AttackTypeMessages;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.autoconfigure.SafeProperties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class AuditServiceAbstract implements AuditService {
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    protected SafeProperties safeProperties;
    protected ApplicationContext applicationContext;
    protected Object receiveObject;// 审计接收对象的实例
    protected Method receiveMethod;// 审计接收方法

    /**
     * The DAO is not kept here, so subclasses must store it themselves.
     */
    public AuditServiceAbstract(final ApplicationContext applicationContext, final SafeProperties safeProperties, final AuditServiceDao auditServiceDao) {
        this.applicationContext = applicationContext;
        this.safeProperties = safeProperties;
        // 初始审计接口接收方法
        initReceiveMethod();
    }

    /**
     * For example, "com.x.Receiver.onAudit" loads class "com.x.Receiver", fetches its bean, and
     * looks up onAudit(String). If no such method exists, findMethod yields null and forwarding is
     * skipped. Only ClassNotFoundException is caught, so a failure in getBean escapes the
     * constructor.
     */
    public void initReceiveMethod() {
        String receiveMethodStr = safeProperties.getAudit().getReceiveMethod();
        if (StringUtils.isNotBlank(receiveMethodStr)) {
            String CLASS_NAME = StringUtils.substringBeforeLast(receiveMethodStr, ".");
            String METHOD_NAME = StringUtils.substringAfterLast(receiveMethodStr, ".");
            Class<?> classObject = null;
            try {
                classObject = this.getClass().getClassLoader().loadClass(CLASS_NAME);
                if (classObject != null) {
                    this.receiveObject = this.applicationContext.getBean(classObject);
                    this.receiveMethod = ReflectionUtils.findMethod(this.receiveObject.getClass(), METHOD_NAME, new Class[] {String.class});
                }
            } catch (ClassNotFoundException cnf) {
                LOGGER.error("审计日志写入方法初始化异常:{}", cnf.getMessage());
            }
        }
    }

    public void sendRemoteAuditLog(AuditLog auditLog) {
        try {
            // headers and parameters arrive as JSON strings from AuditHandle. Re-parsing them
            // makes the receiver get nested objects instead of escaped strings.
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(auditLog);

            if (jsonObject.containsKey("headers")) {
                jsonObject.put("headers", JSON.parseObject(jsonObject.getString("headers")));
            }
            if (jsonObject.containsKey("parameters")) {
                jsonObject.put("parameters", JSON.parseObject(jsonObject.getString("parameters")));
            }

            // APP_BAD_REQUEST keeps its original message. Other codes that have a non-blank name
            // in AttackTypeMessages get a message built from the URI, that name and the original
            // message.
            if (auditLog.getErrorCode() != SafeErrorCode.APP_BAD_REQUEST.getCode()) {
                String name = AttackTypeMessages.getMessage(auditLog.getErrorCode());
                if (StringUtils.isNotBlank(name)) {
                    jsonObject.put("errorMessage", String.format("请求资源%s时存在%s情况：%s", auditLog.getRequestUri(), name, auditLog.getErrorMessage()));
                }
            }
            // A session id is added only when this runs on a thread with bound request attributes.
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            if (requestAttributes != null) {
                jsonObject.put("sessionId", requestAttributes.getSessionId());
            }

            String param = jsonObject.toJSONString();

            ReflectionUtils.invokeMethod(this.receiveMethod, this.receiveObject, param);

        } catch (Exception e) {
            LOGGER.error("审计日志写入异常:{}", e.getMessage());
        }
    }

}
