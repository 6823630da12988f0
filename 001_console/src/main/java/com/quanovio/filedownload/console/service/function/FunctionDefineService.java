/*
 * Declares the operations on function definitions: create, update and delete from a request VO,
 * single lookups by id or code, a paged list, and the notice-config ids attached to a function.
 */
package com.quanovio.filedownload.console.service.function;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.model.function.request.FunctionDefinitionReqVO;
import com.quanovio.filedownload.core.model.function.request.FunctionQueryVO;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;

import java.util.Optional;

public interface FunctionDefineService {

    /**
     * 新增功能
     *
     * @param reqVo
     */
    boolean saveFunction(FunctionDefinitionReqVO reqVo);

    /**
     * 修改功能
     *
     * @param reqVo
     */
    boolean updateFunction(FunctionDefinitionReqVO reqVo);

    /**
     * 删除功能
     *
     * @param reqVo
     */
    boolean delFunction(FunctionDefinitionReqVO reqVo);

    /**
     * 查询功能
     *
     * @param functionId 功能id
     */
    FunctionDefineRspVO queryFunction(Long functionId);

    /**
     * 查询功能列表
     *
     * @return
     */
    BaseResponse<PageQueryResponse> queryPageableFunctionList(FunctionQueryVO functionQueryVO);

    /**
     * 获取通知中心id集合
     *
     * @param functionId
     * @return
     */
    FunctionDefineRspVO queryNoticeConfigIdsByFunctionId(Long functionId);

    /**
     * Gives the raw stored record, wrapped so that a missing one shows as empty rather than as
     * null.
     */
    Optional<FunctionDefinePO> findBy(Long functionId);

    /**
     * 查询功能信息
     *
     * @param functionId   功能id，和functionCode必传一个
     * @param functionCode 功能唯一标识，和functionId必传一个
     * @return
     */
    FunctionDefineRspVO findByIdOrCode(Long functionId, String functionCode);
}
