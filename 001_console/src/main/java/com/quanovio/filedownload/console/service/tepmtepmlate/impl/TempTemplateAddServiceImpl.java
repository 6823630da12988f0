package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateAddService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.TempTemplatePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.TempTemplateMapper;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.temptemplate.bo.MappingDataBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateAddReqBO;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateAddRspBO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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
    private FunctionDefinePOMapper functionDefineMapper;

    @Autowired
    private TempTemplateMapper tempTemplateMapper;

    @Override
    public BaseResponse addTempTemplate(TempTemplateAddReqBO reqBO) {
        Long functionId = reqBO.getFunctionId();
        String functionCode = reqBO.getFunctionCode();
        // 入参校验
        if (functionId == null && StringUtils.isEmpty(functionCode)) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "functionId，functionCode二者必传其一");
        }
        if (StringUtils.isBlank(reqBO.getUserId())) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "用户ID不能为空");
        }
        if (StringUtils.isBlank(reqBO.getFileName())) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "文件名不能为空");
        }
        if (CollectionUtils.isEmpty(reqBO.getMappingList())) {
            return BaseResponse.fail(FDSResponseInfoEnum.MAPPING_IS_NULL);
        }
        // 任务提交时会按 headOrder 排序、加序号列，缺序号的表头无法使用
        for (MappingDataBO mappingDataBO : reqBO.getMappingList()) {
            if (mappingDataBO == null || mappingDataBO.getHeadOrder() == null) {
                return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "表头序号不能为空");
            }
        }

        // 查询功能
        FunctionDefinePO functionDefinePo = functionDefineMapper.findByIdAndCode(functionId, StringUtils.trimToNull(functionCode));
        if (functionDefinePo == null) {
            if (functionId != null && StringUtils.isNotEmpty(functionCode)) {
                return BaseResponse.fail(FDSResponseInfoEnum.FUNCTION_ID_AND_CODE_NOT_EXIST);
            }
            return BaseResponse.fail(functionId != null ? FDSResponseInfoEnum.FUNCTION_NOT_EXIST : FDSResponseInfoEnum.FUNCTION_CODE_NOT_EXIST);
        }

        List<MappingDataBO> mappingList = new ArrayList<>(reqBO.getMappingList());
        mappingList.sort(Comparator.comparing(MappingDataBO::getHeadOrder));

        Date now = new Date();
        TempTemplatePO tempTemplatePo = new TempTemplatePO();
        tempTemplatePo.setUserId(reqBO.getUserId());
        tempTemplatePo.setFunctionId(functionDefinePo.getFunctionId());
        tempTemplatePo.setFunctionCode(functionDefinePo.getFunctionCode());
        tempTemplatePo.setMenuCode(reqBO.getMenuCode());
        tempTemplatePo.setTabCode(reqBO.getTabCode());
        tempTemplatePo.setFileName(reqBO.getFileName());
        tempTemplatePo.setMapping(JSON.toJSONString(mappingList));
        tempTemplatePo.setCreateTime(now);
        tempTemplatePo.setUpdateTime(now);
        tempTemplateMapper.insert(tempTemplatePo);
        log.info("新增临时模板, id:{}, userId:{}, functionId:{}", tempTemplatePo.getId(), tempTemplatePo.getUserId(), tempTemplatePo.getFunctionId());

        TempTemplateAddRspBO rspBO = new TempTemplateAddRspBO();
        rspBO.setTempTemplateId(tempTemplatePo.getId());
        return BaseResponse.success(rspBO);
    }
}
