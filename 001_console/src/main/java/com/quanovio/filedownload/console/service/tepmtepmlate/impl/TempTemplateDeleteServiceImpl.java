/*
 * Removes one temporary template row by id, rejecting a null id and turning a zero delete count
 * into a failure.
 */
package com.quanovio.filedownload.console.service.tepmtepmlate.impl;

import com.quanovio.filedownload.console.service.tepmtepmlate.TempTemplateDeleteService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.dao.entity.TempTemplatePO;
import com.quanovio.filedownload.core.dao.mapper.TempTemplateMapper;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.temptemplate.bo.TempTemplateDeleteReqBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除临时模板（物理删除）
 */
@Service
public class TempTemplateDeleteServiceImpl implements TempTemplateDeleteService {

    @Autowired
    private TempTemplateMapper tempTemplateMapper;

    @Override
    public BaseResponse delete(TempTemplateDeleteReqBO reqBO) {
        // 没有id时 deleteBy 的条件为空，会删掉整张表
        if (reqBO.getTemplateId() == null) {
            return BaseResponse.fail(FDSResponseInfoEnum.REQUEST_PARAM_ERROR.getErrorCode(), "临时模板ID不能为空");
        }
        // Only the id is set, so the condition matches that single row.
        TempTemplatePO where = new TempTemplatePO();
        where.setId(reqBO.getTemplateId());
        // deleteBy returns the number of affected rows. Zero means no row had that id, so the
        // template-not-exist code is returned instead of success.
        if (tempTemplateMapper.deleteBy(where) == 0) {
            return BaseResponse.fail(FDSResponseInfoEnum.TEMPLATE_NOT_EXIST.getErrorCode(), "临时模板不存在");
        }
        return BaseResponse.success();
    }
}
