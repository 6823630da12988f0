/*
 * Request body for adding, changing or deleting a service. Bean validation is split into groups:
 * Add requires the name, type and business center, and ServiceId requires a non-negative id, so
 * each endpoint validates only the fields it needs. The HTTP configuration has no validation
 * annotations and is checked separately by checkHttpConfigParam.
 */
package com.quanovio.filedownload.core.model.service.request;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务定义新增/修改/删除请求对象
 */
@Data
public class ServiceDefineReqVO {
    private static final Logger log = LoggerFactory.getLogger(ServiceDefineReqVO.class);

    @NotNull(message = "服务id[serviceId]不能为空", groups = ServiceId.class)
    @Min(value = 0, groups = ServiceId.class)
    private Long serviceId;

    @NotBlank(message = "服务名称[serviceName]不能为空", groups = Add.class)
    private String serviceName;

    /**
     * 服务类型，见字典 SERVICE_TYPE
     */
    @NotNull(message = "服务类型[serviceType]不能为空", groups = Add.class)
    private Integer serviceType;

    private String serviceDesc;

    @NotBlank(message = "业务中心id[businessCenterId]不能为空", groups = Add.class)
    private String businessCenterId;

    /**
     * 当前登录用户，由登录切面赋值
     */
    private String userId;

    /**
     * http调用配置
     */
    private HttpConfig httpConfig;

    /**
     * 校验http调用配置：必须有配置，且服务调用地址不为空
     */
    public void checkHttpConfigParam() {
        // Both failures throw with the PARAM_ERROR code but a field-specific message, and a
        // whitespace-only address fails just like an empty one.
        if (httpConfig == null) {
            log.warn("## httpConfig 不能为空");
            throw new FDSException(FDSResponseInfoEnum.PARAM_ERROR.getErrorCode(), "http调用配置[httpConfig]不能为空");
        }
        String serviceAddress = httpConfig.getServiceAddress();
        if (StringUtils.isBlank(serviceAddress)) {
            log.warn("## serviceAddress 不能为空");
            throw new FDSException(FDSResponseInfoEnum.PARAM_ERROR.getErrorCode(), "服务调用地址[serviceAddress]不能为空");
        }
    }

    //定义拥有不同验证条件的接口
    public interface Add {
    }

    public interface ServiceId {
    }
}
