/*
 * Persists HTTP service address configuration rows, reachable both by their own id and by the
 * service id they belong to. selectByServiceIds binds its list as serviceIds so several services
 * resolve in one call.
 */
package com.quanovio.filedownload.core.dao.mapper;

import com.quanovio.filedownload.core.dao.entity.HttpServiceConfigPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * @Description: 服务地址定义
 */
public interface HttpServiceConfigPOMapper {
    int deleteByPrimaryKey(Long id);

    int insert(HttpServiceConfigPO record);

    int insertSelective(HttpServiceConfigPO record);

    HttpServiceConfigPO selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(HttpServiceConfigPO record);

    int updateByPrimaryKey(HttpServiceConfigPO record);

    HttpServiceConfigPO selectByServiceId(Long serviceId);

    void deleteByServiceId(Long serviceId);

    List<HttpServiceConfigPO> selectByServiceIds(@Param("serviceIds") List<Long> serviceIds);
}
