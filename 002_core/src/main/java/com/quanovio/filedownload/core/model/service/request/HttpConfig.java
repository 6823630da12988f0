/*
 * Serializable settings for calling a service over HTTP: the address, request type, parameters and
 * page size.
 */
package com.quanovio.filedownload.core.model.service.request;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class HttpConfig implements Serializable {

    private Long confId;

    /**
     * These checks only apply when a bean validator runs; an empty string still passes.
     */
    @NotNull(message = "服务调用地址[serviceAddress]不能为空")
    private String serviceAddress;

    @NotNull(message = "请求方式[requestType]不能为空")
    private Integer requestType;

    private String requestParam;

    private Long pageSize;
}
