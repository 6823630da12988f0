/*
 * Integration tests for tasks whose function uses an uploaded complex template. Each test
 * registers a stub data service, commits a task through task/commit, waits for the task to end,
 * and then opens the produced file in the local file store. Excel output is read back with POI and
 * compared as row text, PDF output with the com.lowagie text extractor, and zipped output entry by
 * entry. The helpers build the JSON the stubs return and map file URLs to paths under STORE.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.quanovio.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * COMPLEX templates through task/commit: an uploaded template, a local data service, the file in the file store.
 */
class ComplexTemplateTaskTest extends WebTestBase {

    /**
     * Files written by the file store live under this relative directory. stored() maps the part
     * of a URL after /files/ onto it, and the PDF test writes its logo here.
     */
    private static final String STORE = "target/fdp/file-store";

    @Test
    void excelWithImage() throws Exception {
        // A JDK HTTP server bound to port 0 gets a free port, which is read back below into the
        // image URL; it serves a 4x4 black JPEG for the {{logo}} placeholder.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/logo.jpg", exchange -> {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            exchange.sendResponseHeaders(200, jpg.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpg.toByteArray());
            }
        });
        images.start();
        String imgUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/logo.jpg";
        List<JSONObject> rows = rows(2);
        // The second name holds & and <, so the output shows whether such characters pass through
        // the XML template fill unchanged.
        rows.get(1).put("name", "R&D <1>");
        JSONObject data = new JSONObject().fluentPut("rows", rows)
                .fluentPut("imgHolders", JSONArray.parseArray("[{\"placeholder\":\"{{logo}}\",\"imgUrl\":\"" + imgUrl + "\"}]"));
        try (DataServiceStub service = new DataServiceStub(body -> answer(data))) {
            JSONObject task = run(service, addComplexTemplate("excel.xml", resource("excel.xml"), 1));
            assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
            try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(stored(task)))) {
                Sheet sheet = book.getSheet("订单");
                // The expected text is the header, two data rows, and then two rows with no text
                // cells; text() prints a missing or empty row as [].
                assertEquals("[名称, 数量][名称0, 0][R&D <1>, 1][][]", text(sheet));
                XSSFPicture picture = (XSSFPicture) book.getSheetAt(0).getDrawingPatriarch().getShapes().get(0);
                XSSFClientAnchor anchor = picture.getClientAnchor();
                // The anchor is zero-based: the picture spans columns 0 to 2 and rows 4 to 5,
                // which are the fifth and sixth rows.
                assertEquals("0,4,2,5", anchor.getCol1() + "," + anchor.getRow1() + "," + anchor.getCol2() + "," + anchor.getRow2());
            }
        } finally {
            // The image server is stopped even when an assertion fails.
            images.stop(0);
        }
    }

    @Test
    void pdfWithChineseTextAndWatermark() throws Exception {
        // the template shows logo.png by its file name; the data lists its address twice
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", Paths.get(STORE, "logo.png").toFile());
        // The URL follows the same /files/ layout that stored() maps onto STORE.
        String imgUrl = "http://127.0.0.1:" + StandInServer.port() + "/files/logo.png";
        JSONObject data = new JSONObject().fluentPut("rows", rows(1)).fluentPut("waterHolders", "内部资料").fluentPut("imgHolders", new String[] {imgUrl, imgUrl});
        try (DataServiceStub service = new DataServiceStub(body -> answer(data))) {
            JSONObject task = run(service, addComplexTemplate("pdf.xml", resource("pdf.xml"), 3));
            assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
            PdfReader reader = new PdfReader(Files.newInputStream(stored(task)));
            String text = new PdfTextExtractor(reader).getTextFromPage(1);
            // 名称0 0 is the first row's name and quantity as they appear in the extracted text.
            assertTrue(text.contains("订单报表") && text.contains("名称0 0"), text);
            assertTrue(text.contains("内部资料"), text);
            // Page 1's resources must hold a single image XObject, so the repeated address is
            // embedded only once.
            assertEquals(1, reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());
        }
    }

    @Test
    void excelComplexZipsMergedPages() throws Exception {
        // 11 pages of 2 rows: more pages than partition threads, merged 10 to a file
        List<JSONObject> rows = rows(21);
        // The stub echoes the requested pageNo and slices two rows per page: page 1 gives rows 0
        // and 1, and page 11 gives subList(20, 21), which is only 名称20.
        try (DataServiceStub service = new DataServiceStub(body -> answer(new JSONObject().fluentPut("pageNo", body.getIntValue("pageNo"))
                .fluentPut("total", 11).fluentPut("recordsTotal", 21).fluentPut("rows", rows.subList(body.getIntValue("pageNo") * 2 - 2, Math.min(body.getIntValue("pageNo") * 2, 21)))))) {
            Long templateId = addComplexTemplate("excel.xml", resource("excel.xml"), 5);
            Path templateFile = templateFile(templateId);
            JSONObject task = run(service, templateId);
            assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
            assertEquals(21, task.getIntValue("successTotal"));
            // the stored template was found, so it is not stored again from its content
            assertEquals(templateFile, templateFile(templateId));
            Map<String, String> files = new TreeMap<>();
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(stored(task)))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(zip)))) {
                        // Each entry is keyed by its name from the last underscore on, such as
                        // _1.xlsx, and the TreeMap sorts the keys so the map's string is stable.
                        files.put(entry.getName().substring(entry.getName().lastIndexOf('_')), text(book.getSheetAt(0)));
                    }
                }
            }
            StringBuilder first = new StringBuilder("[名称, 数量]");
            for (int i = 0; i < 20; i++) {
                first.append("[名称").append(i).append(", ").append(i).append("]");
            }
            // Pages 1 to 10 put rows 0 to 19 in the first file, and page 11 puts row 20 in the
            // second; each file has its own header.
            assertEquals("{_1.xlsx=" + first + ", _2.xlsx=[名称, 数量][名称20, 20]}", files.toString());
        }
    }

    @Test
    void excelComplexOfMoreThanTenThousandRecordsKeepsItsTemplate() throws Exception {
        // 10001 rows, one past ten thousand, are served page by page by DataServiceStub.pages, and
        // every record must be counted as a success.
        try (DataServiceStub service = DataServiceStub.pages(rows(10001))) {
            JSONObject task = run(service, addComplexTemplate("excel.xml", resource("excel.xml"), 5));
            assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
            assertEquals(10001, task.getIntValue("successTotal"));
        }
    }

    @Test
    void nimbleFillsDataRulesAndValidations() throws Exception {
        // The data has two sheets. 数据 has ruleFlag 0, carries table rows, and adds a 等级 column
        // from grade tied to the level rule. 规则 has ruleFlag 1 and lists rule values per field
        // code: two for code and three for level.
        JSONObject data = JSONObject.parseObject("{\"tableName\":\"t\",\"sheetInfos\":["
                + "{\"sheetName\":\"数据\",\"headRowNo\":0,\"ruleFlag\":\"0\",\"tableData\":[{\"name\":\"苹果\",\"state\":\"有货\",\"grade\":\"A\"},"
                + "{\"name\":\"梨\",\"state\":\"缺货\",\"grade\":\"B\"}],"
                + "\"addColumnInfos\":[{\"headerName\":\"等级\",\"fieldName\":\"grade\",\"dataRuleField\":\"level\"}]},"
                + "{\"sheetName\":\"规则\",\"headRowNo\":0,\"ruleFlag\":\"1\",\"ruleInfos\":[{\"filedCode\":\"code\",\"ruleValues\":[\"c1\",\"c2\"]},"
                + "{\"filedCode\":\"level\",\"ruleValues\":[\"A\",\"B\",\"C\"]}],"
                + "\"addColumnInfos\":[{\"headerName\":\"等级\",\"fieldName\":\"level\"}]}]}");
        // This stub ignores the request body and returns the whole answer at once, with no paging
        // fields.
        try (DataServiceStub service = new DataServiceStub(body -> new JSONObject().fluentPut("code", "0").fluentPut("data", data).toJSONString())) {
            JSONObject task = run(service, addComplexTemplate("nimble.xlsx", resource("nimble.xlsx"), 6));
            assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
            try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(stored(task)))) {
                Sheet sheet = book.getSheet("数据");
                assertEquals("[名称, 状态, 等级][苹果, 有货, A][梨, 缺货, B]", text(sheet));
                // Rule columns are filled side by side. code has only two values, so the third
                // row's first cell is empty.
                assertEquals("[编码, 等级][c1, A][c2, B][, C]", text(book.getSheet("规则")));
                List<String> validations = new ArrayList<>();
                for (DataValidation validation : sheet.getDataValidations()) {
                    validations.add(validation.getRegions().getCellRangeAddress(0).formatAsString() + " " + validation.getValidationConstraint().getFormula1());
                }
                // Sorting by natural order makes the list independent of the order in which
                // getDataValidations returns them.
                validations.sort(null);
                // The first validation is an inline list on B2:B101 for the 状态 column. The second
                // is a list on C3:C30001 that refers to the three level values in B2:B4 of the 规则
                // sheet.
                assertEquals("[B2:B101 \"有货,缺货\", C3:C30001 '规则'!$B$2:$B$4]", validations.toString());
            }
        }
    }

    @Test
    void missingTemplateFileAndServiceErrors() throws Exception {
        // One page with one row, shared by the three template cases below.
        JSONObject data = new JSONObject().fluentPut("pageNo", 1).fluentPut("total", 1).fluentPut("recordsTotal", 1).fluentPut("rows", rows(1));
        try (DataServiceStub service = new DataServiceStub(body -> answer(data))) {
            // not in the store and no stored content: the task fails with the reason
            JSONObject task = run(service, addComplexTemplate("fileTemplate/bc1/missing.xlsx", 1));
            assertEquals(3, task.getIntValue("taskStatus"));
            assertTrue(task.getString("failReason").contains("下载模板文件异常"), task.getString("failReason"));
            // not in the store but its content kept in the database: the content is used and stored again
            Long templateId = addComplexTemplate("excel.xml", resource("excel.xml"), 1);
            Path file = templateFile(templateId);
            Files.delete(file);
            task = run(service, templateId);
            assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
            // After the run, the detail reports a different path, and a file exists at that path.
            assertTrue(!file.equals(templateFile(templateId)) && Files.isRegularFile(templateFile(templateId)));
            // a header cell holding a number fails the page merge: the task fails instead of zipping nothing
            byte[] numberHeader = new String(resource("excel.xml"), StandardCharsets.UTF_8).replace("String\">数量", "Number\">2").getBytes(StandardCharsets.UTF_8);
            task = run(service, addComplexTemplate("excel.xml", numberHeader, 5));
            assertEquals(3, task.getIntValue("taskStatus"));
            assertTrue(task.getString("failReason").contains("合并分组失败"), task.getString("failReason"));
        }
        // A reply with code 1 and a message; the task's failReason must carry that message after
        // the flexible-table prefix.
        try (DataServiceStub service = new DataServiceStub(body -> "{\"code\":\"1\",\"message\":\"表格服务不可用\"}")) {
            JSONObject task = run(service, addComplexTemplate("nimble.xlsx", resource("nimble.xlsx"), 6));
            assertEquals(3, task.getIntValue("taskStatus"));
            assertTrue(task.getString("failReason").contains("灵活表格导出接口调用失败：表格服务不可用"), task.getString("failReason"));
        }
    }

    /** Registers the service and a function with the template, commits a task and waits (bounded) for it to end. */
    private JSONObject run(DataServiceStub service, Long templateId) throws Exception {
        // Each run registers a fresh service for the stub's URL and a function with a unique name
        // tied to the template, so tests never share functions.
        Long functionId = addFunction(unique("fn"), addService(service.url()), templateId);
        // The commit must answer code 0, and its data holds the task id that is passed to
        // awaitEnd.
        JSONObject committed = call("task/commit", new JSONObject().fluentPut("functionIds", new Long[] {functionId}).fluentPut("businessCenterId", "bc1"));
        assertEquals("0", committed.getString("code"), committed.toJSONString());
        return awaitEnd(committed.getJSONObject("data").getLong("taskId"));
    }

    private static List<JSONObject> rows(int count) {
        List<JSONObject> rows = new ArrayList<>();
        // Row i has name 名称i and qty i, starting at 0, so rows(2) gives 名称0/0 and 名称1/1.
        for (int i = 0; i < count; i++) {
            rows.add(new JSONObject().fluentPut("name", "名称" + i).fluentPut("qty", i));
        }
        return rows;
    }

    private static String answer(JSONObject data) {
        // Wraps the data in the success envelope with code "0" that these stubs return.
        return new JSONObject().fluentPut("code", "0").fluentPut("data", data).toJSONString();
    }

    private static byte[] resource(String name) throws Exception {
        // Reads a test resource from the /complex/ classpath folder, for example
        // /complex/excel.xml.
        return IOUtils.toByteArray(ComplexTemplateTaskTest.class.getResourceAsStream("/complex/" + name));
    }

    /** The task's file in the stand-in file store (its URL ends with the stored path). */
    private static Path stored(JSONObject task) {
        return stored(task.getString("url"));
    }

    private static Path stored(String url) {
        // Keeps the part after /files/, so a URL ending in /files/a/b.xlsx maps to
        // target/fdp/file-store/a/b.xlsx.
        return Paths.get(STORE, url.substring(url.indexOf("/files/") + "/files/".length()));
    }

    private Path templateFile(Long templateId) throws Exception {
        // Asks fileTemplate/detail for the template's stored URL and maps it to a path under
        // STORE.
        return stored(call("fileTemplate/detail", new JSONObject().fluentPut("fileTemplateId", templateId)).getJSONObject("data").getString("fileTemplateUrl"));
    }

    private static String text(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        StringBuilder text = new StringBuilder();
        // Walks every row up to the last one. A missing row prints [], and only existing cells are
        // listed, each formatted as displayed, so the header row of excel.xml reads [名称, 数量].
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            List<String> cells = new ArrayList<>();
            if (sheet.getRow(r) != null) {
                sheet.getRow(r).forEach(cell -> cells.add(formatter.formatCellValue(cell)));
            }
            text.append(cells);
        }
        return text.toString();
    }
}
