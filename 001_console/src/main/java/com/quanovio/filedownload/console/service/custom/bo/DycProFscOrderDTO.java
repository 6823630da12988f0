/*
 * Serializable data holder for one settlement order's number, purchaser, supplier and amount;
 * Lombok's @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.quanovio.filedownload.console.service.custom.bo;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 结算单信息（发票导出模板 fscimportinvoicetemplate.ftl 中的 fscOrderInfo）
 */
@Data
public class DycProFscOrderDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 结算单编号
     */
    private String fscOrderNo;

    /**
     * 采购单位
     */
    private String purchaserName;

    /**
     * 供应商
     */
    private String supplierName;

    /**
     * 结算金额
     */
    private BigDecimal totalAmount;
}
