/*
 * Serializable workbook description: a table name plus one NimbleSheetInfo per sheet.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class NimbleExcelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;

    private List<NimbleSheetInfo> sheetInfos;

}
