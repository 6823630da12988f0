package com.quanovio.filedownload.core.dao.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 服务的 http 配置，表 http_service_config，与 HttpConfig 同名属性互转。
 */
@Data
public class HttpServiceConfigPO {
    private Long confId;// 表 id
    private Long serviceId;// 服务id
    private String serviceAddress;// 服务调用地址
    private Integer requestType;// 请求方式
    private String requestParam;// 默认请求参数
    private Long pageSize;// 每页条数
    private LocalDateTime createTime;// 创建时间
    private LocalDateTime updateTime;// 修改时间
}
