/*
 * Result holding a configuration file path and failCode, a list of Long values. Instances come
 * from the Lombok builder, because no no-argument constructor exists.
 */
package com.quanovio.filedownload.core.model.configrartion.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConfigurationServiceRspBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String configFilePath;
    private List<Long> failCode;
}
