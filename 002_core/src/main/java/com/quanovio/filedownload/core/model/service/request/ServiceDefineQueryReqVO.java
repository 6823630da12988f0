/*
 * Query filter for service definitions, adding paging from its parent, with two helpers that
 * reshape fields in place before the query runs.
 */
package com.quanovio.filedownload.core.model.service.request;

import com.quanovio.filedownload.core.common.PageQueryRequest;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ServiceDefineQueryReqVO extends PageQueryRequest {

    private Long serviceId;

    private String serviceName;

    private String businessCenterId;

    private String startCreateTime;

    private String endCreateTime;

    private String userId;

    private AuthIdentityEnum authIdentityEnum;

    private Integer isNormalManager;

    public Integer confirmAuthority(){
        // A null authIdentityEnum makes this switch throw NullPointerException, so the identity
        // must be set first.
        switch (authIdentityEnum){
            case SUPER_MANAGER:

                //超级管理员
                setIsNormalManager(AuthIdentityEnum.SUPER_MANAGER.getCode());
                break;
            // Any identity other than SUPER_MANAGER gets the normal-manager code.
            default:
                //普通管理员
                setIsNormalManager(AuthIdentityEnum.NORMAL_MANAGER.getCode());
                break;
        }
        return isNormalManager;
    }

    /**
     * Turns "abc" into "%abc%" for a LIKE-style match; null or empty names stay as they are. Each
     * call wraps again, so call it once.
     */
    public void queryLikeByServiceName(){
        if (StringUtils.isNotEmpty(getServiceName())){
            setServiceName("%"+getServiceName()+"%");
        }
    }
}
