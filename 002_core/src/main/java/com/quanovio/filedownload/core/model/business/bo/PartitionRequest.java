/*
 * Callable run on a pool thread for one page of a partitioned export. It posts that page's request
 * JSON to the data service through the template, parses the body as a pageable response, and hands
 * the page data and the shared progress to the template. The template writes the partition's temp
 * file and returns its result. Parse failures and responses without data are raised from call as
 * partition-response errors.
 */
package com.quanovio.filedownload.core.model.business.bo;

import com.alibaba.fastjson.JSON;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.business.template.AbstractTemplate;
import com.quanovio.filedownload.core.model.business.vo.PageableResponse;
import com.quanovio.filedownload.core.util.Profiler;

import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分片请求：查询数据服务的一页数据，并交给模板写入分片结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartitionRequest implements Callable<Object> {

    private static final Logger log = LoggerFactory.getLogger(PartitionRequest.class);

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 数据服务地址
     */
    private String url;

    /**
     * 本页请求参数 JSON（含页码）
     */
    private String requestParamJson;

    /**
     * 模板执行类
     */
    @ToString.Exclude
    private AbstractTemplate<?> template;

    /**
     * 任务总进度，所有分片共享
     */
    @ToString.Exclude
    private TaskProgress taskProgress;

    @Override
    public Object call() throws Exception {
        // Timing restarts on this pool thread, so the template's log shows this page's time.
        Profiler.begin();
        String body = template.postUrl(url, requestParamJson);

        PageableResponse response;
        // Any parse error is logged with the raw body and rethrown, with the parser's message
        // appended to the partition-response error text.
        try {
            response = JSON.parseObject(body, PageableResponse.class);
        } catch (Exception e) {
            log.error("## 分片响应解析失败 taskId: {}, body: {}", taskId, body);
            throw new FDSException(FDSResponseInfoEnum.TASK_PARTITION_RESPONSE_EXCEPTION.getErrorCode(),
                    FDSResponseInfoEnum.TASK_PARTITION_RESPONSE_EXCEPTION.getErrorMsg() + "：" + e.getMessage());
        }
        // A null body parses to null, so both a missing body and a body without data stop here
        // instead of reaching the template.
        if (response == null || response.getData() == null) {
            log.error("## 分片响应缺少数据 taskId: {}, body: {}", taskId, body);
            throw new FDSException(FDSResponseInfoEnum.TASK_PARTITION_RESPONSE_EXCEPTION);
        }
        return template.writeTempFile(response.getData(), taskProgress);
    }
}
