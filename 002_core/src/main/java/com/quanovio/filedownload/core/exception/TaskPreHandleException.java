/*
 * Exception for failures in download-task pre-handling; with no handler of its own, it falls to
 * the BaseException handler, which logs only its message.
 */
package com.quanovio.filedownload.core.exception;

/**
 * 任务下载预处理异常。
 */
public class TaskPreHandleException extends BaseException {
    public TaskPreHandleException(Throwable cause) {
        super(cause);
    }

    public TaskPreHandleException(FDSResponseInfoEnum fdsResponseCodeEnum){
        super(fdsResponseCodeEnum.getErrorCode(), fdsResponseCodeEnum.getErrorMsg());
    }

    public TaskPreHandleException(String message) {
        super(message);
    }
}
