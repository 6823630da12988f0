/*
 * Serializable data holder for a settlement order's invoice: title, tax number, bank, account and
 * invoiced amount, with accessors and equality generated by Lombok's @Data.
 */
package com.quanovio.filedownload.console.service.custom.bo;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 结算单发票信息（发票导出模板中的 fscOrderInvoiceInfo）
 */
@Data
public class DycProFscOrderInvoiceBO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 发票抬头
     */
    private String invoiceTitle;

    /**
     * 纳税人识别号
     */
    private String taxNo;

    /**
     * 开户银行
     */
    private String bank;

    /**
     * 银行账号
     */
    private String account;

    /**
     * 开票金额
     */
    private BigDecimal amount;
}
