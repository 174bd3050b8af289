/*
 * Maps the integer code of each SafeErrorCode constant to a short Chinese label for the attack or
 * error kind. The map is filled once when the class loads and is only read afterwards, through
 * getMessage.
 */
package cn.lorriren.safe.autoconfigure;

import static cn.lorriren.safe.autoconfigure.SafeErrorCode.*;

import java.util.HashMap;
import java.util.Map;

public class AttackTypeMessages {

    /**
     * Keyed by getCode() rather than by the constant itself, so two constants sharing a code would
     * keep only the label put last.
     */
    private static Map<Integer,String> messages;
    static{
        messages = new HashMap<>();
        messages.put(SCHEME.getCode(), "协议攻击");
        messages.put(HEADER.getCode(), "标头攻击");
        messages.put(HTTP_HOST.getCode(), "主机攻击");
        messages.put(HTTP_METHOD.getCode(), "方法攻击");
        messages.put(COOKIE.getCode(), "COOKIE攻击");
        messages.put(CROSS.getCode(), "跨域攻击");
        messages.put(XSS.getCode(), "脚本注入");
        messages.put(SQL.getCode(), "数据库注入");
        messages.put(KEYWORD.getCode(), "敏感字");
        messages.put(CRYPTO.getCode(), "加密篡改");
        messages.put(PPW.getCode(), "明文限制");
        messages.put(UPLOAD.getCode(), "上传攻击" );
        messages.put(DOWNLOAD.getCode(), "下载攻击" );
        messages.put(REPLAY.getCode(), "重放攻击" );
        messages.put(TAMPER_PROOFING.getCode(), "通信篡改" );
        messages.put(APP_BAD_REQUEST.getCode(), "请求错误" );
        messages.put(APP_UNAUTHORIZED.getCode(), "登录探测" );
        messages.put(APP_FORBIDDEN.getCode(), "权限探测" );
        messages.put(APP_NOT_FOUND.getCode(), "资源探测" );
        messages.put(APP_METHOD_NOT_ALLOWED.getCode(), "方法不允许" );
        messages.put(APP_REQUEST_TIMEOUT.getCode(), "请求超时" );
        messages.put(SERVER_ERROR.getCode(), "服务器错误" );
        messages.put(SAFE_REQUEST_ERROR.getCode(), "请求装饰异常" );
        messages.put(SAFE_FILTER_ERROR.getCode(), "安全过滤异常" );
        messages.put(NONE.getCode(), "未知异常" );
    }

    /**
     * Returns null for a code with no entry and for a null argument, since a HashMap lookup with a
     * null key is allowed. Unmapped codes do not fall back to the NONE label; callers must apply
     * that themselves.
     */
    public static String getMessage(Integer code){
        return messages.get(code);
    }
}
