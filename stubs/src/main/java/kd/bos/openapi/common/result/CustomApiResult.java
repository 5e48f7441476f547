/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.openapi.common.result;

/** The answer of a custom Open API method: status, errorCode, message and data. */
public class CustomApiResult<T> {

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.status = true;
        result.errorCode = "0";
        result.message = "";
        result.data = data;
        return result;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
