package com.quanovio.filedownload.core.model.task.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * 映射配置实体
 *
 */
@Data
public class MappingData {

    /**
     * 入参Key值
     */
    @JsonProperty("headName")
    private String headName ;
    /**
     * 导出文件表头顺序
     */
    @JsonProperty("headOrder")
    private Integer headOrder;
    /**
     * 入参值对应的出参Key值
     */
    @JsonProperty("rspKey")
    private String rspKey;
}
