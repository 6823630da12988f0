/*
 * Groups four persisted records into one serializable object: the function definition, the service
 * definition, the HTTP service settings and the template. Lombok generates its accessors, equals,
 * hashCode, toString, a builder and both constructors.
 */
package com.quanovio.filedownload.core.model.configrartion.bo;

import com.quanovio.filedownload.core.dao.entity.FunctionDefinePO;
import com.quanovio.filedownload.core.dao.entity.HttpServiceConfigPO;
import com.quanovio.filedownload.core.dao.entity.ServiceDefinePO;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConfigurationInfoDataBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private FunctionDefinePO functionInfo;
    private ServiceDefinePO serviceDefineInfo;
    private HttpServiceConfigPO httpServiceConfigInfo;
    private TemplatePO templateInfo;
}
