package com.quanovio.filedownload.core.util;

import java.text.DecimalFormat;

public class CalculationUtils {
    /**
     * 百分比计算（80%）
     * @param successTotal 成功量
     * @param total 总量
     * @return String
     */
    public static String calculatePercentageBy80(int successTotal, int total) {
        return calculatePercentage(successTotal, total, 80.0);
    }
    /**
     * 百分比计算（100%）
     * @param successTotal 成功量
     * @param total 总量
     * @return String
     */
    public static String calculatePercentageBy100(int successTotal, int total) {
        return calculatePercentage(successTotal, total, 100.0);
    }
    /**
     * 百分比计算
     * @param successTotal 成功量
     * @param total 总量
     * @param percentage 百分比
     * @return String
     */
    private static String calculatePercentage(int successTotal, int total, double percentage) {

        DecimalFormat df = new DecimalFormat();

        //缺省的小数位数，也就是小数点保留位数
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        // Guards the division by zero. An empty total counts as fully done whatever the factor, so
        // the 80 variant also returns "100.00%".
        if(total == 0) {
            return "100.00%";
        }
        // Computed in double, so there is no int overflow. Example: 3 of 4 at factor 80 gives 3 *
        // 80.0 / 4 = 60, formatted as "60.00%".
        return df.format(successTotal * percentage / total) + "%";
    }


    public static void main(String[] args){
        System.out.println(CalculationUtils.calculatePercentageBy80(0, 0));
    }
}
