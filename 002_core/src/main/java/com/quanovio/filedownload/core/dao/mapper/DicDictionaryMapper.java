package com.quanovio.filedownload.core.dao.mapper;

import com.github.pagehelper.Page;
import com.quanovio.filedownload.core.dao.entity.DicDictionaryPO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * 公共字典项Mapper
 */
@Mapper
@Repository
public interface DicDictionaryMapper {
    // ######################################### 新增
    /** 新增 */
    int insert(DicDictionaryPO record);
    /** 批量新增 */
    void insertBatch(List<DicDictionaryPO> records);

    // ######################################### 删除
    /** 按条件删除 */
    int deleteByCondition(DicDictionaryPO record);

    // ######################################### 修改
    /** 按条件修改 */
    int updateByCondition(DicDictionaryPO record);

    // ######################################### 查询
    // ## 查询对象
    /** 按条件查询单个实体对象 */
    DicDictionaryPO getModelByCondition(DicDictionaryPO record);

    // ## 查询列表
    /** 按条件查询列表 */
    List<DicDictionaryPO> getListByCondition(DicDictionaryPO record);

    /** 按条件查询列表【分页】 */
    List<DicDictionaryPO> getListPageByCondition(DicDictionaryPO record, Page page);

    // ## 查询校验
    /** 条件是否合法校验 */
    int getCheckBy(DicDictionaryPO record);

}
