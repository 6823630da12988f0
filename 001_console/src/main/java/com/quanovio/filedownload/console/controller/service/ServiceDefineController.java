/*
 * Serves service-definition endpoints for detail, a per-user select list, a paged list, add,
 * update and delete, each delegating to ServiceDefineService. Detail and add carry WebLog
 * descriptions for the logging aspect. Add is validated with the Add group, delete with the
 * ServiceId group, and update with both, so an update needs the add-time fields plus the id.
 * Delete and the paged list return the service's own response. Detail and the select list wrap
 * their results in a success response, while add and update return an empty success.
 */
package com.quanovio.filedownload.console.controller.service;

import com.quanovio.filedownload.console.service.service.ServiceDefineService;
import com.quanovio.filedownload.core.aspect.WebLog;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineQueryReqVO;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineReqVO;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fileDownloadPlatform/serviceDefine")
public class ServiceDefineController {

    private static final Logger log = LogManager.getLogger(ServiceDefineController.class);

    @Autowired
    private ServiceDefineService serviceDefineService;

    //查询某个服务id详情
    @RequestMapping("/detail")
    @WebLog(description ="服务详情页")
    BaseResponse<ServiceDefineRspVO> detail(@RequestBody ServiceDefineQueryReqVO serviceQuery) {
        // The detail body has no validation group, so the id is checked here. A missing serviceId
        // throws NullPointerException with this message before the service is called.
        Objects.requireNonNull(serviceQuery.getServiceId(), "服务id[serviceId]不能为空");
        return BaseResponse.success(serviceDefineService.queryServiceDetail(serviceQuery.getServiceId()));
    }

    //查询用户的服务列表
    @RequestMapping("/select/list")
    BaseResponse selectList(@RequestBody ServiceDefineQueryReqVO serviceQuery) {
        return BaseResponse.success(serviceDefineService.queryServiceListByUserId(serviceQuery));
    }

    //分页查询服务
    @RequestMapping(value = "/list",method = RequestMethod.POST)
    BaseResponse<PageQueryResponse> pageableList(@RequestBody ServiceDefineQueryReqVO serviceQuery) {
        // The other mappings here name no method and so accept any HTTP verb; this one accepts
        // only POST.
        return serviceDefineService.queryServicePageableList(serviceQuery);
    }

    @RequestMapping("/add")
    @WebLog(description ="新增服务")
    BaseResponse add(@RequestBody @Validated(ServiceDefineReqVO.Add.class) ServiceDefineReqVO serviceDefine) {
        serviceDefineService.addServiceDefine(serviceDefine);
        return BaseResponse.success();
    }

    @RequestMapping("/update")
    BaseResponse update(@RequestBody @Validated({ServiceDefineReqVO.Add.class, ServiceDefineReqVO.ServiceId.class}) ServiceDefineReqVO serviceDefine) {
        serviceDefineService.updateServiceDefine(serviceDefine);
        return BaseResponse.success();
    }

    @RequestMapping("/delete")
    BaseResponse delete(@RequestBody @Validated(ServiceDefineReqVO.ServiceId.class)ServiceDefineReqVO serviceDefine) {
        // The service builds the response itself, unlike add and update, which answer success once
        // their call returns.
        return serviceDefineService.delServiceDefine(serviceDefine.getServiceId());
    }


}
