/*
 * Wraps every endpoint answer as code, message and data, built through static factories. success
 * answers code 0 with message success and optional data. The fail variants answer a code and
 * message with null data, taken directly, from an error info, or from a BaseException.
 */
package com.quanovio.filedownload.core.common;

import com.quanovio.filedownload.core.exception.BaseException;
import com.quanovio.filedownload.core.exception.BaseExceptionInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应：code 为 "0" 表示成功，其余为错误码
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseResponse<T> {

    public static final String SUCCESS_CODE = "0";
    public static final String FAIL_CODE = "1";

    private String code;
    private String message;
    private T data;

    public static <T> BaseResponse<T> success() {
        return success(null);
    }

    public static <T> BaseResponse<T> success(T data) {
        return new BaseResponse<>(SUCCESS_CODE, "success", data);
    }

    /**
     * A message alone gets the generic code 1.
     */
    public static <T> BaseResponse<T> fail(String message) {
        return fail(FAIL_CODE, message);
    }

    public static <T> BaseResponse<T> fail(String code, String message) {
        return new BaseResponse<>(code, message, null);
    }

    public static <T> BaseResponse<T> fail(BaseExceptionInfo info) {
        return fail(info.getErrorCode(), info.getErrorMsg());
    }

    /**
     * The exception's message, not a separate error text, becomes the response message.
     */
    public static <T> BaseResponse<T> fail(BaseException e) {
        return fail(e.getErrorCode(), e.getMessage());
    }
}
