/*
 * Updates one temporary template. It rejects a missing id and checks that the row exists. It then
 * builds an update object holding only a non-blank file name, the re-sorted mapping when headers
 * were sent, and a fresh update time.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateEditService;
import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.TempTemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TempTemplateMapper;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateEditReqBO;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 修改临时模板：文件名、表头为空时保持原值
 */
@Service
public class TempTemplateEditServiceImpl implements TempTemplateEditService {

    @Autowired
    private TempTemplateMapper tempTemplateMapper;

    @Override
    public BaseResponse editTempTemplate(TempTemplateEditReqBO reqBO) {
        if (reqBO.getTemplateId() == null) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "临时模板ID不能为空");
        }
        // Existence is checked with a separate read so that a missing id gets the
        // template-not-exist code; the result of updateBy itself is not checked.
        TempTemplatePO where = new TempTemplatePO();
        where.setId(reqBO.getTemplateId());
        if (tempTemplateMapper.getModelBy(where) == null) {
            return BaseResponse.fail(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "临时模板不存在");
        }

        TempTemplatePO set = new TempTemplatePO();
        if (StringUtils.isNotBlank(reqBO.getFileName())) {
            set.setFileName(reqBO.getFileName());
        }
        // Non-empty headers go through the same toMappingJson as add, so a header without
        // headOrder throws FDSException and nothing is updated.
        if (!CollectionUtils.isEmpty(reqBO.getMappingList())) {
            set.setMapping(TempTemplateService.toMappingJson(reqBO.getMappingList()));
        }
        // The update time is always set, so a request with neither a file name nor headers still
        // touches the row.
        set.setUpdateTime(new Date());
        tempTemplateMapper.updateBy(set, where);
        return BaseResponse.success();
    }
}
