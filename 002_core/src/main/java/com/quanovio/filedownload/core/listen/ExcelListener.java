package com.quanovio.filedownload.core.listen;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合并临时 Excel 时逐行读取单个临时文件的监听器（EasyExcel 旧版 readBySax 接口）。
 * 临时文件第一行是表头：只有一个 sheet 页的第一部分（sheetPartIndex 为 0）保留表头，
 * 之后的部分跳过表头，合并结果中每个 sheet 页只有一行表头。
 * 每行数据按表头列数截断或补齐，旧接口返回的行会被补齐到 20 列。
 */
public class ExcelListener extends AnalysisEventListener<Object> {

    private static final Logger log = LoggerFactory.getLogger(ExcelListener.class);

    /**
     * 当前临时文件在目标 sheet 页中的序号，0 表示第一部分
     */
    private final int sheetPartIndex;

    /**
     * 表头列名
     */
    private final List<String> columns;

    /**
     * 读取到的行数据
     */
    private final List<List<String>> data = new ArrayList<>();

    /**
     * 是否已读取完毕
     */
    private Boolean isAllAnalysed = Boolean.FALSE;

    /**
     * 是否已经读过表头行
     */
    private boolean headRead = false;

    public ExcelListener(int sheetPartIndex, List<String> columns) {
        this.sheetPartIndex = sheetPartIndex;
        this.columns = columns == null ? new ArrayList<>() : columns;
    }

    @Override
    public void invoke(Object row, AnalysisContext context) {
        List<String> cells = toCells(row);
        if (!headRead) {
            headRead = true;
            // The header is kept only for the first part of a sheet. The configured column names
            // replace the row read, so every sheet starts with the same header.
            if (sheetPartIndex == 0) {
                data.add(columns.isEmpty() ? cells : new ArrayList<>(columns));
            }
            return;
        }
        data.add(fitToColumns(cells));
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        isAllAnalysed = Boolean.TRUE;
        log.debug("## 临时文件读取完毕，行数：{}", data.size());
    }

    public List<List<String>> getData() {
        return data;
    }

    public Boolean getIsAllAnalysed() {
        return isAllAnalysed;
    }

    /**
     * Rows arrive as List<String> from the legacy reader.
     */
    @SuppressWarnings("unchecked")
    private List<String> toCells(Object row) {
        return row == null ? new ArrayList<>() : new ArrayList<>((List<String>) row);
    }

    private List<String> fitToColumns(List<String> cells) {
        if (columns.isEmpty()) {
            return cells;
        }
        List<String> fitted = new ArrayList<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            fitted.add(i < cells.size() ? cells.get(i) : null);
        }
        return fitted;
    }
}
