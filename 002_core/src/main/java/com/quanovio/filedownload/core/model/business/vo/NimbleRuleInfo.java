/*
 * Serializable rule entry holding a field code and the list of rule values for it.
 */
package com.quanovio.filedownload.core.model.business.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class NimbleRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filedCode;
    private List<String> ruleValues;

}
