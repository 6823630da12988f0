/*
 * Holds one temporary part's rows and the EasyExcel Sheet they target, the value passed from
 * reader tasks to the writer loop.
 */
package com.quanovio.filedownload.core.util;

import com.alibaba.excel.metadata.Sheet;

import java.util.List;

import lombok.Data;

/**
 * <p>
 *  合并文件数据
 * <p>
 *
 */
@Data
public class ToWriteSheetData {
    private List<List<String>> eachSheetData;
    private Sheet sheet;

    public ToWriteSheetData(List<List<String>> eachSheetData, Sheet sheet) {
        this.eachSheetData = eachSheetData;
        this.sheet = sheet;
    }
}
