package com.selmero.iot_libs.interact.response;

/**
 * The outcome of a request: isOK with its result, or the error code.
 */
public class BaseResponse<T> {
    public boolean isOK;
    public int errorCode;
    protected T result;

    public T getResult() {
        return result;
    }

    /**
     * Hands this failure on to another response and returns that one.
     */
    public CommonResponse transErrorResult(CommonResponse target) {
        // Only the flag and the code are copied. The target's result is left as it was.
        target.isOK = false;
        target.errorCode = errorCode;
        return target;
    }

    /**
     * Hands this success and its result on to another response and returns that one.
     */
    @SuppressWarnings("unchecked")
    public CommonResponse transSuccessResult(CommonResponse target) {
        target.isOK = true;
        target.errorCode = 0;
        // The target is raw, so the result type is not checked here. The caller keeps it matching
        // T.
        target.result = result;
        return target;
    }
}
