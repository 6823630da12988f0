/*
 * Declares the header lookup by function and the function and template lookups that the temporary
 * template services share. It also carries a static helper that turns the headers a user picked
 * into the stored mapping JSON. Add and edit both call that helper before writing, so every
 * mapping they store is sorted by headOrder.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.temptemplate.bo.MappingDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateQryFieldRspBO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 临时模板：按功能查询可选表头；功能、模板的查询与表头映射JSON的生成供各临时模板服务共用
 */
public interface TempTemplateService {

    /**
     * 根据功能（functionId 或 functionCode）获取其模板的表头
     *
     * @param reqBO 功能id/编码
     * @return 表头列表；功能或模板不存在时返回失败码
     */
    BaseResponse<TempTemplateQryFieldRspBO> getAttrsByFunc(TempTemplateQryFieldReqBO reqBO);

    /**
     * 查询功能；二者都未传或功能不存在时抛出 FDSException（由 ControllerExceptionHandler 转为失败码）
     */
    FunctionDefineRspVO findFunction(Long functionId, String functionCode);

    /**
     * 查询功能所用的模板；功能或模板不存在时抛出 FDSException
     */
    TemplatePO findTemplate(Long functionId, String functionCode);

    /**
     * 选中的表头按 headOrder 排序后转为映射JSON（MappingDataBO 数组）。
     * 任务提交时会按 headOrder 排序、加序号列，缺序号的表头无法使用，抛出 FDSException
     */
    static String toMappingJson(List<MappingDataBO> mappingList) {
        // Every element is checked before sorting, so a null element or a null headOrder ends in
        // the parameter error rather than a NullPointerException inside the comparator.
        for (MappingDataBO mappingDataBO : mappingList) {
            if (mappingDataBO == null || mappingDataBO.getHeadOrder() == null) {
                throw new FDSException(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "表头序号不能为空");
            }
        }
        // Sorting a copy leaves the caller's list in its original order.
        List<MappingDataBO> sorted = new ArrayList<>(mappingList);
        // List.sort is stable, so equal orders keep their input order: headOrders 2, 1, 2 give 1,
        // 2, 2, with the two 2s in the order they came.
        sorted.sort(Comparator.comparing(MappingDataBO::getHeadOrder));
        return JSON.toJSONString(sorted);
    }
}
