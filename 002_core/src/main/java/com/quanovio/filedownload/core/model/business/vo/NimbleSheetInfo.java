/*
 * Serializable per-sheet description: sheet name, header row number, rule flag, untyped table
 * data, rule entries and columns to add.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class NimbleSheetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private Integer headRowNo;
    private String ruleFlag;
    private Object tableData;
    private List<NimbleRuleInfo> ruleInfos;
    private List<NimbleColumnInfo> addColumnInfos;

}
