/*
 * Request object for creating or identifying a function definition, checked with Bean Validation
 * groups: the Add group constrains the fields needed to create one, and the FunctionId group
 * constrains only the id. A separate method checks the optional cron expression, which the
 * annotations do not cover.
 */
package com.quanovio.filedownload.core.model.function.request;

import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.util.CronUtils;
import lombok.Data;

import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class FunctionDefinitionReqVO {
    private static final Logger log = LoggerFactory.getLogger(FunctionDefinitionReqVO.class);

    /**
     * Checked only when validation runs with the FunctionId group, so an Add request may omit the
     * id.
     */
    @NotNull(groups = FunctionId.class)
    @Min(value = 0, groups = FunctionId.class)
    private Long functionId;
    /**
     * Fields in the Add group are checked only when validation is run with Add. Fields with no
     * annotations, such as functionCode or userId, are never constrained here.
     */
    @NotBlank(message = "功能名称[functionName]不能为空", groups = Add.class)
    private String functionName;
    private String functionCode;
    private String functionDesc;
    @NotNull(message = "服务id[serviceId]不能为空", groups = Add.class)
    @Min(value = 0, groups = Add.class)
    private Long serviceId;
    @NotNull(message = "模板id[templateId]不能为空", groups = Add.class)
    @Min(value = 0, groups = Add.class)
    private Long templateId;
    private List<Long> noticeConfigIds;
    @NotBlank(message = "业务中心id[businessCenterId]不能为空", groups = Add.class)
    private String businessCenterId;
    private String cronExpression;
    private String userId;

    /**
     * Marker interfaces naming the validation groups; they have no members and only select which
     * constraints run.
     */
    public interface FunctionId {
    }

    public interface Add {
    }

    /**
     * A null or empty cron passes unchecked. Any other value must pass CronUtils, or the call
     * throws FDSException with CRON_INVALID after logging the bad expression.
     */
    public void checkCronExpression() {
        if (StringUtils.isNotEmpty(getCronExpression()) && !CronUtils.isCronExpressionValid(getCronExpression())) {
            log.warn("## cron: {} 不合法", getCronExpression());
            throw new FDSException(FDSResponseInfoEnum.CRON_INVALID);
        }
    }
}
