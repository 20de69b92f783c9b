/*
 * Chainable response builder whose two setters also set isOK, so the flag follows whichever setter
 * ran last.
 */
package com.selmero.iot_libs.interact.response;

public class CommonResponse<T> extends BaseResponse<T> {
    //将成功还是失败的标识装进去
    public CommonResponse<T> setErrorCode(int errorCode) {
        this.isOK = false;
        this.errorCode = errorCode;
        return this;
    }

    public CommonResponse<T> setResult(T result) {
        this.isOK = true;
        this.result = result;
        return this;
    }
}
