/*
 * Defines queries and maintenance for service definitions and the HTTP configuration attached to
 * each: a detail lookup, per-user and paged listings, bulk lookup by id, and add, update and
 * delete.
 */
package com.quanovio.filedownload.console.service.service;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineQueryReqVO;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineReqVO;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;

import java.util.List;

public interface ServiceDefineService {
    ServiceDefineRspVO queryServiceDetail(Long serviceId);

    List<ServiceDefineRspVO> queryServiceListByUserId(ServiceDefineQueryReqVO serviceDefineQueryReqVO);

    BaseResponse<PageQueryResponse> queryServicePageableList(ServiceDefineQueryReqVO serviceQuery);

    List<ServiceDefineRspVO> queryServiceListWithHttpConfig(List<Long> serviceIds, String businessCenterId);

    boolean addServiceDefine(ServiceDefineReqVO serviceDefineReqVO);

    boolean updateServiceDefine(ServiceDefineReqVO serviceDefineReqVO);

    /**
     * Returns a response instead of throwing, so a refusal to delete a service still in use
     * arrives as a fail code with a message.
     */
    BaseResponse delServiceDefine(Long serviceId);
}
