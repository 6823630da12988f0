package com.quanovio.filedownload.core.dao.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 公共字典项，表 dic_dictionary。行经 JSON 转成 DictionaryDataBo，两者属性同名。
 */
@Data
public class DicDictionaryPO {
    private Long id;// 表 id
    @JSONField(name = "pCode")
    private String pCode;// 父级编码（字典类型，如 SERVICE_TYPE）
    private String code;// 字典项编码
    private String title;// 字典项名称
}
