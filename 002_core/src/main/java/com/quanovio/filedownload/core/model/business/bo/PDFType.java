/*
 * Keeps the PDF stamp settings and the watermark settings together in one object.
 */
package com.quanovio.filedownload.core.model.business.bo;

import lombok.Data;

/**
 * PDF配置类
 * 集成PDF印章配置、PDF水印配置
 *
 */
@Data
public class PDFType {

    private PDFStamperConfig pdfStamperConfig;                  // PDF印章工具类的参数

    private PDFWatermarkConfig pdfWatermarkConfig;              // PDF水印工具类的参数


}
