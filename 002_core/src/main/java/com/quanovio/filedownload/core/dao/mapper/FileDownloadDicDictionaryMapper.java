/*
 * MyBatis mapper for dictionary records, registered as a Spring repository bean. Each method takes
 * a dictionary PO whose fields give the values to insert or the condition to match.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.FileDownloadDicDictionaryPO;
import com.quanovio.plugin.db.Page;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface FileDownloadDicDictionaryMapper {
    /**
     * Returns the number of rows inserted.
     */
    int insert(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO);

    void insertBatch(List<FileDownloadDicDictionaryPO> listPO);

    /**
     * Returns the number of rows deleted, so zero means nothing matched the condition.
     */
    int deleteByCondition(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO);

    int updateByCondition(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO);

    /**
     * Returns a single record for the condition.
     */
    FileDownloadDicDictionaryPO getModelByCondition(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO);

    List<FileDownloadDicDictionaryPO> getListByCondition(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO);

    /**
     * The Page argument selects which slice of the matching records comes back.
     */
    List<FileDownloadDicDictionaryPO> getListPageByCondition(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO, Page page);

    int getCheckBy(FileDownloadDicDictionaryPO fileDownloadDicDictionaryPO);
}
