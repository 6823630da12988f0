/*
 * Contract pairing an error code with its message, implemented by FDSResponseInfoEnum.
 */
package com.quanovio.filedownload.core.exception;

public interface BaseExceptionInfo {

	/**
	 * 获取错误码
	 */
	String getErrorCode();
	
	/**
	 * 获取错误消息
	 */
	String getErrorMsg();
}
