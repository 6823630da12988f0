/*
 * Declares the single operation that accepts an invoice-for-order export task definition and
 * returns a response.
 */
package com.quanovio.filedownload.console.service.custom;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;

public interface FdpFscInvoiceForOrderExportService  {
    BaseResponse commitTask(TaskDefinitionReqVO taskDefinitionReqVO);
}
