/*
 * Serializable dictionary item: parent code, code and title.
 */
package com.quanovio.filedownload.core.model.dic.bo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 字典项，由 DicDictionaryPO 经 JSON 转换而来，属性与之同名。
 */
@Data
public class DictionaryDataBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both fastjson and Jackson are pinned to pCode, because bean naming from a getter like
     * getPCode would not give that name.
     */
    @JSONField(name = "pCode")
    @JsonProperty("pCode")
    private String pCode;

    private String code;

    private String title;
}
