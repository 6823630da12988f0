/*
 * Holds a list of download record data objects as one request.
 */
package com.quanovio.filedownload.core.model.task.request;

import java.util.List;

import lombok.Data;

@Data
public class TaskDownloadRecordListReqBO {
	private List<TaskDownloadRecordDataBO> updateTaskBOS;
}
