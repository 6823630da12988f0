/*
 * Carries paged task-query filters. confirmAuthority settles the manager flag, preferring an
 * explicitly supplied isNormalManager and otherwise deriving it from authIdentityEnum and storing
 * it.
 */
package com.quanovio.filedownload.core.model.task.request;

import com.quanovio.filedownload.core.common.PageQueryRequest;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class TaskQueryReqVO extends PageQueryRequest implements Serializable {
	/**
	 * 根据任务名称查询
	 */
	private String taskName;

	/**
	 * 查询业务中心范围内
	 */
	private String businessCenterId;

	/**
	 * 任务状态
	 */
	private Integer taskStatus;

	private LocalDateTime startCreateTime;

	private LocalDateTime endCreateTime;

	private String userId;

	private AuthIdentityEnum authIdentityEnum;

	private Integer isNormalManager;

	private String menuPath;

	public Integer confirmAuthority() {
		// For an Integer, isEmpty is true only for null, so any supplied value, even 0, is
		// returned unchanged.
		if (!StringUtils.isEmpty(isNormalManager)) {
			return isNormalManager;
		}
		// Reached only when isNormalManager is null; a null authIdentityEnum here makes the switch
		// throw NullPointerException.
		switch (this.authIdentityEnum) {
			case SUPER_MANAGER:
				// Storing the code makes later calls return through the early branch above.
				this.setIsNormalManager(AuthIdentityEnum.SUPER_MANAGER.getCode());
				break;
			case NORMAL_MANAGER:
				this.setIsNormalManager(AuthIdentityEnum.NORMAL_MANAGER.getCode());
				break;
			default:
				// Any identity value besides the two manager kinds is rejected.
				throw new FDSException(FDSResponseInfoEnum.UN_SUPPORT_ERROR);
		}
		return isNormalManager;
	}
}
