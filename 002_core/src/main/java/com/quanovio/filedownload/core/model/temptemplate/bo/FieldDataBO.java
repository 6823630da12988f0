package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  表头数据类
 */
@Data
@NoArgsConstructor
public class FieldDataBO {

    /**表头名称**/
    private String headName;

    /**表头序号**/
    private Integer headOrder;

    /**返回主报文的key**/
    private String rspKey;

}
