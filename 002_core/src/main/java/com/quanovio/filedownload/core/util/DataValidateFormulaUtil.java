/*
 * Builds the range reference an Excel list validation points at, such as Sheet2!$A$2:$A$4, by
 * filling a placeholder template with Hutool's StrUtil.format. Instances come from Lombok's
 * builder. buildFormula turns the zero-based column into letters with POI's CellReference, quotes
 * the sheet name when isContainChinese matches, and derives one-based start and end rows from
 * startRowNum and valueSize.
 */
package com.quanovio.filedownload.core.util;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import org.apache.poi.ss.util.CellReference;

/**
 * 拼装excel的数据校验公式的文本。
 * <br> 公式类似于： Sheet2!$A$2:$A$1048576，其中 Sheet即文本中的“SHEET_NAME”，A即文本中的“COLUMN_NUM”，2即“START_ROW_NUM”
 */
@Builder
public class DataValidateFormulaUtil {

    private String sheetName;
    private int columnNum;
    private int startRowNum;
    private int valueSize;
    /**
     * sheet页名称
     */
    private static final String SHEET_NAME = "SHEET_NAME";
    /**
     * 列（使用序号0-21等数字表示A、B、U等）
     */
    private static final String COLUMN_NUM = "COLUMN_NUM";
    /**
     * 起始行号
     */
    private static final String START_ROW_NUM = "START_ROW_NUM";
    /**
     * 结束行号
     */
    private static final String END_ROW_NUM = "END_ROW_NUM";
    /**
     * 公式模板
     */
    private static final String FORMULA_FORMAT = "{SHEET_NAME}!${COLUMN_NUM}${START_ROW_NUM}:${COLUMN_NUM}${END_ROW_NUM}";

    /**
     * 拼装数据校验公式
     */
    public  String buildFormula() {
        Map<String, Object> map = new HashMap<>(5);
        // 0->A       21->U
        String columnStr = CellReference.convertNumToColString(columnNum);
         // sheet名包含中文时需用单引号包裹
        if (isContainChinese(sheetName)){
            sheetName= "\'" + sheetName + "\'";
        }
        map.put(SHEET_NAME, sheetName);
        map.put(COLUMN_NUM, columnStr);
        // With startRowNum 1 and valueSize 3, start is row 2 and end is 1 + 3 = 4, so the range
        // covers exactly valueSize rows; column 0 gives Sheet2!$A$2:$A$4.
        map.put(START_ROW_NUM, startRowNum+1);
        map.put(END_ROW_NUM, startRowNum + valueSize);
        return StrUtil.format(FORMULA_FORMAT, map);
    }

    /**
     * 判断sting字符串中是否包含中文
     *
     * @param str 待校验字符串
     * @return 是否为中文
     */
    public static boolean isContainChinese(String str) {
        // Matches any character in the CJK range U+4E00 to U+9FA5 or one of the listed full-width
        // punctuation marks; find returns true at the first match anywhere in the string.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5|\\！|\\，|\\。|\\（|\\）|\\《|\\》|\\“|\\”|\\？|\\：|\\；|\\【|\\】]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }
}
