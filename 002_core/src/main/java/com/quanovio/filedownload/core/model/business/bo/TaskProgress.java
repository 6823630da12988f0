package com.quanovio.filedownload.core.model.business.bo;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 任务进度：一个任务的所有分片共享同一个实例，成功数和失败数用原子计数累加。
 * 任务结束时按同名属性映射到 TaskPO 更新任务记录。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskProgress {

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 任务状态，见 TaskStatusEnum
     */
    private Integer taskStatus;

    /**
     * 总记录数
     */
    private Integer total;

    /**
     * 导出文件名（不含扩展名），分片临时文件以它为前缀
     */
    private String fileName;

    /**
     * 成功记录数
     */
    private AtomicInteger successTotal;

    /**
     * 失败记录数
     */
    private AtomicInteger failTotal;

    /**
     * 失败原因
     */
    private String failReason;

    /**
     * 上传后的文件访问地址
     */
    private String filePath;

    /**
     * 完成时间
     */
    private LocalDateTime completeTime;

    /**
     * The task row keeps the file address in its url column; this read-only alias lets the
     * same-name mapping onto TaskPO carry filePath across.
     */
    public String getUrl() {
        return filePath;
    }
}
