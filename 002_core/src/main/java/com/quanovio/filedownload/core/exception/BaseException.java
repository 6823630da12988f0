/*
 * Runtime exception that carries an error code alongside its message, so handlers can report a
 * code even for wrapped causes.
 */
package com.quanovio.filedownload.core.exception;

import com.quanovio.filedownload.core.common.BaseResponse;
import lombok.Getter;

/**
 * 业务异常基类，带错误码
 */
@Getter
public class BaseException extends RuntimeException {

    private final String errorCode;

    public BaseException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BaseException(String message) {
        this(BaseResponse.FAIL_CODE, message);
    }

    /**
     * Keeps the cause's message and chains the cause, tagging it with the system-error code.
     */
    public BaseException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.errorCode = FDSResponseInfoEnum.SYSTEM_ERROR.getErrorCode();
    }
}
