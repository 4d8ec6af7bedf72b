/*
 * Checked exception carrying a numeric error code plus a detail string. Its base message always
 * begins with "errCode:" and the code, optionally followed by a caller message, and getMessage can
 * prepend a prefix line set after construction.
 */
package app.sls;

/**
 * 带有错误码属性的异常
 */
public final class ErrorCodeException extends Exception {
    /**
     * 在展示错误信息时使用的前缀
     */
    public String messagePrefix;

    public final int errCode;

    public final String detail;

    public ErrorCodeException(int errCode) {
        super(String.format("errCode:%d", errCode));
        this.errCode = errCode;
        // Detail defaults to an empty string, so it is non-null for this constructor.
        this.detail = "";
    }

    public ErrorCodeException(int errCode, String detail) {
        super(String.format("errCode:%d", errCode));
        this.errCode = errCode;
        this.detail = detail;
    }

    public ErrorCodeException(int errCode, String detail, String message) {
        // For example, code 5 with message "x" gives "errCode:5 message:x"; detail is stored
        // separately and is not part of the message.
        super(String.format("errCode:%d message:%s", errCode, message));
        this.errCode = errCode;
        this.detail = detail;
    }

    @Override
    public final String getMessage() {
        String message = super.getMessage();
        // The prefix is read on every call, so assigning it later changes later results; with
        // prefix "P" the result is "P", a newline, then the base message.
        if (messagePrefix != null) {
            return messagePrefix + "\n" + message;
        }
        return message;
    }

}
