/*
 * Request holding a function's id and code; both fields start null after the no-argument
 * constructor.
 */
package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  临时表头查询
 */
@Data
@NoArgsConstructor
public class TempTemplateQryFieldReqBO {

    private Long functionId;

    private String functionCode;

}
