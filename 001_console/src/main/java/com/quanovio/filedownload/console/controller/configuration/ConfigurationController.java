/*
 * Exposes two POST endpoints under /fileDownloadPlatform/configuration, export and import, which
 * bind the JSON body to a ConfigurationServiceReqBo and pass it straight to the injected
 * ConfigurationService. The service's BaseResponse is returned unchanged. Validation, the actual
 * export or import work and any error reporting therefore come entirely from that service; the
 * controller keeps no state besides the service reference.
 */
package com.quanovio.filedownload.console.controller.configuration;

import com.quanovio.filedownload.console.service.configuration.ConfigurationService;
import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationServiceReqBo;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationServiceRspBo;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 导出导入配置
 */
@RestController
@RequestMapping(value = "/fileDownloadPlatform/configuration")
public class ConfigurationController {

    private final ConfigurationService configurationService;

    public ConfigurationController(ConfigurationService configurationService){
        this.configurationService = configurationService;
    }

    @PostMapping("/export")
    @ResponseBody
    public BaseResponse<ConfigurationServiceRspBo> exportConfiguration (@RequestBody ConfigurationServiceReqBo reqBo){

        return configurationService.exportConfiguration(reqBo);
    }

    @PostMapping("/import")
    @ResponseBody
    public BaseResponse<ConfigurationServiceRspBo> importConfiguration(@RequestBody ConfigurationServiceReqBo reqBo){

        return configurationService.importConfiguration(reqBo);
    }
}
