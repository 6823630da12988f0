/*
 * Paged query filter for function definitions, with helpers that prepare the fields before the
 * query runs. One helper maps the caller's identity to a manager flag, and the other turns the
 * name into a LIKE pattern.
 */
package com.quanovio.filedownload.core.model.function.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.quanovio.filedownload.core.common.PageQueryRequest;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode(callSuper = false)
@Data
public class FunctionQueryVO extends PageQueryRequest {
    private String functionName;
    private String functionCode;
    private String businessCenterId;
    @JSONField(format ="yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startCreateTime;
    @JSONField(format ="yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endCreateTime;
    private String userId;
    // 添加权限过滤条件
    private AuthIdentityEnum authIdentityEnum;
    private Integer isNormalManager;

    /**
     * authIdentityEnum must be set, because a switch on null throws NullPointerException. Only
     * SUPER_MANAGER keeps its own code; every other identity is stored as NORMAL_MANAGER, and the
     * stored value is returned.
     */
    public Integer confirmAuthority() {
        switch(authIdentityEnum) {
            case SUPER_MANAGER:
                setIsNormalManager(AuthIdentityEnum.SUPER_MANAGER.getCode());
                break;
            default:
                setIsNormalManager(AuthIdentityEnum.NORMAL_MANAGER.getCode());
                break;
        }
        return isNormalManager;
    }

    /**
     * Wraps the name for a contains match, for example abc becomes %abc%. A null or empty name is
     * left alone. The call is not idempotent: a second call gives %%abc%%.
     */
    public void queryLikeByFunctionName() {
        if (StringUtils.isNotEmpty(getFunctionName())) {
            setFunctionName("%" + getFunctionName() + "%");
        }
    }
}
