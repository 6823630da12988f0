/*
 * Accepts a task definition on POST /fileDownloadPlatform/api/task/custom/fscInvoiceForOrderExport
 * for the order invoice Excel export. It logs the body as JSON with fastjson, forces the trigger
 * mode to API and hands the request to the injected invoice export service. Whatever that
 * service's commitTask returns goes back to the caller unchanged; @WebLog only attaches a
 * description for the logging aspect.
 */
package com.quanovio.filedownload.console.controller.custom;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.custom.FdpFscInvoiceForOrderExportService;
import com.quanovio.filedownload.core.aspect.WebLog;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个性化任务控制层
 */
@RestController
@RequestMapping(value = "/fileDownloadPlatform/api/task/custom")
public class FdpCustomController {

    private static final Logger log = LogManager.getLogger(FdpCustomController.class);

    private final FdpFscInvoiceForOrderExportService fdpFscInvoiceForOrderExportService;

    public FdpCustomController(FdpFscInvoiceForOrderExportService fdpFscInvoiceForOrderExportService){
        this.fdpFscInvoiceForOrderExportService = fdpFscInvoiceForOrderExportService;
    }

    @PostMapping(value = "/fscInvoiceForOrderExport")
    @WebLog(description = "订单发票Excel导出")
    public BaseResponse fscInvoiceForOrderExport(@RequestBody TaskDefinitionReqVO reqBo){

        // The body is logged before the trigger mode is overwritten, so the log shows the trigger
        // mode the caller actually sent.
        log.info("订单发票Excel导出，入参：{}", JSON.toJSONString(reqBo));
        // The caller's trigger mode is always replaced, so this endpoint cannot submit a task
        // under any other trigger mode.
        reqBo.setTriggerMode(TriggerModeEnum.API);

        return fdpFscInvoiceForOrderExportService.commitTask(reqBo);
    }
}
