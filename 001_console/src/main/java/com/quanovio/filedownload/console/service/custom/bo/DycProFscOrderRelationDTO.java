/*
 * Carries one row that links a purchase order, its acceptance order and a settlement order, by
 * both numeric ids and order numbers, as a plain mutable bean. Every field is read and written
 * only through its getter and setter. equals, hashCode and toString all go through those getters
 * over the same eight fields in the same order. Two instances are equal only when all eight values
 * match, with null matching only null. Implementing Serializable lets instances pass through Java
 * serialization.
 */
package com.quanovio.filedownload.console.service.custom.bo;

import java.io.Serializable;

public class DycProFscOrderRelationDTO implements Serializable {
    /**
     * Fixed, so a serialized copy stays readable while the field layout stays compatible; changing
     * it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 8842373965823010011L;
    private Long id;

    private Long orderId;

    private Long acceptOrderId;

    /**
     * 采购订单编号
     */
    private String orderNo;

    /**
     * 外部采购单编号
     */
    private String extOrderNo;

    private String acceptOrderNo;

    /**
     * 结算单主键
     */
    private Long fscOrderId;

    /**
     * Holds a single Long, like fscOrderId, yet it is a separate field that takes part in equality
     * and hashing on its own.
     */
    private Long fscOrderIds;

    public Long getId() {
        return id;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getAcceptOrderId() {
        return acceptOrderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getExtOrderNo() {
        return extOrderNo;
    }

    public String getAcceptOrderNo() {
        return acceptOrderNo;
    }

    public Long getFscOrderId() {
        return fscOrderId;
    }

    public Long getFscOrderIds() {
        return fscOrderIds;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setAcceptOrderId(Long acceptOrderId) {
        this.acceptOrderId = acceptOrderId;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setExtOrderNo(String extOrderNo) {
        this.extOrderNo = extOrderNo;
    }

    public void setAcceptOrderNo(String acceptOrderNo) {
        this.acceptOrderNo = acceptOrderNo;
    }

    public void setFscOrderId(Long fscOrderId) {
        this.fscOrderId = fscOrderId;
    }

    public void setFscOrderIds(Long fscOrderIds) {
        this.fscOrderIds = fscOrderIds;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DycProFscOrderRelationDTO)) return false;
        final DycProFscOrderRelationDTO other = (DycProFscOrderRelationDTO) o;
        // Asks the other object whether it accepts this type too, so a subclass that overrides
        // canEqual is never equal to a plain instance, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$orderId = this.getOrderId();
        final Object other$orderId = other.getOrderId();
        if (this$orderId == null ? other$orderId != null : !this$orderId.equals(other$orderId)) return false;
        final Object this$acceptOrderId = this.getAcceptOrderId();
        final Object other$acceptOrderId = other.getAcceptOrderId();
        if (this$acceptOrderId == null ? other$acceptOrderId != null : !this$acceptOrderId.equals(other$acceptOrderId))
            return false;
        final Object this$orderNo = this.getOrderNo();
        final Object other$orderNo = other.getOrderNo();
        if (this$orderNo == null ? other$orderNo != null : !this$orderNo.equals(other$orderNo)) return false;
        final Object this$extOrderNo = this.getExtOrderNo();
        final Object other$extOrderNo = other.getExtOrderNo();
        if (this$extOrderNo == null ? other$extOrderNo != null : !this$extOrderNo.equals(other$extOrderNo))
            return false;
        final Object this$acceptOrderNo = this.getAcceptOrderNo();
        final Object other$acceptOrderNo = other.getAcceptOrderNo();
        if (this$acceptOrderNo == null ? other$acceptOrderNo != null : !this$acceptOrderNo.equals(other$acceptOrderNo))
            return false;
        final Object this$fscOrderId = this.getFscOrderId();
        final Object other$fscOrderId = other.getFscOrderId();
        if (this$fscOrderId == null ? other$fscOrderId != null : !this$fscOrderId.equals(other$fscOrderId))
            return false;
        final Object this$fscOrderIds = this.getFscOrderIds();
        final Object other$fscOrderIds = other.getFscOrderIds();
        if (this$fscOrderIds == null ? other$fscOrderIds != null : !this$fscOrderIds.equals(other$fscOrderIds))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields must override this to check its own type; otherwise a base
     * instance could compare equal to it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof DycProFscOrderRelationDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // A null field counts as 43. With every field null, the first two steps give 1*59+43=102,
        // then 102*59+43=6061; later steps keep multiplying by 59 and let int arithmetic wrap
        // silently.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $orderId = this.getOrderId();
        result = result * PRIME + ($orderId == null ? 43 : $orderId.hashCode());
        final Object $acceptOrderId = this.getAcceptOrderId();
        result = result * PRIME + ($acceptOrderId == null ? 43 : $acceptOrderId.hashCode());
        final Object $orderNo = this.getOrderNo();
        result = result * PRIME + ($orderNo == null ? 43 : $orderNo.hashCode());
        final Object $extOrderNo = this.getExtOrderNo();
        result = result * PRIME + ($extOrderNo == null ? 43 : $extOrderNo.hashCode());
        final Object $acceptOrderNo = this.getAcceptOrderNo();
        result = result * PRIME + ($acceptOrderNo == null ? 43 : $acceptOrderNo.hashCode());
        final Object $fscOrderId = this.getFscOrderId();
        result = result * PRIME + ($fscOrderId == null ? 43 : $fscOrderId.hashCode());
        final Object $fscOrderIds = this.getFscOrderIds();
        result = result * PRIME + ($fscOrderIds == null ? 43 : $fscOrderIds.hashCode());
        return result;
    }

    /**
     * Builds the text from the getters, so a null field prints as null, and any new field shows up
     * here only if it is added by hand.
     */
    public String toString() {
        return "DycProFscOrderRelationDTO(id=" + this.getId() + ", orderId=" + this.getOrderId() + ", acceptOrderId=" + this.getAcceptOrderId() + ", orderNo=" + this.getOrderNo() + ", extOrderNo=" + this.getExtOrderNo() + ", acceptOrderNo=" + this.getAcceptOrderNo() + ", fscOrderId=" + this.getFscOrderId() + ", fscOrderIds=" + this.getFscOrderIds() + ")";
    }
}
