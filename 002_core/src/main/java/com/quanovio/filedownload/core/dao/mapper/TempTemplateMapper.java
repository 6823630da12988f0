/*
 * Data access for temporary template rows. One PO instance serves as the condition for deletes,
 * checks, single lookups and lists, while updateBy takes two instances bound as set and where, one
 * holding the new values and one the condition.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.TempTemplatePO;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 临时模板表Mapper
 */
@Mapper
@Repository
public interface TempTemplateMapper {

    /** 新增 */
    int insert(TempTemplatePO tempTemplatePO);

    /** 按条件删除 */
    int deleteBy(TempTemplatePO whereTempTemplate);

    /**
     * @Description: 根据主键更新
     */
    @Deprecated
    int updateById(TempTemplatePO updateTempTemplate);

    /**
     * 按条件更新
     * @param setTempTemplate 要被更新的值
     * @param whereTempTemplate 修改的条件
     */
    int updateBy(@Param("set") TempTemplatePO setTempTemplate, @Param("where") TempTemplatePO whereTempTemplate);

    /**
     * 条件是否合法校验
     */
    int  getCheckBy(TempTemplatePO whereTempTemplate);

    /**
    * @Description: 按条件查询单个对象
    */
    TempTemplatePO getModelBy(TempTemplatePO whereTempTemplate);

    /**
    * @Description: 按条件查询列表
    */
    List<TempTemplatePO> getList(TempTemplatePO whereTempTemplate);

    /**
     * Inserts the whole list in one call; it returns nothing, so no row count is reported.
     */
    void insertBatch(List<TempTemplatePO> insertTempTemplateList);

    /**
     * Reads a single date value through the mapper.
     */
    Date getBaseDate();
}
