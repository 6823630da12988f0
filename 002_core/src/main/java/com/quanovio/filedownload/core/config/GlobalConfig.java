/*
 * Shared constants: the default text encoding, the PDF file suffix, the default stamp image size,
 * and the default watermark font size and spacing.
 */
package com.quanovio.filedownload.core.config;

public class GlobalConfig {

    public static final String DEFAULT_ENCODING = "UTF-8";

    public static final String PDF_SUFFIX = ".pdf";

    //PDF印章默认宽高
    public static final float PDF_STAMPER_DEFAULT_FIT_WIDTH = 100.0F;
    public static final float PDF_STAMPER_DEFAULT_FIT_HEIGHT = 100.0F;

    //PDF加文字水印默认字体大小
    public static final float DEFAULT_FONT_SIZE = 38.0f;

    //PDF加文字水印宽高间距
    public static final float DEFAULT_X_INTERVAL = 38.0f;
    public static final float DEFAULT_Y_INTERVAL = 38.0f;

}
