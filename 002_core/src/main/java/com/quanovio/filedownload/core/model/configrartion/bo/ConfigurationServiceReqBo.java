/*
 * Request input that names functions by code and by id, gives the configuration file path, and
 * carries an overwrite flag that defaults to false.
 */
package com.quanovio.filedownload.core.model.configrartion.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ConfigurationServiceReqBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> functionCodes;
    private List<Long> functionIds;
    //请求的文件路径
    private String configFilePath;
    private boolean overwrite;
}
