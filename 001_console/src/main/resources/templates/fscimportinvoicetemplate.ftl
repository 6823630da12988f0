<?xml version="1.0" encoding="UTF-8"?>
<?mso-application progid="Excel.Sheet"?>
<Workbook xmlns="urn:schemas-microsoft-com:office:spreadsheet"
          xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">
 <Worksheet ss:Name="发票导入">
  <Table>
   <Row>
    <Cell><Data ss:Type="String">结算单编号</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInfo.fscOrderNo)!}</Data></Cell>
    <Cell><Data ss:Type="String">采购单位</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInfo.purchaserName)!}</Data></Cell>
    <Cell><Data ss:Type="String">供应商</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInfo.supplierName)!}</Data></Cell>
    <Cell><Data ss:Type="String">结算金额</Data></Cell>
    <Cell><Data ss:Type="Number">${(fscOrderInfo.totalAmount?c)!0}</Data></Cell>
   </Row>
   <Row>
    <Cell><Data ss:Type="String">发票抬头</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInvoiceInfo.invoiceTitle)!}</Data></Cell>
    <Cell><Data ss:Type="String">纳税人识别号</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInvoiceInfo.taxNo)!}</Data></Cell>
    <Cell><Data ss:Type="String">开户银行</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInvoiceInfo.bank)!}</Data></Cell>
    <Cell><Data ss:Type="String">银行账号</Data></Cell>
    <Cell><Data ss:Type="String">${(fscOrderInvoiceInfo.account)!}</Data></Cell>
    <Cell><Data ss:Type="String">开票金额</Data></Cell>
    <Cell><Data ss:Type="Number">${(fscOrderInvoiceInfo.amount?c)!0}</Data></Cell>
   </Row>
   <Row>
    <Cell><Data ss:Type="String">序号</Data></Cell>
    <Cell><Data ss:Type="String">商品名称</Data></Cell>
    <Cell><Data ss:Type="String">规格型号</Data></Cell>
    <Cell><Data ss:Type="String">单位</Data></Cell>
    <Cell><Data ss:Type="String">数量</Data></Cell>
    <Cell><Data ss:Type="String">单价</Data></Cell>
    <Cell><Data ss:Type="String">金额</Data></Cell>
   </Row>
<#list fscOrderItemInfoList![] as item>
   <Row>
    <Cell><Data ss:Type="Number">${item?counter}</Data></Cell>
    <Cell><Data ss:Type="String">${(item.skuName)!}</Data></Cell>
    <Cell><Data ss:Type="String">${(item.spec)!}</Data></Cell>
    <Cell><Data ss:Type="String">${(item.unit)!}</Data></Cell>
    <Cell><Data ss:Type="Number">${(item.quantity?c)!0}</Data></Cell>
    <Cell><Data ss:Type="Number">${(item.price?c)!0}</Data></Cell>
    <Cell><Data ss:Type="Number">${(item.amount?c)!0}</Data></Cell>
   </Row>
</#list>
  </Table>
 </Worksheet>
</Workbook>
