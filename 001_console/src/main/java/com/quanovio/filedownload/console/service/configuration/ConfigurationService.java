package com.quanovio.filedownload.console.service.configuration;

import com.quanovio.filedownload.core.common.BaseResponse;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationServiceReqBo;
import com.quanovio.filedownload.core.model.configrartion.bo.ConfigurationServiceRspBo;

/**
 * 配置导入/导出
 *
 */
public interface ConfigurationService {

    /**
     * 导出功能数据对应的配置信息
     *
     * @param configurationServiceReqBo 导出配置接口请求参数
     * @return 返回配置文件下载路径
     */
    BaseResponse<ConfigurationServiceRspBo> exportConfiguration(ConfigurationServiceReqBo configurationServiceReqBo);

    /**
     * 导入配置数据
     *
     * @param configurationServiceReqBo 导入接口请求参数
     * @return 导入结果
     */
    BaseResponse<ConfigurationServiceRspBo> importConfiguration(ConfigurationServiceReqBo configurationServiceReqBo);
}
