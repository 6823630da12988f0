/*
 * Applies a number format to whole columns of each sheet that EasyExcel creates while this handler
 * is registered. The constructor takes a map from 1-based column number to an Excel format string.
 * afterSheetCreate turns each entry into a CellStyle that holds only that format and sets it as
 * the column's default style, so later cells in that column take the format.
 */
package com.quanovio.filedownload.core.model.business.template;

import com.alibaba.excel.write.handler.AbstractSheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 支持按列设置导出的单元格格式
 */
public class WholeColumnFormatHandler extends AbstractSheetWriteHandler {

    private final Map<Integer, String> columnFormatMap;
    /**
     * Holds the styles created so far, keyed by 0-based column index and kept for the handler's
     * lifetime, so later sheets reuse a column's style instead of creating a new one.
     */
    private final Map<Integer, CellStyle> styleCache = new HashMap<>();

    public WholeColumnFormatHandler(Map<Integer, String> columnFormatMap) {
        this.columnFormatMap = columnFormatMap;
    }

    @Override
    public void afterSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {
        if (columnFormatMap == null || columnFormatMap.isEmpty()) {
            return;
        }

        Sheet sheet = writeSheetHolder.getSheet();
        Workbook workbook = writeWorkbookHolder.getWorkbook();
        DataFormat dataFormat = workbook.createDataFormat();

        for (Map.Entry<Integer, String> entry : columnFormatMap.entrySet()) {
            // Map keys are 1-based, so key 1 becomes index 0 (column A).
            int columnIndex = entry.getKey() - 1;
            String formatStr = entry.getValue();

            // 从Style缓存池拿去Style
            CellStyle cellStyle = styleCache.get(columnIndex);
            if (cellStyle == null) {
                // 没有就新建,并放入缓存
                cellStyle = workbook.createCellStyle();
                cellStyle.setDataFormat(dataFormat.getFormat(formatStr));
                styleCache.put(columnIndex, cellStyle);
            }
            // 整列设置单元格格式和样式
            sheet.setDefaultColumnStyle(columnIndex, cellStyle);
        }
    }
}
