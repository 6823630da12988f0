/*
 * Declares data access for function definition records: create, read, update and delete by primary
 * key, a list query that returns response views instead of entities, and lookups by example
 * object, by id together with code, and by id or code lists. The interface keeps no state.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.model.function.request.FunctionQueryVO;
import com.quanovio.filedownload.core.model.function.response.FunctionListRspVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface FunctionDefinePOMapper {
    int deleteByPrimaryKey(Long functionId);

    int insert(FunctionDefinePO record);

    int insertSelective(FunctionDefinePO record);

    FunctionDefinePO selectByPrimaryKey(Long functionId);

    int updateByPrimaryKeySelective(FunctionDefinePO record);

    int updateByPrimaryKey(FunctionDefinePO record);

    /**
     * The query object is bound under the name reqBO and the int under flag; the mapped statement
     * has to use those names.
     */
    List<FunctionListRspVO> queryFunctionDefinePageList(@Param("reqBO") FunctionQueryVO reqBO, @Param("flag") int flag);

    /**
     * Takes one entity as the example and returns every matching row as a list.
     */
    List<FunctionDefinePO> findByPO(FunctionDefinePO poFunctionDefine);

    /**
     * 查询时同时匹配id和code
     */
    FunctionDefinePO findByIdAndCode(@Param("functionId") Long functionId, @Param("functionCode") String functionCode);

    /**
     * 按id列表或code列表批量查询功能（另一个列表传null）
     */
    List<FunctionDefinePO> findByIdOrCodeBatch(@Param("functionIds") List<Long> functionIds, @Param("functionCodes") List<String> functionCodes);
}
