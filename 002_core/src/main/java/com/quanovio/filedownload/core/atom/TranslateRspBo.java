/*
 * Serializable holder for a translation result as a string-to-string map; Lombok @Data generates
 * its accessors.
 */
package com.quanovio.filedownload.core.atom;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class TranslateRspBo implements Serializable {

    private static final long serialVersionUID = 5303721916414187295L;
    /**
     * 翻译结果
     */
    private Map<String,String> translate;

}
