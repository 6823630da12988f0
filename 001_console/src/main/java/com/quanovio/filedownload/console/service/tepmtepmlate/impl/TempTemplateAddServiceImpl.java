/*
 * Saves a new temporary template. It checks the file name and the picked headers, converts the
 * headers to sorted mapping JSON, resolves the function, inserts one row and returns the new id.
 * Every check and lookup runs before the insert, so a rejected request writes nothing.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateAddService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.TempTemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TempTemplateMapper;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateAddReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateAddRspBO;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 新增临时模板：保存用户为功能选中的表头（按 headOrder 排序后的 MappingDataBO 数组JSON）和文件名
 */
@Service
public class TempTemplateAddServiceImpl implements TempTemplateAddService {

    private static final Logger log = LoggerFactory.getLogger(TempTemplateAddServiceImpl.class);

    @Autowired
    private TempTemplateService tempTemplateService;

    @Autowired
    private TempTemplateMapper tempTemplateMapper;

    @Override
    public BaseResponse addTempTemplate(TempTemplateAddReqBO reqBO) {
        // 入参校验
        if (StringUtils.isBlank(reqBO.getFileName())) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "文件名不能为空");
        }
        if (CollectionUtils.isEmpty(reqBO.getMappingList())) {
            return BaseResponse.fail(FDSResponseInfoEnum.MAPPING_IS_NULL);
        }
        // Throws FDSException when any header lacks headOrder, and this happens before the
        // function is looked up.
        String mapping = TempTemplateService.toMappingJson(reqBO.getMappingList());
        // 查询功能
        FunctionDefineRspVO functionDefine = tempTemplateService.findFunction(reqBO.getFunctionId(), reqBO.getFunctionCode());

        Date now = new Date();
        TempTemplatePO tempTemplatePo = new TempTemplatePO();
        tempTemplatePo.setUserId(reqBO.getUserId());
        // Function id and code come from the resolved function, not from the request, so a request
        // that names only the code still stores the id that the list query filters on.
        tempTemplatePo.setFunctionId(functionDefine.getFunctionId());
        tempTemplatePo.setFunctionCode(functionDefine.getFunctionCode());
        tempTemplatePo.setMenuCode(reqBO.getMenuCode());
        tempTemplatePo.setTabCode(reqBO.getTabCode());
        tempTemplatePo.setFileName(reqBO.getFileName());
        tempTemplatePo.setMapping(mapping);
        // Both timestamps share one Date, so a new row's create and update times are equal.
        tempTemplatePo.setCreateTime(now);
        tempTemplatePo.setUpdateTime(now);
        tempTemplateMapper.insert(tempTemplatePo);
        // The id logged here and returned below depends on the mapper writing the generated key
        // back into the PO; if it does not, both are null.
        log.info("新增临时模板, id:{}, userId:{}, functionId:{}", tempTemplatePo.getId(), tempTemplatePo.getUserId(), tempTemplatePo.getFunctionId());

        TempTemplateAddRspBO rspBO = new TempTemplateAddRspBO();
        rspBO.setTempTemplateId(tempTemplatePo.getId());
        return BaseResponse.success(rspBO);
    }
}
