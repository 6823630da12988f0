/*
 * Serializable description of one column: header name, field name and the field used for data
 * rules.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class NimbleColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String headerName;
    private String fieldName;
    private String dataRuleField;

}
