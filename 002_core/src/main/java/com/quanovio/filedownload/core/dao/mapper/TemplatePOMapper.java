/*
 * Data access for file templates: create, read, update and delete by primary key, permission-aware
 * lookups, filtered lists, a dropdown list query, a count by name and business center, and an
 * update variant that also writes large object columns. The permission flag passed to these
 * queries uses the codes 0, 1 and 2 of AuthIdentityEnum.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.model.template.request.TemplateQueryReqVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TemplatePOMapper {
    int deleteByPrimaryKey(Long fileTemplateId);

    int insert(TemplatePO record);

    int insertSelective(TemplatePO record);

    /**
     * The key is bound as templateId, not fileTemplateId, so the mapped statement must use that
     * name.
     */
    TemplatePO selectByPrimaryKey(@Param("templateId") Long fileTemplateId);

    /**
     * 按用户权限查询模板
     * @param fileTemplateId 模板id
     * @param authFlag  0.超管  1.普通用户  2.无权限用户
     * @param userId 当前用户id
     */
    TemplatePO selectByPrimaryKeyWithAuth(@Param("templateId") Long fileTemplateId, @Param("isNormalManager") Integer authFlag, @Param("userId") String userId);
    /**
     * Uses the fields of the query request object directly as filter conditions.
     */
    List<TemplatePO> findBy(TemplateQueryReqVO templateQueryReqVo);

    List<TemplatePO> findByPO(TemplatePO templatePO);

    /**
     * 查询下拉菜单的模板列表
     */
    List<TemplatePO> queryFileTemplateSelectList(@Param("createUserId") String userId, @Param("isNormalManager") Integer isNormalManager);

    /**
     * Returns a count rather than a row, so a caller can read any value above zero as an existing
     * match.
     */
    int findByFileTemplateNameAndBusinessCenterId(@Param("fileTemplateName") String fileTemplateName, @Param("businessCenterId") String businessCenterId);

    int updateByPrimaryKeySelective(TemplatePO record);

    /**
     * 更新包含BLOB字段
     */
    int updateByPrimaryKeyWithBLOBs(TemplatePO record);

    int updateByPrimaryKey(TemplatePO record);
}
