/*
 * Catalogue of the service's response codes and messages. Each entry pairs a code of the form FDS
 * plus six digits with a Chinese message and exposes both through BaseExceptionInfo. SUCCESS holds
 * the only code starting FDS0; every other code starts FDS1. FDSException and
 * TaskPreHandleException copy an entry's code and message when built from it.
 * ControllerExceptionHandler uses SYSTEM_ERROR for unexpected failures and PARAM_ERROR's code for
 * validation errors. Each code appears once, and new entries must keep codes unique so callers can
 * tell failures apart.
 */
package com.quanovio.filedownload.core.exception;

public enum FDSResponseInfoEnum implements BaseExceptionInfo {
	/**
	 * 未知错误
	 */
	UNKNOWN_ERROR("FDS100999", "未知异常"),
	/**
	 * 成功
	 */
	SUCCESS("FDS000000", "成功"),
	/**
	 * 系统异常
	 */
	SYSTEM_ERROR("FDS100000", "系统异常"),
	/**
	 * 参数错误
	 */
	PARAM_ERROR("FDS100001", "参数错误"),
	/**
	 * 发送短信异常
	 */
	SEND_MSG_ERROR("FDS100002","发送短信异常"),
	/**
	 * 下载任务提交失败
	 */
	COMMIT_TASK_FAIL("FDS100003","下载任务提交失败"),
	/**
	 * 文件模板不存在
	 */
	TEMPLATE_NOT_EXIST("FDS100004","文件模板类型不存在"),
	/**
	 * 目标文件不存在
	 */
	TARGET_FILE_NOT_EXIST("FDS100005","目标文件类型不存在"),
	/**
	 * mapping映射为null
	 */
	MAPPING_IS_NULL("FDS100006","mapping映射JSON不能为空"),
	/**
	 * xml模板名不能为空
	 */
	XML_TEMPLATE_NAME_IS_NULL("FDS100007","xml模板名不能为空"),
	/**
	 * 文件模板名称重复
	 */
	FILE_TEMPLATE_ALREADY_EXIST("FDS100008","已存在同名的模板文件, 请修改文件名"),
	/**
	 * 文件模板不是xml或xlsx文件
	 */
	FILE_TEMPLATE_NOT_XML("FDS100009","模板文件必须是xml文件或xlsx文件"),
	/**
	 * 模板文件不能为空
	 */
	FILE_TEMPLATE_CANT_NULL("FDS100010","模板文件内容不能为空"),
	/**
	 * 请求入参格式不正确
	 */
	REQ_PARAM_ERROR("FDS100011","请求入参格式不正确"),
	/**
	 * 映射JSON格式错误
	 */
	MAPPING_NOT_JSON("FDS100012","映射JSON格式错误，请校验JSON格式是否正确"),
	/**
	 * 调用业务中心异常
	 */
	CALL_BUSI_CENTER_ERROR("FDS100013","调用业务中心查询接口异常"),
    /**
     * 用户未登录
     */
	USER_UN_LOGIN_ERROR("FDS100014","用户未登录!"),
    /**
     * 用户无权限
     */
	USER_NO_AUTH_ERROR("FDS100015","用户没有权限!"),
    /**
     * 获取用户权限失败
     */
	GET_USER_AUTH_ERROR("FDS100016","获取用户权限失败!"),
    /**
     * CRON表达式不可用
     */
	CRON_INVALID("FDS100017","CRON表达式不可用"),
    /**
     * 合并临时文件异常
     */
	MERGE_FILE_ERROR("FDS100018","合并临时文件异常"),

    /**
     * 上传文件失败，待上传文件不存在
     */
	UPLOAD_FILE_NOT_EXIST_ERROR("FDS100019","上传文件失败，待上传文件不存在!"),

    /**
     * 调用通知中心参数错误
     */
	NOTICE_CENTER_PARAM_ERROR("FDS100020","调用通知中心参数错误"),

    /**
     * 调用通知中心 err in sending msg :null return
     */
	NOTICE_CENTER_NULL_RETURN("FDS100021","调用通知中心 err in sending msg :null return"),

    /**
     * 调用通知中心 获取用户信息异常
     */
	NOTICE_CENTER_GET_USER_INFO_ERROR("FDS100022","调用通知中心 获取用户信息异常"),

    /**
     * functionIds和functionCode均未传入
     */
	API_COMMIT_REQUEST_PARAM_EMPTY_ERROR("FDS100023","functionIds，functionCode二者必传其一"),

    /**
     * 功能ID不存在
     */
	FUNCTION_NOT_EXIST("FDS100401","功能ID不存在"),
    
    /**
     * 功能编码不存在
     */
	FUNCTION_CODE_NOT_EXIST("FDS100402","功能编码不存在"),
    
    /**
     * 根据功能ID和编码未查功能
     */
	FUNCTION_ID_AND_CODE_NOT_EXIST("FDS100403","根据功能ID和功能编码未查询到功能"),

    /**
     * 不支持的策略
     */
	UN_SUPPORT_ERROR("FDS100101","不支持的策略"),

    /**
     * 无可用服务
     */
	NO_AVAILABLE_SERVICE("FDS100404","无可用服务"),

    /**
     * 任务下载异常
     */
	TASK_DOWNLOAD_EXCEPTION("FDS100501","任务下载异常。"),

    /**
     * 任务下载预处理异常
     */
	TASK_PRE_HANDLE_EXCEPTION("FDS100502","任务下载预处理异常。"),

    /**
     * 任务下载生成文件异常
     */
	TASK_GENERATE_FILE_EXCEPTION("FDS100503","任务下载生成文件异常。"),

    /**
     * 未知的下载任务。
     */
	TASK_UN_EXISTS_EXCEPTION("FDS100504","未知的下载任务。"),

    /**
     * 任务状态更新失败。
     */
	TASK_PROGRESS_UPDATE_EXCEPTION("FDS100505","任务状态更新失败。"),

    /**
     * 预处理响应JSON格式错误，请校验JSON格式是否正确
     */
	TASK_PRE_HANDLE_RESPONSE_EXCEPTION("FDS100506","预处理响应JSON格式错误，请校验JSON格式是否正确"),

    /**
     * 任务总记录数缺失
     */
	TASK_TOTAL_RECORDS_SHORT_EXCEPTION("FDS100507","任务总记录数缺失"),

    /**
     * 任务分片请求响应异常
     */
	TASK_PARTITION_RESPONSE_EXCEPTION("FDS100508","任务分片请求响应异常"),


    /**
     * 任务数据量大于最大值。
     */
	TASK_DATA_VOLUME_GREATER_THAN_MAXIMUM("FDS100509","任务数据量大于数据量限制最大值"),


    /**
     * 任务状态回调失败
     */
	TASK_CALLBACK_FAILED_EXCEPTION("FDS100510","任务状态回调失败"),

    /**
     * 写入图片信息到表格失败
     */
	TASK_PARSER_IMG_FAILED_EXCEPTION("FDS100511","写入图片信息到表格失败"),

	
    /**
     * 名称重名
     */
	NAME_EXISTS_EXCEPTION("FDS100601","存在重名记录。"),

    /**
     * 编码已存在
     */
	CODE_EXISTS_EXCEPTION("FDS100602","编码已存在。"),

    /**
     * 入参异常
     */
	REQUEST_PARAM_ERROR("FDS100701","入参异常");

	/**
	 * Client-facing code; the messages show codes clustered by range, for example every FDS1005xx
	 * entry concerns download tasks.
	 */
	private final String errorCode;

	/**
	 * Text returned by getErrorMsg; the validation handlers replace it with a field list and keep
	 * only the code.
	 */
	private final String errorMessage;

	/**
	 * Runs once per constant at class initialisation; both values are final and fixed from then
	 * on.
	 */
	FDSResponseInfoEnum(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Together with getErrorMsg, this is what the FDSException and TaskPreHandleException enum
	 * constructors hand to their parent.
	 */
	@Override
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String getErrorMsg() {
		return errorMessage;
	}
}
