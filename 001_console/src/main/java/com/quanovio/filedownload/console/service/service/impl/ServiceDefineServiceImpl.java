/*
 * Maintains service definitions together with their HTTP configuration, kept in two tables linked
 * by serviceId. Reads load the definition, attach the mapped HTTP configuration when one exists,
 * and fill serviceTypeStr by looking up the numeric service type in the SERVICE_TYPE dictionary.
 * Add and update write the definition first and the configuration second, each pair inside one
 * transaction that rolls back on any exception. Delete checks the function definition table first
 * and removes both rows only when no function refers to the service.
 */
package com.quanovio.filedownload.console.service.service.impl;

import com.github.pagehelper.PageInfo;
import com.github.pagehelper.page.PageMethod;
import com.quanovio.filedownload.console.service.dic.DictionaryService;
import com.quanovio.filedownload.console.service.service.ServiceDefineService;
import com.quanovio.filedownload.core.atom.TranslateRspBo;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.common.PageQueryResponse;
import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.HttpServiceConfigPO;
import com.quanovio.filedownload.core.dao.entity.ServiceDefinePO;
import com.quanovio.filedownload.core.dao.mapper.FunctionDefinePOMapper;
import com.quanovio.filedownload.core.dao.mapper.HttpServiceConfigPOMapper;
import com.quanovio.filedownload.core.dao.mapper.ServiceDefinePOMapper;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.dic.bo.DictionaryReqBo;
import com.quanovio.filedownload.core.model.service.request.HttpConfig;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineQueryReqVO;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineReqVO;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dozer.Mapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServiceDefineServiceImpl implements ServiceDefineService {

    @Autowired
    private ServiceDefinePOMapper serviceDefineMapper;
    @Autowired
    private HttpServiceConfigPOMapper httpServiceConfigMapper;
    @Autowired
    private FunctionDefinePOMapper functionDefineMapper;
    @Autowired
    private Mapper mapper;
    @Autowired
    private DictionaryService dictionaryService;

    @Override
    public ServiceDefineRspVO queryServiceDetail(Long serviceId) {
        HttpServiceConfigPO httpServiceConfigPo = httpServiceConfigMapper.selectByServiceId(serviceId);
        ServiceDefinePO serviceDefinePo = serviceDefineMapper.selectByPrimaryKey(serviceId);
        // A missing definition is an error, but a missing HTTP config is not; in that case the
        // definition comes back with no config and no serviceTypeStr, because the early return
        // skips the translation.
        if (serviceDefinePo == null) {
            throw new FDSException(FDSResponseInfoEnum.NO_AVAILABLE_SERVICE);
        }
        ServiceDefineRspVO serviceDefineRspVO = mapper.map(serviceDefinePo, ServiceDefineRspVO.class);
        if (httpServiceConfigPo == null) {
            return serviceDefineRspVO;
        }
        HttpConfig httpConfig = mapper.map(httpServiceConfigPo, HttpConfig.class);
        serviceDefineRspVO.setHttpConfig(httpConfig);

        DictionaryReqBo dictionaryReqBo = new DictionaryReqBo();
        dictionaryReqBo.setPCode("SERVICE_TYPE");
        BaseResponse<TranslateRspBo> dicRetBo = dictionaryService.queryDictionaryByPCode(dictionaryReqBo);
        // If the dictionary query fails, serviceTypeStr is left unset and no error is raised.
        if (BaseResponse.SUCCESS_CODE.equals(dicRetBo.getCode())) {
            TranslateRspBo data = dicRetBo.getData();
            Map<String, String> translateMap = data.getTranslate();
            // Dictionary keys are the service type as text: a serviceType of 2 looks up key "2",
            // and a missing key leaves serviceTypeStr null.
            serviceDefineRspVO.setServiceTypeStr(translateMap.get(Integer.toString(serviceDefineRspVO.getServiceType())));
        }
        return serviceDefineRspVO;
    }

    /**
     * 根据创建人查询其关联的现存服务信息
     */
    @Override
    public List<ServiceDefineRspVO> queryServiceListByUserId(ServiceDefineQueryReqVO serviceDefineQueryReqVO) {
        // Returns the mapper's rows directly; the second argument is whatever confirmAuthority
        // yields for this request.
        return serviceDefineMapper.queryListBy(serviceDefineQueryReqVO.getUserId(), serviceDefineQueryReqVO.confirmAuthority());
    }

    @Override
    public BaseResponse<PageQueryResponse> queryServicePageableList(ServiceDefineQueryReqVO serviceQuery) {
        // queryLikeByServiceName is called before the query is built, so queryPageList sees its
        // changes to serviceQuery. startPage then applies to the mapper call inside the lambda,
        // and PageInfo carries both the page rows and the total count.
        serviceQuery.queryLikeByServiceName();
        //分页信息
        PageInfo<ServiceDefineRspVO> pageInfo = PageMethod.startPage(serviceQuery.getPageNo(), serviceQuery.getPageSize())
                .doSelectPageInfo(() -> serviceDefineMapper.queryPageList(serviceQuery, serviceQuery.confirmAuthority()));
        // 翻译
        DictionaryReqBo dictionaryReqBo = new DictionaryReqBo();
        dictionaryReqBo.setPCode("SERVICE_TYPE");
        BaseResponse<TranslateRspBo> dicRetBo = dictionaryService.queryDictionaryByPCode(dictionaryReqBo);
        if (BaseResponse.SUCCESS_CODE.equals(dicRetBo.getCode())) {
            TranslateRspBo data = dicRetBo.getData();
            Map<String, String> translateMap = data.getTranslate();
            // Translation runs after paging, only over the current page's rows.
            pageInfo.getList().forEach(item ->
                    item.setServiceTypeStr(translateMap.get(Integer.toString(item.getServiceType())))
            );
        }
        return PageQueryResponse.success(pageInfo);
    }

    /**
     * 根据服务id列表查询服务信息及其http配置
     */
    @Override
    public List<ServiceDefineRspVO> queryServiceListWithHttpConfig(List<Long> serviceIds, String businessCenterId) {
        // Configs are fetched in one query and indexed by serviceId, so each service is matched
        // without a further query; Collectors.toMap throws IllegalStateException if two configs
        // share a serviceId.
        List<HttpServiceConfigPO> httpServiceConfigPoS = httpServiceConfigMapper.selectByServiceIds(serviceIds);
        //需要用HashMap，ServiceId是唯一主键
        Map<Long, HttpServiceConfigPO> serviceConfigPoMap = httpServiceConfigPoS.stream().collect(Collectors.toMap(HttpServiceConfigPO::getServiceId, p -> p));
        // businessCenterId narrows the definitions, so ids that do not match it drop out of the
        // result even when they have a config.
        List<ServiceDefinePO> serviceDefinePoS = serviceDefineMapper.selectByServiceIds(serviceIds, businessCenterId);
        //手动map
        List<ServiceDefineRspVO> serviceDefineRspVOs = serviceDefinePoS.stream()
                .map(service -> ServiceDefineRspVO.builder().businessCenterId(service.getBusinessCenterId())
                        .serviceDesc(service.getServiceDesc()).serviceId(service.getServiceId())
                        .serviceName(service.getServiceName()).serviceType(service.getServiceType()).build()).collect(Collectors.toList());
        // peek sets the config on each built response, and services with no config keep httpConfig
        // null; output order follows selectByServiceIds.
        return serviceDefineRspVOs.stream().peek(service -> {
            HttpServiceConfigPO httpServiceConfigPo = serviceConfigPoMap.get(service.getServiceId());
            if (httpServiceConfigPo == null) {
                return;
            }
            HttpConfig httpConfig = mapper.map(httpServiceConfigPo, HttpConfig.class);
            service.setHttpConfig(httpConfig);
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean addServiceDefine(ServiceDefineReqVO serviceDefineReqVO) {
        // Validation runs before any write, so a bad HTTP config rejects the request with nothing
        // inserted.
        serviceDefineReqVO.checkHttpConfigParam();
        LocalDateTime createTime = LocalDateTime.now();
        ServiceDefinePO serviceDefinePo = mapper.map(serviceDefineReqVO, ServiceDefinePO.class);
        serviceDefinePo.setCreateTime(createTime);
        serviceDefinePo.setCreateUserId(serviceDefineReqVO.getUserId());
        // 判断是否存在相同名称的服务定义
        List<ServiceDefinePO> records = serviceDefineMapper.findByPO(serviceDefinePo);
        // The whole mapped PO serves as the filter, and any match rejects the add with
        // NAME_EXISTS_EXCEPTION before anything is inserted.
        if (records != null && records.size() > 0) {
            throw new FDSException(FDSResponseInfoEnum.NAME_EXISTS_EXCEPTION);
        }
        serviceDefineMapper.insertSelective(serviceDefinePo);
        //插入httpConfig
        HttpServiceConfigPO httpServiceConfigPo = mapper.map(serviceDefineReqVO.getHttpConfig(), HttpServiceConfigPO.class);
        // serviceId is read back from the PO after the insert, so the configuration row is linked
        // to whatever id the insert left on that PO.
        httpServiceConfigPo.setServiceId(serviceDefinePo.getServiceId());
        httpServiceConfigPo.setCreateTime(createTime);
        // If this insert fails, the transaction also rolls back the definition inserted above.
        httpServiceConfigMapper.insertSelective(httpServiceConfigPo);
        return true;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateServiceDefine(ServiceDefineReqVO serviceDefineReqVO) {
        serviceDefineReqVO.checkHttpConfigParam();
        //根据serviceId先更新serviceDefine
        ServiceDefinePO serviceDefinePo = mapper.map(serviceDefineReqVO, ServiceDefinePO.class);
        serviceDefinePo.setUpdateTime(LocalDateTime.now());
        serviceDefinePo.setUpdateUserId(serviceDefineReqVO.getUserId());
        // A selective update by primary key: only the request's non-null fields overwrite stored
        // values.
        serviceDefineMapper.updateByPrimaryKeySelective(serviceDefinePo);
        //更新httpConfig
        HttpServiceConfigPO httpServiceConfigPo = mapper.map(serviceDefineReqVO.getHttpConfig(), HttpServiceConfigPO.class);
        httpServiceConfigPo.setServiceId(serviceDefinePo.getServiceId());
        httpServiceConfigPo.setUpdateTime(LocalDateTime.now());
        httpServiceConfigMapper.updateByPrimaryKeySelective(httpServiceConfigPo);
        return true;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public BaseResponse delServiceDefine(Long serviceId) {
        FunctionDefinePO functionDefinePo = new FunctionDefinePO();
        // Deletion goes ahead only when findByPO returns no function definition with this
        // serviceId. The config row is then removed before the definition, both in one
        // transaction, so a failure in either leaves both in place.
        functionDefinePo.setServiceId(serviceId);
        //判断function_define服务关联表有没有这个服务
        if (functionDefineMapper.findByPO(functionDefinePo).isEmpty() && functionDefineMapper.findByPO(functionDefinePo).size() < 1) {
            //删除HttpService
            httpServiceConfigMapper.deleteByServiceId(serviceId);
            //删除service
            serviceDefineMapper.deleteByPrimaryKey(serviceId);
            return BaseResponse.success();
        } else {
            // The in-use case is returned as a fail response rather than thrown, so the
            // transaction completes normally with nothing changed.
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.setCode(BaseResponse.FAIL_CODE);
            baseResponse.setMessage("有功能在使用该服务，无法删除！");
            return baseResponse;
        }
    }

}
