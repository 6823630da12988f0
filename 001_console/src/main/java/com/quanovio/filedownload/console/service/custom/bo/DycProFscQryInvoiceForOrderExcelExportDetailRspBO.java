/*
 * Holds the detail data for one settlement order in an invoice-for-order Excel export: the
 * settlement order itself, its invoice and the list of its line items. It is a mutable
 * Serializable bean whose equals, hashCode and toString all read the three values through the
 * getters in the same order. Two responses are therefore equal only when all three parts are equal
 * by their own equals.
 */
package com.quanovio.filedownload.console.service.custom.bo;

import java.io.Serializable;
import java.util.List;

public class DycProFscQryInvoiceForOrderExcelExportDetailRspBO implements Serializable {
    /**
     * Set to 1, so serialized copies stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    private DycProFscOrderDTO fscOrderInfo;
    /**
     * 结算单发票信息
     */
    private DycProFscOrderInvoiceBO fscOrderInvoiceInfo;

    public DycProFscOrderDTO getFscOrderInfo() {
        return fscOrderInfo;
    }

    public DycProFscOrderInvoiceBO getFscOrderInvoiceInfo() {
        return fscOrderInvoiceInfo;
    }

    /**
     * Returns the field declared at the bottom of the class as the same list reference, so a
     * caller that adds to it changes this object.
     */
    public List<DycProFscOrderItemBO> getFscOrderItemInfoList() {
        return fscOrderItemInfoList;
    }

    public void setFscOrderInfo(DycProFscOrderDTO fscOrderInfo) {
        this.fscOrderInfo = fscOrderInfo;
    }

    public void setFscOrderInvoiceInfo(DycProFscOrderInvoiceBO fscOrderInvoiceInfo) {
        this.fscOrderInvoiceInfo = fscOrderInvoiceInfo;
    }

    public void setFscOrderItemInfoList(List<DycProFscOrderItemBO> fscOrderItemInfoList) {
        this.fscOrderItemInfoList = fscOrderItemInfoList;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DycProFscQryInvoiceForOrderExcelExportDetailRspBO)) return false;
        final DycProFscQryInvoiceForOrderExcelExportDetailRspBO other = (DycProFscQryInvoiceForOrderExcelExportDetailRspBO) o;
        if (!other.canEqual(this)) return false;
        final Object this$fscOrderInfo = this.getFscOrderInfo();
        final Object other$fscOrderInfo = other.getFscOrderInfo();
        if (this$fscOrderInfo == null ? other$fscOrderInfo != null : !this$fscOrderInfo.equals(other$fscOrderInfo))
            return false;
        final Object this$fscOrderInvoiceInfo = this.getFscOrderInvoiceInfo();
        final Object other$fscOrderInvoiceInfo = other.getFscOrderInvoiceInfo();
        if (this$fscOrderInvoiceInfo == null ? other$fscOrderInvoiceInfo != null : !this$fscOrderInvoiceInfo.equals(other$fscOrderInvoiceInfo))
            return false;
        final Object this$fscOrderItemInfoList = this.getFscOrderItemInfoList();
        final Object other$fscOrderItemInfoList = other.getFscOrderItemInfoList();
        if (this$fscOrderItemInfoList == null ? other$fscOrderItemInfoList != null : !this$fscOrderItemInfoList.equals(other$fscOrderItemInfoList))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof DycProFscQryInvoiceForOrderExcelExportDetailRspBO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $fscOrderInfo = this.getFscOrderInfo();
        result = result * PRIME + ($fscOrderInfo == null ? 43 : $fscOrderInfo.hashCode());
        final Object $fscOrderInvoiceInfo = this.getFscOrderInvoiceInfo();
        result = result * PRIME + ($fscOrderInvoiceInfo == null ? 43 : $fscOrderInvoiceInfo.hashCode());
        final Object $fscOrderItemInfoList = this.getFscOrderItemInfoList();
        result = result * PRIME + ($fscOrderItemInfoList == null ? 43 : $fscOrderItemInfoList.hashCode());
        return result;
    }

    public String toString() {
        return "DycProFscQryInvoiceForOrderExcelExportDetailRspBO(fscOrderInfo=" + this.getFscOrderInfo() + ", fscOrderInvoiceInfo=" + this.getFscOrderInvoiceInfo() + ", fscOrderItemInfoList=" + this.getFscOrderItemInfoList() + ")";
    }

    /**
     * 结算单明细信息
     */
    private List<DycProFscOrderItemBO> fscOrderItemInfoList;

}
