/*
 * Manages function definitions stored through FunctionDefinePOMapper, and on reads resolves the
 * related service, template and notice-center names through their own mappers. Notice-config ids
 * live in the stored row as one comma-joined string: writes join the request's id list, and reads
 * split it back with splitToList. queryFunction and findByIdOrCode share the same assembly steps
 * once the row is found, and differ in how it is looked up and which not-found error is thrown.
 * Create and update each reject a duplicate function name, and a duplicate function code when one
 * is given, before writing.
 */
package com.quanovio.filedownload.console.service.function.impl;

import com.github.pagehelper.PageInfo;
import com.github.pagehelper.page.PageMethod;
import com.quanovio.filedownload.console.service.function.FunctionDefineService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.ServiceDefinePO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.NoticeCenterConfigPOMapper;
import com.quanovio.filedownload.core.dao.mapper.ServiceDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.TemplatePOMapper;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.function.request.FunctionDefinitionReqVO;
import com.quanovio.filedownload.core.model.function.request.FunctionQueryVO;
import com.quanovio.filedownload.core.model.function.response.FunctionDefineRspVO;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dozer.Mapper;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class FunctionDefineServiceImpl implements FunctionDefineService {

    @Autowired
    private FunctionDefinePOMapper functionDefineMapper;

    @Autowired
    private ServiceDefinePOMapper serviceDefineMapper;

    @Autowired
    private NoticeCenterConfigPOMapper noticeCenterConfigMapper;

    @Autowired
    private TemplatePOMapper templateMapper;

    /**
     * Dozer mapper that copies the stored row's matching properties onto the response VO; fields
     * it cannot match are set by hand afterwards.
     */
    @Autowired
    private Mapper mapper;


    /**
     * 查询功能
     *
     * @param functionId
     */
    @Override
    public FunctionDefineRspVO queryFunction(Long functionId) {
        FunctionDefinePO functionDefinePo = functionDefineMapper.selectByPrimaryKey(functionId);
        if (functionDefinePo == null) {
            throw new FDSException(FDSResponseInfoEnum.FUNCTION_NOT_EXIST);
        }
        FunctionDefineRspVO functionDefineRspVO = mapper.map(functionDefinePo, FunctionDefineRspVO.class);
        // The stored string is split into ids, e.g. "3,7" becomes [3, 7], and the creator id is
        // exposed as userId.
        functionDefineRspVO.setNoticeConfigIds(splitToList(functionDefinePo.getNoticeConfigIds()));
        functionDefineRspVO.setUserId(functionDefinePo.getCreateUserId());

        // 获取服务名
        if (functionDefinePo.getServiceId() != null) {
            ServiceDefinePO serviceDefinePo = serviceDefineMapper.selectByPrimaryKey(functionDefinePo.getServiceId());
            functionDefineRspVO.setServiceName(serviceDefinePo.getServiceName());
        }

        // 获取模板名
        if (functionDefinePo.getTemplateId() != null) {
            TemplatePO templatePo = templateMapper.selectByPrimaryKey(functionDefinePo.getTemplateId());
            functionDefineRspVO.setTemplateName(templatePo.getTemplateName());
        }

        // Descriptions are looked up only when at least one notice id exists, and they are joined
        // with ";", e.g. two configs give "a;b".
        if (!CollectionUtils.isEmpty(functionDefineRspVO.getNoticeConfigIds())) {
            List<String> descriptions = noticeCenterConfigMapper.queryDescriptionsByIds(functionDefineRspVO.getNoticeConfigIds());
            functionDefineRspVO.setDescriptions(StringUtils.join(descriptions, ";"));
        }
        return functionDefineRspVO;
    }

    @Override
    public FunctionDefineRspVO queryNoticeConfigIdsByFunctionId(Long functionId) {
        // 查询功能
        FunctionDefinePO functionDefinePo = functionDefineMapper.selectByPrimaryKey(functionId);
        if (functionDefinePo == null) {
            throw new FDSException(FDSResponseInfoEnum.FUNCTION_NOT_EXIST);
        }

        // Only noticeConfigIds is filled on the returned VO; no other field is set here.
        return FunctionDefineRspVO.builder().noticeConfigIds(splitToList(functionDefinePo.getNoticeConfigIds())).build();

    }

    @Override
    public Optional<FunctionDefinePO> findBy(Long functionId) {
        // Gives the raw row without the not-found exception that the other lookups throw.
        return Optional.ofNullable(functionDefineMapper.selectByPrimaryKey(functionId));
    }

    /**
     * 查询功能列表
     *
     * @param functionQueryVO
     */
    @Override
    public BaseResponse<PageQueryResponse> queryPageableFunctionList(FunctionQueryVO functionQueryVO) {
        // Prepares the query object before paging starts. PageHelper's startPage applies only to
        // the next query run on this thread, so the mapper call has to be the first query inside
        // the lambda.
        functionQueryVO.queryLikeByFunctionName();
        PageInfo<Object> pageInfo = PageMethod
            .startPage(functionQueryVO.getPageNo(), functionQueryVO.getPageSize()).doSelectPageInfo(() ->
            {
                functionDefineMapper.queryFunctionDefinePageList(functionQueryVO, functionQueryVO.confirmAuthority());
            });
        // pageInfo carries the page rows together with the total count from PageHelper, wrapped
        // into the common paged response.
        return PageQueryResponse.success(pageInfo);
    }

    /**
     * 新增功能
     *
     * @param functionDefinitionReqVO
     */
    @Override
    public boolean saveFunction(FunctionDefinitionReqVO functionDefinitionReqVO) {
        // 校验功能名是否重复
        FunctionDefinePO functionDefinePo = new FunctionDefinePO();
        functionDefinePo.setFunctionName(functionDefinitionReqVO.getFunctionName());
        // The probe object has only functionName set, so any existing row with that name counts as
        // a duplicate and aborts the insert.
        List<FunctionDefinePO> records = functionDefineMapper.findByPO(functionDefinePo);
        if (!CollectionUtils.isEmpty(records)) {
            throw new FDSException(FDSResponseInfoEnum.NAME_EXISTS_EXCEPTION);
        }
        //校验code重复
        if (StringUtils.isNotEmpty(functionDefinitionReqVO.getFunctionCode())) {
            // The probe is replaced so that the code check matches on code alone; a null or empty
            // code skips this check entirely.
            functionDefinePo = new FunctionDefinePO();
            functionDefinePo.setFunctionCode(functionDefinitionReqVO.getFunctionCode());
            records = functionDefineMapper.findByPO(functionDefinePo);
            if (!CollectionUtils.isEmpty(records)) {
                throw new FDSException(FDSResponseInfoEnum.CODE_EXISTS_EXCEPTION);
            }
        }

        // Copies the request onto whichever probe object is current, overwriting its name or code
        // with the request values. The id list is not copied onto the string field because the
        // types differ, so it is joined separately below.
        BeanUtils.copyProperties(functionDefinitionReqVO, functionDefinePo);

        if (!CollectionUtils.isEmpty(functionDefinitionReqVO.getNoticeConfigIds())) {
            // E.g. ids [3, 7] are stored as "3,7"; an empty or null list leaves the field unset.
            functionDefinePo.setNoticeConfigIds(functionDefinitionReqVO.getNoticeConfigIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        functionDefinePo.setCreateTime(new Date());
        functionDefinePo.setCreateUserId(functionDefinitionReqVO.getUserId());
        // The boolean result is always true once the insert call returns.
        functionDefineMapper.insertSelective(functionDefinePo);
        return true;
    }

    /**
     * 修改功能
     *
     * @param functionDefinitionReqVO
     */
    @Override
    public boolean updateFunction(FunctionDefinitionReqVO functionDefinitionReqVO) {
        // 校验功能名是否重复
        FunctionDefinePO functionDefinePo = new FunctionDefinePO();
        functionDefinePo.setFunctionName(functionDefinitionReqVO.getFunctionName());
        List<FunctionDefinePO> records = functionDefineMapper.findByPO(functionDefinePo);
        // A name match is allowed only when the first matching row is the function being updated,
        // so renaming to another function's name fails. Only the first row returned is compared.
        if (!CollectionUtils.isEmpty(records) && !records.get(0).getFunctionId().equals(functionDefinitionReqVO.getFunctionId())) {
            throw new FDSException(FDSResponseInfoEnum.NAME_EXISTS_EXCEPTION);
        }
        //校验code重复
        if (StringUtils.isNotEmpty(functionDefinitionReqVO.getFunctionCode())) {
            functionDefinePo = new FunctionDefinePO();
            functionDefinePo.setFunctionCode(functionDefinitionReqVO.getFunctionCode());
            records = functionDefineMapper.findByPO(functionDefinePo);
            // Same rule as the name check, applied to the code when one is supplied.
            if (!CollectionUtils.isEmpty(records) && !records.get(0).getFunctionId().equals(functionDefinitionReqVO.getFunctionId())) {
                throw new FDSException(FDSResponseInfoEnum.CODE_EXISTS_EXCEPTION);
            }
        }

        BeanUtils.copyProperties(functionDefinitionReqVO, functionDefinePo);
        if (!CollectionUtils.isEmpty(functionDefinitionReqVO.getNoticeConfigIds())) {
            functionDefinePo.setNoticeConfigIds(functionDefinitionReqVO.getNoticeConfigIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        functionDefinePo.setUpdateTime(new Date());
        functionDefinePo.setUpdateUserId(functionDefinitionReqVO.getUserId());
        // The row is addressed by the functionId copied from the request, and the update time and
        // user are set fresh on each call.
        functionDefineMapper.updateByPrimaryKeySelective(functionDefinePo);
        return true;
    }

    /**
     * 删除功能
     *
     * @param functionDefinitionReqVO
     * @return
     */
    @Override
    public boolean delFunction(FunctionDefinitionReqVO functionDefinitionReqVO) {
        // Deletes by id alone and returns true without checking whether a row was removed.
        functionDefineMapper.deleteByPrimaryKey(functionDefinitionReqVO.getFunctionId());
        return true;
    }

    private List<Long> splitToList(String noticeConfigIds) {
        // Blank or null input yields an empty list. Otherwise every comma piece must parse as a
        // long, so a piece with spaces such as " 7" throws NumberFormatException.
        if (StringUtils.isBlank(noticeConfigIds)) {
            return Collections.emptyList();
        }
        return Arrays.stream(noticeConfigIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    @Override
    public FunctionDefineRspVO findByIdOrCode(Long functionId, String functionCode) {
        FunctionDefinePO functionDefinePo = functionDefineMapper.findByIdAndCode(functionId, functionCode);
        if (functionDefinePo == null) {
            // The error names what was asked for: both id and code, only the id, or only the code.
            if ((null != functionId && StringUtils.isNotEmpty(functionCode)))
                throw new FDSException(FDSResponseInfoEnum.FUNCTION_ID_AND_CODE_NOT_EXIST);
            else if (null != functionId)
                throw new FDSException(FDSResponseInfoEnum.FUNCTION_NOT_EXIST);
            else if (StringUtils.isNotEmpty(functionCode))
                throw new FDSException(FDSResponseInfoEnum.FUNCTION_CODE_NOT_EXIST);
        }
        // From here the response is built exactly as in queryFunction: ids split, creator as
        // userId, service and template names, then joined notice descriptions.
        FunctionDefineRspVO functionDefineRspVO = mapper.map(functionDefinePo, FunctionDefineRspVO.class);
        functionDefineRspVO.setNoticeConfigIds(splitToList(functionDefinePo.getNoticeConfigIds()));
        functionDefineRspVO.setUserId(functionDefinePo.getCreateUserId());

        // 获取服务名
        if (functionDefinePo.getServiceId() != null) {
            ServiceDefinePO serviceDefinePo = serviceDefineMapper.selectByPrimaryKey(functionDefinePo.getServiceId());
            functionDefineRspVO.setServiceName(serviceDefinePo.getServiceName());
        }

        // 获取模板名
        if (functionDefinePo.getTemplateId() != null) {
            TemplatePO templatePo = templateMapper.selectByPrimaryKey(functionDefinePo.getTemplateId());
            functionDefineRspVO.setTemplateName(templatePo.getTemplateName());
        }

        if (!CollectionUtils.isEmpty(functionDefineRspVO.getNoticeConfigIds())) {
            List<String> descriptions = noticeCenterConfigMapper.queryDescriptionsByIds(functionDefineRspVO.getNoticeConfigIds());
            functionDefineRspVO.setDescriptions(StringUtils.join(descriptions, ";"));
        }
        return functionDefineRspVO;
    }
}
