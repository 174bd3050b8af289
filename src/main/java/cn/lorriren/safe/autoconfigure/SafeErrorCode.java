/*
 * Numeric codes for each kind of safe-check failure, grouped by leading digit: 1xxxx for request
 * checks, 2xxxx for request-content features, 5xxxx for application and server errors, 9xxxx for
 * errors inside the safe machinery, and -1 for none.
 */
package cn.lorriren.safe.autoconfigure;

public enum SafeErrorCode {

    SCHEME(10000),
    HEADER(10100),
    HTTP_HOST(10101),
    HTTP_METHOD(10102),
    COOKIE(10200),
    CROSS(10300),
    XSS(10400),
    SQL(10500),
    KEYWORD(10600),
    CRYPTO(10700),

    PPW(20000),
    UPLOAD(20100),
    DOWNLOAD(20200),
    REPLAY(20300),
    TAMPER_PROOFING(20400),

    /**
     * The last three digits of the APP_ codes match HTTP status codes; for example APP_NOT_FOUND
     * is 50404, ending in 404.
     */
    APP_BAD_REQUEST(50400),
    APP_UNAUTHORIZED(50401),
    APP_FORBIDDEN(50403),
    APP_NOT_FOUND(50404),
    APP_METHOD_NOT_ALLOWED(50405),
    APP_REQUEST_TIMEOUT(50408),

    SERVER_ERROR(50500),

    SAFE_REQUEST_ERROR(90001),
    SAFE_FILTER_ERROR(90002),

    NONE(-1)
    ;

    /**
     * Returns a separate copy of the constants array, so writing into it does not change what
     * later calls see.
     */
    public static SafeErrorCode[] copyValues() {
        return SafeErrorCode.values().clone();
    }

    /**
     * Enum.valueOf needs the exact constant name, such as "XSS". It throws
     * IllegalArgumentException for an unknown name and NullPointerException for null.
     */
    public static SafeErrorCode valueOfName(String name) {
        return Enum.valueOf(SafeErrorCode.class, name);
    }

    private int code;

    SafeErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
