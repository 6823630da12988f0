package com.quanovio.filedownload.core.model.business.bo;

import lombok.Data;

/**
 * PDF文字水印配置
 */
@Data
public class PDFWatermarkConfig {

    /**
     * 水印位置和间距
     */
    private Location location;

    /**
     * 是否生成水印
     */
    private Boolean generate;

    /**
     * 水印字体大小，为空时使用默认值
     */
    private Integer fontSize;

    /**
     * 水印字体，PDFFontConfig.FONT_MAP 中的字体名，找不到时用 SimSun
     */
    private String fontFamily;

    /**
     * 水印颜色 "r,g,b"（如 "255,0,0"）；不足三段时使用灰色。
     * 默认空串而非 null：默认水印配置不设颜色，加水印时按灰色处理。
     */
    private String watermarkColor = "";

    /**
     * 水印文字
     */
    private String watermarkWord;
}
