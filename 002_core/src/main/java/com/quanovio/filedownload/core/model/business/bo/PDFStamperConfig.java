package com.quanovio.filedownload.core.model.business.bo;

import lombok.Data;

/**
 * PDF印章配置（PDFType 的一部分；当前代码未读取任何印章参数）
 */
@Data
public class PDFStamperConfig {
}
