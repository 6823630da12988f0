package com.quanovio.filedownload.core.model.business.bo;

import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.core.model.business.vo.HttpResponseData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分片处理结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartitionResult {

    /**
     * 分片的响应数据（内存模式下直接保留数据，由调用方追加写入）
     */
    private HttpResponseData<JSONObject> response;

    /**
     * 分片完成记录数
     */
    private int doneNum;

    /**
     * 分片失败记录数
     */
    private int failNum;

    /**
     * 分片生成的文件路径
     */
    private String path;
}
