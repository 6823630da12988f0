/*
 * Request body that carries a single parent dictionary code, serializable so it can be passed or
 * stored as a whole object.
 */
package com.quanovio.filedownload.core.model.dic.bo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class DictionaryReqBo implements Serializable {
    private static final long serialVersionUID = 5714477158978536990L;
    /**
     * Pins the JSON key to pCode for both fastjson and Jackson, so both libraries read and write
     * the same name for this field.
     */
    @JSONField(name = "pCode")
    @JsonProperty("pCode")
    private String pCode;
}
