/*
 * Replaces {{...}} placeholder text in the first sheet of an .xlsx file with images downloaded
 * from URLs, then overwrites the file. insertImg parses the JSON list and wraps all failures.
 * insertPicture uses Spire to find each placeholder and POI to change the file. buildImgAddress
 * turns each placeholder cell, or the merged region that contains it, into an image anchor. The
 * static position fields are overwritten for each placeholder.
 */
package com.quanovio.filedownload.core.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.FDSResponseInfoEnum;
import com.quanovio.filedownload.core.model.business.vo.FileImageHolderData;
import com.quanovio.filedownload.core.model.business.vo.ImageAddressData;
import com.spire.xls.CellRange;
import com.spire.xls.Workbook;
import com.spire.xls.Worksheet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.CollectionUtils;

/**
 * 该类用于给xlsx文件中 {{占位符}} 处插入图片
 */
public class FileImageUtils {

    /**
     * 占位符所在行下标
     */
    private static int firstRowIndex;

    /**
     * 占位符所在列下标
     */
    private static int firstColumnIndex;

    /**
     * 合并单元格结束行下标
     */
    private static int lastRowIndex;

    /**
     * 合并单元格结束列下标
     */
    private static int lastColumnIndex;

    /**
     * 该字段判断占位符所在单元格是否合并
     * 有默认值 没有也要初始化为false
     */
    private static boolean combineCell;

    /**
     * 利用POI替换文件中的图片占位符
     *
     * @param imgDataStr 图片信息json数组
     * @param filePath   文件路径
     */
    public static void insertImg(String imgDataStr, String filePath) {
        // Each entry pairs a placeholder string with the URL of the image that replaces it.
        List<FileImageHolderData> imageHolderList;

        try {
            imageHolderList = JSONArray.parseArray(imgDataStr, FileImageHolderData.class);
        }catch (Exception e){
            throw new FDSException(FDSResponseInfoEnum.TASK_PARSER_IMG_FAILED_EXCEPTION.getErrorMsg(), "转换图片信息对象失败，请检查参数格式");
        }

        // An empty or null list returns without opening or rewriting the file.
        if (CollectionUtils.isEmpty(imageHolderList)) {
            return;
        }

        try {
            // Any failure here, from I/O to a download error, is rethrown as FDSException with the
            // cause message appended.
            insertPicture(filePath,imageHolderList);
        }catch (Exception e){
            throw new FDSException(FDSResponseInfoEnum.TASK_PARSER_IMG_FAILED_EXCEPTION.getErrorMsg(), FDSResponseInfoEnum.TASK_PARSER_IMG_FAILED_EXCEPTION.getErrorMsg() + e.getMessage());
        }

    }

    /**
     * 开始插入图片
     *
     * @param filePath           文件路径
     * @param imageHolderList 图片地址List
     */
    public static void insertPicture(String filePath, List<FileImageHolderData> imageHolderList) throws IOException {
        // Anchors are collected first and images are added only after every placeholder has been
        // located and cleared.
        List<ImageAddressData> imageAddressList = new ArrayList<>();
        // 替换操作用
        Workbook workbook = new Workbook();

        //从本机中加载文件。
        workbook.loadFromFile(filePath);
        // 获取sheet 目前只做一个sheet处理
        Worksheet worksheet = workbook.getWorksheets().get(0);

        // 该输入流用于转换图片用
        InputStream fileIs = FileUtil.getInputStream(filePath);
        // 保存到文件用
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(fileIs);
        // XSSFWorkbook reads the whole stream when it is built, so the stream can be closed before
        // the sheet is edited.
        IoUtil.close(fileIs);


        Sheet sheet = xssfWorkbook.getSheetAt(0);

        for (FileImageHolderData imgHolder : imageHolderList) {
            // 按照行列先找到整个文件所有相同的占位符{{}} 可能有多个占位符所以采用数组接收
            CellRange[] ranges = worksheet.findAllString(imgHolder.getPlaceholder(), true, true);
            if (0 >= ranges.length) {
                // A placeholder that is not found is skipped and does not stop the remaining
                // images.
                continue;
            }
            // 获取第一个值
            CellRange cellRange = ranges[0];
            // Only the first match is used; Spire's indices are 1-based and POI's are 0-based, so
            // Spire row 3 becomes POI row 2.
            firstRowIndex = cellRange.getRow() - 1;
            firstColumnIndex = cellRange.getColumn() - 1;
            List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
            Row row = sheet.getRow(firstRowIndex);
            Cell cell = row.getCell(firstColumnIndex);
            // The placeholder text is cleared so that only the image remains in the cell.
            cell.setCellValue("");

            ImageAddressData imgAddress = buildImgAddress(mergedRegions, cell, firstRowIndex, firstColumnIndex);
            imgAddress.setPath(imgHolder.getImgUrl());
            imageAddressList.add(imgAddress);

        }

        Drawing patriarch = sheet.createDrawingPatriarch();
        for (ImageAddressData item : imageAddressList) {
            XSSFClientAnchor anchor = item.getAnchor();
            // DONT_MOVE_AND_RESIZE 表示移动和调整单元格时图像不会移动或调整大小。
            anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
            //将图片先转换为本地输出流
            ByteArrayOutputStream imgByteArrayOut = new ByteArrayOutputStream();
            HttpUtil.download(item.getPath(), imgByteArrayOut, false);
            // 重新设置一个图片 该图要以和替换前图片分开
            patriarch.createPicture(anchor, xssfWorkbook.addPicture(imgByteArrayOut.toByteArray(), XSSFWorkbook.PICTURE_TYPE_JPEG));
        }

        // 写入文件 需要以创建新文件的形式写入
        BufferedOutputStream outputStream = FileUtil.getOutputStream(filePath);
        xssfWorkbook.write(outputStream);
        IoUtil.close(outputStream);
    }

    /**
     * 用于确认占位符所在位置 如果是合并单元格 确定好位置并释放
     *
     * @param mergedRegions 合并单元格位置
     * @param cell           占位符所在单元格
     * @param firstRowIndex  行下标
     * @param firstColumnIndex 列下标
     * @return 返回 {@link ImageAddressData}
     */
    public static ImageAddressData buildImgAddress(List<CellRangeAddress> mergedRegions, Cell cell, int firstRowIndex, int firstColumnIndex) {
        ImageAddressData imgAddress = new ImageAddressData();
        // Reset for each call because the static flag holds the result from the previous
        // placeholder.
        combineCell = false;

        for (CellRangeAddress item : mergedRegions) {
            if (cell.getRowIndex() >= item.getFirstRow() &&
                    cell.getRowIndex() <= item.getLastRow() &&
                    cell.getColumnIndex() >= item.getFirstColumn() &&
                    cell.getColumnIndex() <= item.getLastColumn()) {
                combineCell = true;
                // The anchor's end column and row are exclusive because the end offsets are 0,
                // hence +1: a merged B2:D4 (rows 1-3, columns 1-3) anchors to column 4 and row 4,
                // so the image fills B2:D4.
                lastRowIndex = item.getLastRow() + 1;
                lastColumnIndex = item.getLastColumn() + 1;
                // 清除已经确定过合并单元格的值
                mergedRegions.remove(item);
                break;
            }
        }
        XSSFClientAnchor anchor;

        if (combineCell) {
            anchor = new XSSFClientAnchor(0, 0, 0, 0, firstColumnIndex, firstRowIndex, lastColumnIndex, lastRowIndex);
        } else {
            // A plain cell gets an end one column and one row past its start, so the image fills
            // exactly that cell; the increments change only local copies.
            anchor = new XSSFClientAnchor(0, 0, 0, 0, firstColumnIndex, firstRowIndex, ++firstColumnIndex, ++firstRowIndex);
        }
        imgAddress.setAnchor(anchor);
        return imgAddress;
    }

}
