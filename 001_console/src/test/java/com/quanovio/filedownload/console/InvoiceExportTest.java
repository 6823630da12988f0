/*
 * Tests the custom invoice export endpoint against a DataServiceStub that gives every request one
 * fixed answer. On success, the endpoint reports a finished task whose workbook in the file store
 * holds the order, invoice and item values, and task/detail agrees. On failure, a missing
 * functionCode or an error answer from the service is refused with a message.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/**
 * api/task/custom/fscInvoiceForOrderExport: one call of the function's data service rendered through
 * templates/fscimportinvoicetemplate.ftl into an .xlsx in the file store.
 */
class InvoiceExportTest extends WebTestBase {

    /**
     * Path relative to what WebTestBase.call posts to.
     */
    private static final String EXPORT = "api/task/custom/fscInvoiceForOrderExport";

    /**
     * Creates a fresh function bound to a stub that answers serviceAnswer to every request. The
     * stub is closed when this returns, so the export must complete within the call.
     */
    private JSONObject export(String serviceAnswer) throws Exception {
        try (DataServiceStub service = new DataServiceStub(body -> serviceAnswer)) {
            String code = unique("inv");
            addFunction(code, addService(service.url()), addGeneralTemplate("[{\"headName\":\"a\",\"headOrder\":1,\"rspKey\":\"a\"}]", 1));
            // requestParam is passed as a JSON string, not as a nested object.
            return call(EXPORT, new JSONObject().fluentPut("functionCode", code).fluentPut("userId", "1")
                    .fluentPut("businessCenterId", "bc1").fluentPut("requestParam", "{\"orderId\":7}"));
        }
    }

    @Test
    void exportWritesOrderInvoiceAndItemsToTheStore() throws Exception {
        JSONObject data = new JSONObject()
                .fluentPut("fscOrderInfo", new JSONObject().fluentPut("fscOrderNo", "FSC-001").fluentPut("totalAmount", 30))
                .fluentPut("fscOrderInvoiceInfo", new JSONObject().fluentPut("invoiceTitle", "测试公司").fluentPut("taxNo", "T123"))
                .fluentPut("fscOrderItemInfoList", new JSONArray()
                        .fluentAdd(new JSONObject().fluentPut("skuName", "笔").fluentPut("quantity", 2).fluentPut("amount", 10))
                        .fluentAdd(new JSONObject().fluentPut("skuName", "纸").fluentPut("quantity", 4).fluentPut("amount", 20)));
        JSONObject answer = export(new JSONObject().fluentPut("code", "0").fluentPut("data", data).toJSONString());

        assertEquals("0", answer.getString("code"), answer.toJSONString());
        // The task is already finished (status 2) in the answer itself.
        assertEquals(2, answer.getJSONObject("data").getIntValue("taskStatus"));
        // The url in the answer is relative to the file store.
        File file = new File("target/fdp/file-store", answer.getJSONObject("data").getString("url"));
        List<String> cells = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                // Only presence is checked, so the template layout can move cells without breaking
                // the test.
                row.forEach(cell -> cells.add(cell.toString()));
            }
        }
        assertTrue(cells.containsAll(java.util.Arrays.asList("FSC-001", "测试公司", "T123", "笔", "纸")), cells.toString());
        JSONObject task = call("task/detail", new JSONObject().fluentPut("taskId", answer.getJSONObject("data").getLong("taskId")));
        assertEquals(2, task.getJSONObject("data").getIntValue("taskStatus"), task.toJSONString());
    }

    @Test
    void blankFunctionCodeOrFailingServiceAnswersFail() throws Exception {
        // Without functionCode the endpoint refuses before any function or service is looked up.
        JSONObject blank = call(EXPORT, new JSONObject().fluentPut("userId", "1").fluentPut("businessCenterId", "bc1"));
        assertEquals("functionCode is null", blank.getString("message"));

        // The stub's code "1" is reported with the endpoint's own message, not the stub's "down".
        JSONObject failed = export("{\"code\":\"1\",\"message\":\"down\"}");
        assertEquals("1", failed.getString("code"));
        assertEquals("导出失败，请联系后台管理员处理：调用数据服务异常。", failed.getString("message"));
    }
}
