/*
 * Describes one output column; headName and headOrder give its header text and position when
 * columns are sorted.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FileMapping {

    /* 表头名称 */
    private String headName;
    /* 表头顺序 */
    private Integer headOrder;

    private String rspKey;

    private List<Map<String, Object>> valueChangeRule;
}
