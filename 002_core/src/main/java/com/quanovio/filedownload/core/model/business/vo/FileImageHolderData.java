/*
 * Serializable holder pairing a placeholder string with an image URL.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class FileImageHolderData implements Serializable {

    private String placeholder;

    private String imgUrl;

}
