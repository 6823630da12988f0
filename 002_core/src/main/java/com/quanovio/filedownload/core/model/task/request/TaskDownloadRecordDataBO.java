package com.quanovio.filedownload.core.model.task.request;

import lombok.Data;

/**
 * 任务状态回调中的单条任务记录，id 和状态都以字符串发送
 */
@Data
public class TaskDownloadRecordDataBO {
	/**
	 * 任务ID
	 */
	private String taskId;
	/**
	 * 任务状态，见 TaskStatusEnum
	 */
	private String taskStatus;
}
