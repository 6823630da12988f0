/*
 * Data access for service definitions: create, read, update and delete by primary key, example
 * lookups, and two list queries that return response views rather than entities.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.ServiceDefinePO;
import com.quanovio.filedownload.core.model.service.request.ServiceDefineQueryReqVO;
import com.quanovio.filedownload.core.model.service.response.ServiceDefineRspVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ServiceDefinePOMapper {
    int deleteByPrimaryKey(Long serviceId);

    int insert(ServiceDefinePO record);

    int insertSelective(ServiceDefinePO record);

    ServiceDefinePO selectByPrimaryKey(Long serviceId);

    /**
     * Takes the id list together with a business center id, bound as serviceIds and
     * businessCenterId, so both can be used in one statement.
     */
    List<ServiceDefinePO> selectByServiceIds(@Param("serviceIds") List<Long> serviceIds, @Param("businessCenterId") String businessCenterId);

    int updateByPrimaryKeySelective(ServiceDefinePO record);

    int updateByPrimaryKey(ServiceDefinePO record);

    /**
     * Both list queries pass an int bound as flag alongside their filter, the request object here
     * and the user id in queryListBy.
     */
    List<ServiceDefineRspVO> queryPageList(@Param("reqBO") ServiceDefineQueryReqVO reqBO, @Param("flag") int flag);

    List<ServiceDefineRspVO> queryListBy(@Param("userId") String userId, @Param("flag") int flag);

    List<ServiceDefinePO> findByPO(ServiceDefinePO poServiceDefine);
}
