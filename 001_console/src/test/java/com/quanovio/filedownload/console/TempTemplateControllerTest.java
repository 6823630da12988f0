/*
 * Exercises the temp/template endpoints end to end through the WebTestBase helpers. It covers
 * listing a function's template columns, reading the template type, and adding, listing, reading,
 * editing and deleting a user's temp templates, then committing an export task that uses one.
 * Before each test a DataServiceStub serving one row is started, and a service, a three-column
 * GENERAL template and a function are registered under a fresh code; the stub is closed after the
 * test. Mappings are built from flat headName, headOrder, rspKey triples, and columns strips what
 * the stored mapping adds so both sides compare equal.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TempTemplateControllerTest extends WebTestBase {

    /**
     * The GENERAL template's mapping: three columns keyed name, age and city with head orders 1 to
     * 3, one for each key of the stub row set up below.
     */
    private static final String MAPPING = "[{\"headName\":\"名称\",\"headOrder\":1,\"rspKey\":\"name\"},"
            + "{\"headName\":\"年龄\",\"headOrder\":2,\"rspKey\":\"age\"},{\"headName\":\"城市\",\"headOrder\":3,\"rspKey\":\"city\"}]";

    /**
     * A new stub per test, closed in stop, so no test reads another's data.
     */
    private DataServiceStub data;
    private String code;
    /**
     * Every temp template in these tests is added under this function.
     */
    private Long functionId;

    @BeforeEach
    void function() throws Exception {
        // The only row the stub serves; the export test expects exactly these values in its data
        // line.
        Map<String, Object> row = new JSONObject().fluentPut("name", "Ann").fluentPut("age", 30).fluentPut("city", "Oslo");
        data = DataServiceStub.pages(Collections.singletonList(row));
        // A fresh code keeps this test's function apart from others in the shared database, so
        // lookups by code find only it.
        code = unique("tt");
        // Order is required: the service needs the stub's url, and the function needs both the
        // service id and the template id.
        functionId = addFunction(code, addService(data.url()), addGeneralTemplate(MAPPING, 1));
    }

    @AfterEach
    void stop() {
        data.close();
    }

    /** Adds a temp template of the user with the columns (headName, headOrder, rspKey triples). */
    private Integer add(String userId, String fileName, Object... columns) throws Exception {
        // Each temp template gets menuCode m1 and tabCode t1; qryList later checks that tabCode t1
        // comes back.
        JSONObject added = call("temp/template/add", new JSONObject().fluentPut("functionId", functionId).fluentPut("userId", userId)
                .fluentPut("menuCode", "m1").fluentPut("tabCode", "t1").fluentPut("fileName", fileName).fluentPut("mappingList", mapping(columns)));
        // Failing here with the whole response as the message shows a rejected add at once,
        // instead of a null id surfacing later.
        assertEquals("0", added.getString("code"), added.toJSONString());
        return added.getJSONObject("data").getInteger("tempTemplateId");
    }

    private static JSONArray mapping(Object... columns) {
        JSONArray list = new JSONArray();
        // Reads the arguments three at a time, so (a, 1, x, b, 2, y) gives two column objects; a
        // trailing partial triple throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 3) {
            list.add(new JSONObject().fluentPut("headName", columns[i]).fluentPut("headOrder", columns[i + 1]).fluentPut("rspKey", columns[i + 2]));
        }
        return list;
    }

    /** The columns of a stored mapping, without the (empty) value rules it carries. */
    private static JSONArray columns(JSONArray mappingList) {
        // The key is removed from the response's own objects, so the list passed in is changed as
        // well as returned.
        mappingList.forEach(item -> ((JSONObject) item).remove("valueChangeRule"));
        return mappingList;
    }

    private JSONObject detail(Integer id) throws Exception {
        // The detail request names the id templateId, although add answers it as tempTemplateId.
        return call("temp/template/qryDetail", new JSONObject().fluentPut("templateId", id));
    }

    @Test
    void qryAttrsByFuncListsTheTemplateColumnsByIdAndByCode() throws Exception {
        // Runs the same checks twice, looking the function up once by functionId and once by
        // functionCode, so both lookups must give the same field list.
        for (JSONObject req : Arrays.asList(new JSONObject().fluentPut("functionId", functionId), new JSONObject().fluentPut("functionCode", code))) {
            JSONObject rsp = call("temp/template/qryAttrsByFunc", req);
            assertEquals("0", rsp.getString("code"), rsp.toJSONString());
            JSONArray fields = rsp.getJSONObject("data").getJSONArray("fieldList");
            assertEquals(3, fields.size());
            // Index 1 must be the headOrder 2 column with exactly these three keys, so fields come
            // back in head order and carry nothing else.
            assertEquals(new JSONObject().fluentPut("headName", "年龄").fluentPut("headOrder", 2).fluentPut("rspKey", "age"), fields.getJSONObject(1));
        }
    }

    @Test
    void getTemplateTypeAnswersGeneral() throws Exception {
        JSONObject rsp = call("temp/template/getTemplateType", new JSONObject().fluentPut("functionCode", code));
        assertEquals("0", rsp.getString("code"), rsp.toJSONString());
        // 1 is the fileTemplateType that addGeneralTemplate sends, so the answer echoes the type
        // of the function's template.
        assertEquals(1, rsp.getIntValue("data"));
    }

    @Test
    void qryListListsTheUsersTempTemplatesOfTheFunctionOnly() throws Exception {
        String user = unique("u");
        Integer own = add(user, "mine", "名称", 1, "name");
        // A second user's template under the same function must not show up in the first user's
        // list.
        add(unique("other"), "theirs", "名称", 1, "name");
        JSONObject rsp = call("temp/template/qryList", new JSONObject().fluentPut("functionCode", code).fluentPut("userId", user));
        assertEquals("0", rsp.getString("code"), rsp.toJSONString());
        JSONArray list = rsp.getJSONObject("data").getJSONArray("templateList");
        assertEquals(1, list.size());
        assertEquals(own, list.getJSONObject(0).getInteger("tempTemplateId"));
        assertEquals("mine", list.getJSONObject(0).getString("fileName"));
        assertEquals("t1", list.getJSONObject(0).getString("tabCode"));
    }

    @Test
    void qryDetailGivesFileNameAndMappingInHeadOrder() throws Exception {
        // Columns are added in head order 3 then 1, and the expected mapping lists 1 then 3, so
        // qryDetail must sort by headOrder rather than keep insertion order.
        JSONObject rsp = detail(add(unique("u"), "detail", "城市", 3, "city", "名称", 1, "name"));
        assertEquals("0", rsp.getString("code"), rsp.toJSONString());
        assertEquals("detail", rsp.getJSONObject("data").getString("fileName"));
        assertEquals(mapping("名称", 1, "name", "城市", 3, "city"), columns(rsp.getJSONObject("data").getJSONArray("mappingList")));
    }

    @Test
    void editChangesFileNameAndMapping() throws Exception {
        Integer id = add(unique("u"), "before", "名称", 1, "name");
        // The edit sends only the age column, and detail must then show only that column, so the
        // mapping is replaced rather than merged.
        JSONObject rsp = call("temp/template/edit", new JSONObject().fluentPut("templateId", id).fluentPut("fileName", "after")
                .fluentPut("mappingList", mapping("年龄", 2, "age")));
        assertEquals("0", rsp.getString("code"), rsp.toJSONString());
        JSONObject data = detail(id).getJSONObject("data");
        assertEquals("after", data.getString("fileName"));
        assertEquals(mapping("年龄", 2, "age"), columns(data.getJSONArray("mappingList")));
    }

    @Test
    void deleteRemovesIt() throws Exception {
        Integer id = add(unique("u"), "gone", "名称", 1, "name");
        assertEquals("0", call("temp/template/delete", new JSONObject().fluentPut("templateId", id)).getString("code"));
        // Any non-zero code passes here; the exact code for an unknown id is checked in the
        // failure test.
        assertNotEquals("0", detail(id).getString("code"));
    }

    @Test
    void commitWithTempTemplateWritesItsColumnsUnderItsFileName() throws Exception {
        // A unique file name lets the url check below pick out this export among the others in the
        // shared file store.
        String fileName = unique("export");
        Integer id = add(unique("u"), fileName, "城市", 3, "city", "名称", 1, "name");
        JSONObject committed = call("task/commit", new JSONObject().fluentPut("functionIds", Collections.singletonList(functionId))
                .fluentPut("tempTemplateId", id));
        assertEquals("0", committed.getString("code"), committed.toJSONString());
        // awaitEnd returns after 60 seconds even if the task is still in status 1, so a hung task
        // fails the next assertion with its detail printed.
        JSONObject task = awaitEnd(committed.getJSONObject("data").getLong("taskId"));
        assertEquals(2, task.getIntValue("taskStatus"), task.toJSONString());
        String url = task.getString("url");
        // The url must end with an underscore, the file name, optional digits and .xlsx, e.g.
        // ..._exportab12cd34.xlsx or ..._exportab12cd342.xlsx.
        assertTrue(url.matches(".*_" + fileName + "\\d*\\.xlsx"), url);
        Path file = Paths.get("target/fdp/file-store", url.substring(url.indexOf("/files/") + "/files/".length()));
        // headRowNumber(0) makes EasyExcel return the header as data, so rows.get(0) is the header
        // row and rows.get(1) the first data row.
        List<Map<Integer, String>> rows = EasyExcel.read(file.toFile()).headRowNumber(0).sheet().doReadSync();
        // The header has one extra leading column, then only the temp template's two columns in
        // head order (name, then city); age is left out although the function's GENERAL template
        // has it.
        assertEquals(Arrays.asList("序号", "名称", "城市"), Arrays.asList(rows.get(0).values().toArray()));
        // The data row has 1 in the leading column, then Ann and Oslo from the stub row; age 30 is
        // absent.
        assertEquals(Arrays.asList("1", "Ann", "Oslo"), Arrays.asList(rows.get(1).values().toArray()));
    }

    @Test
    void unknownFunctionOrTempTemplateAnswersAFailCodeWithAMessage() throws Exception {
        // The body carries neither functionId nor functionCode, which gives the first failure
        // case.
        JSONObject body = new JSONObject().fluentPut("userId", "u").fluentPut("fileName", "f").fluentPut("mappingList", mapping("名称", 1, "name"));
        // one function lookup serves qryAttrsByFunc, getTemplateType, add and qryList
        assertFail("FDS100701", call("temp/template/add", body), "add");
        // fluentPut changes body itself, so this call sends the same fields plus an unknown
        // functionCode and must get a different code from the missing-function case.
        assertFail("FDS100402", call("temp/template/add", body.fluentPut("functionCode", unique("none"))), "add");
        for (String path : Arrays.asList("qryDetail", "edit", "delete")) {
            // No added template reaches Integer.MAX_VALUE as an id. fileName is sent so edit's
            // body is otherwise complete, and all three paths must answer the same code.
            assertFail("FDS100004", call("temp/template/" + path, new JSONObject().fluentPut("templateId", Integer.MAX_VALUE).fluentPut("fileName", "f")), path);
        }
    }

    private static void assertFail(String code, JSONObject rsp, String path) {
        // The path and the full response go into the message, so a failing loop pass names the
        // endpoint.
        assertEquals(code, rsp.getString("code"), path + rsp);
        assertTrue(rsp.getString("message").length() > 0, path + rsp);
    }
}
