package com.quanovio.filedownload.core.model.business.bo;

import lombok.Data;

/**
 * PDF水印位置配置
 */
@Data
public class Location {

    /**
     * 为true时水印在文字之上（overContent），否则在文字之下（underContent）
     */
    private Boolean overContent;

    /**
     * 水印横向间距，为空时使用默认值
     */
    private Float xInterval;

    /**
     * 水印纵向间距，为空时使用默认值
     */
    private Float yInterval;
}
