/*
 * Persists notice center configuration rows by primary key and by example object, where selectBy
 * returns one match and findBy returns a list.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.NoticeCenterConfigPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NoticeCenterConfigPOMapper {
    int deleteByPrimaryKey(Long noticeId);

    int insert(NoticeCenterConfigPO record);

    int insertSelective(NoticeCenterConfigPO record);

    NoticeCenterConfigPO selectByPrimaryKey(Long noticeId);

    NoticeCenterConfigPO selectBy(NoticeCenterConfigPO poNoticeCenterConfig);

    int updateByPrimaryKeySelective(NoticeCenterConfigPO record);

    int updateByPrimaryKey(NoticeCenterConfigPO poNoticeCenterConfig);

    List<NoticeCenterConfigPO> findBy(NoticeCenterConfigPO poNoticeCenterConfig);

    /**
     * The id list is bound under the name list, and only description strings come back, not whole
     * rows.
     */
    List<String> queryDescriptionsByIds(@Param("list") List<Long> noticeIds);
}
