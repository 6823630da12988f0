/*
 * Request holding a function's id and code; Lombok generates accessors, equals, hashCode and
 * toString.
 */
package com.quanovio.filedownload.core.model.temptemplate.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  获取模板类型请求BO
 */
@Data
@NoArgsConstructor
public class GetTemplateTypeReqBO {

    private Long functionId;

    private String functionCode;
}
