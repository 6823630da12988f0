package com.quanovio.filedownload.core.model.temptemplate.bo;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  映射数据类
 */
@Data
@NoArgsConstructor
public class MappingDataBO {

    /**表头名称**/
    private String headName;

    /**序号**/
    private Integer headOrder;

    /**返回key**/
    private String rspKey;

    /**值转换规则**/
    private List<Map<String, Object>> valueChangeRule;
}
