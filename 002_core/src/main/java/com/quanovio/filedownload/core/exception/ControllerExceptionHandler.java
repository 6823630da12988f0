/*
 * Turns exceptions thrown from Spring MVC controllers into BaseResponse failure bodies and logs
 * each one with the request URI. Spring picks the handler whose declared exception type is closest
 * to the thrown one. NullPointerException, FDSException, other BaseException subclasses and the
 * three validation exceptions therefore get their own handlers, and everything else lands in
 * handleException. That catch-all first asks mvcExceptionResolve to map well-known Spring MVC
 * exceptions to an HTTP status and phrase, and falls back to SYSTEM_ERROR when no mapping applies.
 * The validation handlers share the PARAM_ERROR code but build a message that lists each offending
 * field.
 */
package com.quanovio.filedownload.core.exception;

import com.quanovio.filedownload.core.common.BaseResponse;

import java.util.Collections;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
public class ControllerExceptionHandler {
	private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);
	/**
	 * SLF4J templates: each {} is filled in order, first with the request URI and then with the
	 * message, code or exception.
	 */
	private static final String FORMAT_URL_MSG = "## request error! url：{}  msg：{}";
	private static final String FORMAT_URL_CODE_MSG = "## request error! url：{}  code：{}  msg:{}";
	private static final String FORMAT_URL_EXCEPTION = "## request error! url：{}  ex：{}";

	/**
	 * Beats the Exception catch-all because NullPointerException is the closer type match; the
	 * cause stays in the log, and the client sees only SYSTEM_ERROR.
	 */
	@ExceptionHandler(NullPointerException.class)
	@ResponseBody
	public BaseResponse handleNPE(HttpServletRequest request, NullPointerException e){
		log.error(FORMAT_URL_EXCEPTION, request.getRequestURI(), e);
		e.printStackTrace();
		return BaseResponse.fail(FDSResponseInfoEnum.SYSTEM_ERROR);
	}

	/**
	 * Chosen over handleBaseException for FDSException as the closer type match; passes the
	 * exception object to the logger rather than only its message.
	 */
	@ExceptionHandler(FDSException.class)
	BaseResponse<Object> handleFDSException(HttpServletRequest request, FDSException ex) {
		log.error(FORMAT_URL_EXCEPTION, request.getRequestURI(), ex);
		return BaseResponse.fail(ex);
	}

	/**
	 * Catches BaseException subclasses that lack a closer handler, such as TaskPreHandleException;
	 * only the message string is logged, so no stack trace is written.
	 */
	@ExceptionHandler(BaseException.class)
	@ResponseBody
	BaseResponse<Object> handleBaseException(HttpServletRequest request, BaseException ex) {
		log.error(FORMAT_URL_MSG, request.getRequestURI(), ex.getMessage());
		return BaseResponse.fail(ex);
	}

	/**
	 * BindException is itself a BindingResult, so it goes straight to getExceptionMsg; the client
	 * gets PARAM_ERROR's code with the field list in place of the enum's text.
	 */
	@ExceptionHandler(BindException.class)
	BaseResponse<Object> handleBindException(HttpServletRequest request, BindException ex) {
		String message = getExceptionMsg(ex);
		log.error(FORMAT_URL_MSG, request.getRequestURI(), message);
		return BaseResponse.fail(FDSResponseInfoEnum.PARAM_ERROR.getErrorCode(), message);
	}

	/**
	 * Raised when a validated request argument fails its constraints; its BindingResult is
	 * rendered the same way as in handleBindException.
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	BaseResponse<Object> handleMethodArgumentNotValidException(HttpServletRequest request, MethodArgumentNotValidException ex) {
		String message = getExceptionMsg(ex.getBindingResult());
		log.error(FORMAT_URL_MSG, request.getRequestURI(), message);
		return BaseResponse.fail(FDSResponseInfoEnum.PARAM_ERROR.getErrorCode(), message);
	}

	/**
	 * Method-level constraint violations; a null violation set is treated as empty, which yields
	 * an empty message.
	 */
	@ExceptionHandler(ConstraintViolationException.class)
	BaseResponse<Object> handleConstraintViolationException(HttpServletRequest request, ConstraintViolationException ex) {
		StringBuilder stringBuilder = new StringBuilder();
		Optional.ofNullable(ex.getConstraintViolations()).orElse(Collections.emptySet()).forEach(v -> {
            // A null invalid value is written as the text null.
            String invalidValue = v.getInvalidValue() != null ? v.getInvalidValue().toString() : "null";
            // Each entry reads path, message, 当前值 and the quoted value, ending with '; '. Values
            // of 50 or more chars are cut to their first 47 plus '...', so a 60-char value shows
            // as 50 chars, while a 49-char value is kept whole.
            stringBuilder.append(v.getPropertyPath()).append(" ").append(v.getMessage()).append(", 当前值: '").append(invalidValue.length() < 50 ? invalidValue : invalidValue.substring(0, 47) + "...").append("'; ");
		});
		String message = stringBuilder.toString();
		log.error(FORMAT_URL_MSG, request.getRequestURI(), message);
		return BaseResponse.fail(FDSResponseInfoEnum.PARAM_ERROR.getErrorCode(), message);
	}

	/**
	 * Catch-all for anything without a closer handler; the parameter is declared Throwable, though
	 * Spring routes only Exception subclasses here.
	 */
	@ExceptionHandler(Exception.class)
	BaseResponse<Object> handleException(HttpServletRequest request, Throwable ex) {
		// A non-null result means a recognised Spring MVC exception, answered with its HTTP status
		// instead of SYSTEM_ERROR.
		BaseResponse baseResponse = this.mvcExceptionResolve(ex);
		if (baseResponse != null) {
			// Three placeholders take method, URI and message; the trailing ex is extra, so SLF4J
			// logs it as the exception with its stack trace.
			log.error("{} {}, 发生异常, 原因:{}", request.getMethod(), request.getRequestURI(), ex.getMessage(), ex);
			return baseResponse;
		}
		// Unrecognised failure: details stay in the log, and the client sees only SYSTEM_ERROR.
		log.error(FORMAT_URL_EXCEPTION, request.getRequestURI(), ex);
		ex.printStackTrace();
		return BaseResponse.fail(FDSResponseInfoEnum.SYSTEM_ERROR);
	}

	/**
	 * Joins field errors into entries of the form field, message, 当前值 and quoted value. Global
	 * object-level errors are left out, and rejected values are not truncated, unlike in the
	 * constraint-violation handler. No field errors yield an empty string.
	 */
	private String getExceptionMsg(BindingResult result) {
		StringBuilder stringBuilder = new StringBuilder();
		Optional.of(result.getFieldErrors()).orElse(Collections.emptyList()).forEach(f -> stringBuilder.append(f.getField()).append(" ").append(f.getDefaultMessage()).append(", 当前值: '").append(f.getRejectedValue()).append("'; "));
		return stringBuilder.toString();
	}

	/**
	 * Uses the status's string form as the code and either the reason phrase or the exception's
	 * own message; returns null when nothing matches, so the caller falls back. Checks run
	 * top-down and the first instanceof match wins. Being protected, it can be overridden by a
	 * subclass to extend the mapping.
	 */
	protected BaseResponse<Object> mvcExceptionResolve(Throwable ex) {
		if (ex instanceof NoHandlerFoundException) {
			return BaseResponse.fail(HttpStatus.NOT_FOUND.toString(), HttpStatus.NOT_FOUND.getReasonPhrase());
		} else if (ex instanceof HttpRequestMethodNotSupportedException) {
			// Passes the exception's own message through instead of the reason phrase.
			return BaseResponse.fail(HttpStatus.METHOD_NOT_ALLOWED.toString(), ex.getMessage());
		} else if (ex instanceof HttpMediaTypeNotSupportedException) {
			return BaseResponse.fail(HttpStatus.UNSUPPORTED_MEDIA_TYPE.toString(), ex.getMessage());
		} else if (ex instanceof HttpMediaTypeNotAcceptableException) {
			return BaseResponse.fail(HttpStatus.NOT_ACCEPTABLE.toString(), HttpStatus.NOT_ACCEPTABLE.getReasonPhrase());
		} else if (ex instanceof MissingPathVariableException) {
			// Must stay above ServletRequestBindingException, its parent, or it would lose its own
			// message.
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), "Missing path variable");
		} else if (ex instanceof MissingServletRequestParameterException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof ServletRequestBindingException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof ConversionNotSupportedException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof TypeMismatchException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof HttpMessageNotReadableException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof HttpMessageNotWritableException) {
			return BaseResponse.fail(HttpStatus.INTERNAL_SERVER_ERROR.toString(), HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase());
		} else if (ex instanceof MethodArgumentNotValidException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof MissingServletRequestPartException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof BindException) {
			return BaseResponse.fail(HttpStatus.BAD_REQUEST.toString(), HttpStatus.BAD_REQUEST.getReasonPhrase());
		} else if (ex instanceof AsyncRequestTimeoutException) {
			return BaseResponse.fail(HttpStatus.SERVICE_UNAVAILABLE.toString(), HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase());
		} else {
			return null;
		}
	}
}
