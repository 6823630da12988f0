package com.quanovio.filedownload.core.dao.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 服务定义，表 service_define。
 */
@Data
public class ServiceDefinePO {
    private Long serviceId;// 表 id
    private String serviceName;// 服务名称
    private String serviceDesc;// 服务描述
    private Integer serviceType;// 服务类型，字典 SERVICE_TYPE
    private String businessCenterId;// 业务中心id
    private LocalDateTime createTime;// 创建时间
    private String createUserId;// 创建人id
    private LocalDateTime updateTime;// 修改时间
    private String updateUserId;// 修改人id
}
