/*
 * fastjson builds it through the no-argument constructor and fills code and message from the JSON
 * keys of the same names.
 */
package app.error;

/**
 * The error body the backend sends with a non-2xx status: {"code": "...", "message": "..."}.
 */
public class ApiError extends RuntimeException {
    public String code;
    public String message;

    public ApiError() {
    }

    public ApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
