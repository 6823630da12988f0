/*
 * Holds the parameters for defining or committing a download task, validated in groups. Progress
 * requires a non-negative taskId, Commit requires a non-blank businessCenterId and userId, and
 * NonApiCommit runs the class-level script check on functionIds. The cron and API-commit checks
 * are not annotation-driven: callers invoke them directly, and each throws FDSException on
 * failure.
 */
package com.quanovio.filedownload.core.model.task.request;

import com.quanovio.filedownload.core.enums.AuthIdentityEnum;
import com.quanovio.filedownload.core.enums.TriggerModeEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.util.CronUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.ScriptAssert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * The script runs through the JavaScript engine and calls the static checkParams with this
 * object's functionIds, only when the NonApiCommit group is validated.
 */
@Data
@ScriptAssert(
        lang = "javascript",
        script = "com.quanovio.filedownload.core.model.task.request.TaskDefinitionReqVO.checkParams(_this.functionIds)",
        message = "functionIds 未指定功能元素id", groups = TaskDefinitionReqVO.NonApiCommit.class)
public class TaskDefinitionReqVO implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(TaskDefinitionReqVO.class);
    /**
     * Applies only under the Progress group, so other groups accept a null or negative taskId.
     */
    @NotNull(groups = Progress.class)
    @Min(value = 0L, groups = Progress.class)
    private Long taskId;

    private List<Long> functionIds;

    private String functionCode;

    private String requestParam;
    private String cronExpression;

    @NotBlank(groups = Commit.class)
    private String businessCenterId;

    @NotBlank(groups = Commit.class)
    private String userId;

    private TriggerModeEnum triggerMode;

    private AuthIdentityEnum authIdentityEnum;

    private Integer tempTemplateId;

    private String menuPath;

    private String menuCode;

    private String tabCode;

    private String mappingList;

    private String exportFileName;

    private Integer targetFileType;

    /**
     * 验证传入参数
     */
    public static boolean checkParams(List<Long> functionIds) {
        // A null list and an empty list both fail, so [] yields false and [5] yields true.
        return functionIds != null && functionIds.size() > 0;
    }

    /**
     * 获取接口权限
     */
    public Integer getAuthority() {
        // Any identity other than SUPER_MANAGER, including null, yields the normal-manager code.
        return Objects.equals(this.authIdentityEnum, AuthIdentityEnum.SUPER_MANAGER) ?
                AuthIdentityEnum.SUPER_MANAGER.getCode() : AuthIdentityEnum.NORMAL_MANAGER.getCode();
    }

    /**
     * cron表达式可为空，非空时须合法
     */
    public void checkCronExpression() {
        // A null or blank expression passes unchecked; only a non-blank string is handed to
        // CronUtils.
        if (StringUtils.isNotBlank(cronExpression) && !CronUtils.isCronExpressionValid(this.cronExpression)) {
            log.warn("## cron: {} 不合法", this.cronExpression);
            throw new FDSException(FDSResponseInfoEnum.CRON_INVALID);
        }
    }

    /**
     * 接口调用刷新校验是否合法
     */
    public void validateApiCommit() {
        // Rejects the request only when both identifiers are missing; a non-empty id list or a
        // non-blank code alone is enough.
        if (CollectionUtils.isEmpty(this.functionIds) && StringUtils.isBlank(this.functionCode)) {
            log.warn("## functionIds，functionCode 不能同时为空");
            throw new FDSException(FDSResponseInfoEnum.API_COMMIT_REQUEST_PARAM_EMPTY_ERROR);
        }
    }

    //定义拥有不同验证条件的接口
    public interface Progress {
    }

    public interface Commit {
    }

    public interface NonApiCommit {
    }
}
