/*
 * Serializable holder pairing a file path with a POI XSSFClientAnchor, which fixes a drawing's
 * cell position in an xlsx sheet.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.io.Serializable;

import lombok.Data;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;

@Data
public class ImageAddressData implements Serializable {

    private static final long serialVersionUID = -1704786389902008350L;

    private String path;
    private XSSFClientAnchor anchor;

}
