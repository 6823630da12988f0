/*
 * Serializable data holder for one detail line of a settlement order: goods name, spec, unit,
 * quantity, unit price and amount, with the three numbers held as BigDecimal so no floating-point
 * rounding enters them.
 */
package com.quanovio.filedownload.console.service.custom.bo;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 结算单明细信息（发票导出模板中 fscOrderItemInfoList 的一行）
 */
@Data
public class DycProFscOrderItemBO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 商品名称
     */
    private String skuName;

    /**
     * 规格型号
     */
    private String spec;

    /**
     * 单位
     */
    private String unit;

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 单价
     */
    private BigDecimal price;

    /**
     * 金额
     */
    private BigDecimal amount;
}
