/*
 * Holds one task's progress details: counts, status code and text, timestamps, download links,
 * request parameters and menu details. It has no logic of its own, and progress is kept as a
 * string rather than a computed number.
 */
package com.quanovio.filedownload.core.model.task.response;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so any new
 * field automatically joins equality and logging.
 */
@Data
public class FdpTaskProgressInfoBo implements Serializable {
    /**
     * Pinning the version to 1 stops Java serialization from deriving one from the class shape, so
     * adding fields alone does not reject earlier serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 任务ID
     */
    private Long taskId;
    /**
     * 任务说明
     */
    private String taskName;
    /**
     * 数据总数
     */
    private Integer total;

    /**
     * 成功下载数
     */
    private Integer successTotal;
    /**
     * 失败原因
     */
    private String failReason;
    /**
     * 任务创建时间
     */
    private LocalDateTime createTime;
    /**
     * 完成时间
     */
    private LocalDateTime completeTime;
    /**
     * 任务状态
     */
    private Integer taskStatus;
    /**
     * 任务状态描述
     */
    private String taskStatusDesc;
    /**
     * 进度
     */
    private String progressRate;
    /**
     * 文件下载链接
     */
    private String url;

    private String innerUrl;
    /**
     * 导出参数
     */
    private String requestParam;

    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 系统编码
     */
    private String sysCode;
    /**
     * 菜单code
     */
    private String menuCode;
    /**
     * 菜单
     */
    private String menuCodeStr;
    /**
     * 功能ID
     */
    private Long functionId;
    /**
     * 导出任务发生的方式
     */
    private Integer isApiTrigger;
    /**
     * 页面地址
     */
    private String menuPath;
    /**
     * 菜单名称
     */
    private String menuName;

}
