/*
 * Application exception carrying an error code and message, handled ahead of its BaseException
 * parent and buildable straight from an FDSResponseInfoEnum entry.
 */
package com.quanovio.filedownload.core.exception;

public class FDSException extends BaseException {

    public FDSException(String errorCode, String message) {
        super(errorCode, message);
    }

    public FDSException(String message) {
        super(message);
    }

    public FDSException(Throwable cause) {
        super(cause);
    }

    public FDSException(FDSResponseInfoEnum fdsResponseCodeEnum){
        super(fdsResponseCodeEnum.getErrorCode(), fdsResponseCodeEnum.getErrorMsg());
    }
}
