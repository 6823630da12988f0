package com.quanovio.filedownload.core.model.business.bo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模板预处理结果：要么给出分片请求列表（isPartition 为 true），要么直接给出最终结果列表
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreHandleResult {

    /**
     * 是否分片执行
     */
    private boolean isPartition;

    /**
     * 总记录数
     */
    private int totalRecords;

    /**
     * 分片请求列表，isPartition 为 true 时有值
     */
    private List<PartitionRequest> partitionRequestList;

    /**
     * 不分片时的处理结果，交给模板的 generateFile
     */
    private List<Object> preHandleResult;
}
