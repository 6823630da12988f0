/*
 * Drives the fileTemplate endpoints through the HTTP layer and checks the results both in the
 * responses and directly in the template table through JdbcTemplate. One test walks a whole
 * lifecycle whose steps depend on each other: upload, add a COMPLEX template from the stored path
 * and a GENERAL one from a mapping, list and page, detail, update both, select list, backup of
 * cleared content, and delete. A second test checks refusals: a .txt upload, empty or broken
 * mappings, and deleting a template a function still uses. A nested class reruns detail under OBS
 * storage properties.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.TestPropertySource;

class TemplateControllerTest extends WebTestBase {

    /**
     * A one-column mapping; the update and refusal checks derive their variants from it.
     */
    private static final String MAPPING = "[{\"headName\":\"A\",\"headOrder\":1,\"rspKey\":\"a\"}]";

    /**
     * Reads file_template_content and mapping straight from the table, which the HTTP answers
     * checked here don't expose.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * A multipart upload rather than a JSON post, so it uses mvc directly instead of call, then
     * parses the answer the same way.
     */
    private JSONObject upload(String fileName, String content) throws Exception {
        return JSON.parseObject(mvc.perform(multipart("/fileDownloadPlatform/fileTemplate/upload")
                        .file(new MockMultipartFile("file", fileName, "application/octet-stream", content.getBytes(StandardCharsets.UTF_8)))
                        .param("businessCenterId", "bc1"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject list(String name) throws Exception {
        // pageSize 1 returns a single row while recordsTotal still counts every match, which lets
        // the test check paging and take one id by name.
        return call("fileTemplate/list", new JSONObject().fluentPut("fileTemplateName", name).fluentPut("pageSize", 1)).getJSONObject("data");
    }

    private String content(Long id) {
        // Throws from queryForObject if no row matches the id, so a missing template fails the
        // test here.
        return jdbc.queryForObject("SELECT file_template_content FROM template WHERE template_id = ?", String.class, id);
    }

    @Test
    void uploadAddUpdateDetailListSelectBackupAndDelete() throws Exception {
        // A unique prefix means listing by it counts only this test's two templates.
        String prefix = unique("tpljob");
        JSONObject uploaded = upload("report.xml", "<xml>one</xml>");
        assertEquals("0", uploaded.getString("code"), uploaded.toJSONString());
        // The upload answers a stored path, not the bare name; it is passed back unchanged as
        // originalFileTemplateName when adding.
        String path = uploaded.getJSONObject("data").getString("originalFileTemplateName");
        assertTrue(path.endsWith("report.xml"), path);

        JSONObject added = call("fileTemplate/add", new JSONObject().fluentPut("fileTemplateName", prefix + "-complex")
                .fluentPut("fileTemplateType", 2).fluentPut("targetFileType", 1).fluentPut("businessCenterId", "bc1")
                .fluentPut("originalFileTemplateName", path));
        assertEquals("0", added.getString("code"), added.toJSONString());
        // This add's answer is not checked; the list by its exact name below fails if it was
        // refused.
        call("fileTemplate/add", new JSONObject().fluentPut("fileTemplateName", prefix + "-general").fluentPut("fileTemplateType", 1)
                .fluentPut("targetFileType", 4).fluentPut("businessCenterId", "bc1").fluentPut("mapping", MAPPING));

        JSONObject page = list(prefix);
        // Listing by the bare prefix matches both names, so the name filter matches part of a
        // name; only one row comes back because pageSize is 1.
        assertEquals(2, page.getIntValue("recordsTotal"), page.toJSONString());
        assertEquals(1, page.getJSONArray("rows").size());
        Long complex = list(prefix + "-complex").getJSONArray("rows").getJSONObject(0).getLong("fileTemplateId");
        Long general = list(prefix + "-general").getJSONArray("rows").getJSONObject(0).getLong("fileTemplateId");
        // Adding a COMPLEX template stores the uploaded file's text in file_template_content.
        assertEquals("<xml>one</xml>", content(complex));

        JSONObject detail = call("fileTemplate/detail", new JSONObject().fluentPut("fileTemplateId", complex));
        assertEquals("0", detail.getString("code"), detail.toJSONString());
        JSONObject data = detail.getJSONObject("data");
        assertEquals(prefix + "-complex", data.getString("fileTemplateName"));
        assertEquals(2, data.getIntValue("fileTemplateType"));
        assertEquals(1, data.getIntValue("targetFileType"));
        // Detail returns only the last segment of the stored path, e.g. a/b/report.xml gives
        // report.xml.
        assertEquals(path.substring(path.lastIndexOf('/') + 1), data.getString("originalFileTemplateName"));

        // an update with a new upload reads the new file's content
        String newPath = upload("report2.xml", "<xml>two</xml>").getJSONObject("data").getString("originalFileTemplateName");
        JSONObject updated = call("fileTemplate/update", new JSONObject().fluentPut("fileTemplateId", complex)
                .fluentPut("fileTemplateName", prefix + "-complex2").fluentPut("fileTemplateType", 2).fluentPut("targetFileType", 3)
                .fluentPut("businessCenterId", "bc1").fluentPut("originalFileTemplateName", newPath));
        assertEquals("0", updated.getString("code"), updated.toJSONString());
        // Checked straight after the update and before any backup, so the update itself wrote the
        // new content.
        assertEquals("<xml>two</xml>", content(complex));
        data = call("fileTemplate/detail", new JSONObject().fluentPut("fileTemplateId", complex)).getJSONObject("data");
        assertEquals(prefix + "-complex2", data.getString("fileTemplateName"));
        assertEquals(3, data.getIntValue("targetFileType"));
        // a GENERAL template has no file name to send
        String mapping2 = MAPPING.replace("\"A\"", "\"B\"");
        JSONObject generalUpdated = call("fileTemplate/update", new JSONObject().fluentPut("fileTemplateId", general)
                .fluentPut("fileTemplateName", prefix + "-general").fluentPut("fileTemplateType", 1).fluentPut("targetFileType", 4)
                .fluentPut("businessCenterId", "bc1").fluentPut("mapping", mapping2));
        assertEquals("0", generalUpdated.getString("code"), generalUpdated.toJSONString());
        // The mapping column must hold the sent string character for character.
        assertEquals(mapping2, jdbc.queryForObject("SELECT mapping FROM template WHERE template_id = ?", String.class, general));

        // select/list takes an empty body and answers a plain array in data; the GENERAL template
        // must be among its entries.
        JSONArray select = call("fileTemplate/select/list", new JSONObject()).getJSONArray("data");
        assertTrue(select.stream().anyMatch(o -> general.equals(((JSONObject) o).getLong("fileTemplateId"))), select.toJSONString());

        // Clearing the content by SQL makes the backup observable: it must restore the second
        // upload's text.
        jdbc.update("UPDATE template SET file_template_content = NULL WHERE template_id = ?", complex);
        assertEquals("0", call("fileTemplate/backup", new JSONObject()).getString("code"));
        assertEquals("<xml>two</xml>", content(complex));

        assertEquals("0", call("fileTemplate/delete", new JSONObject().fluentPut("fileTemplateId", general)).getString("code"));
        // After the GENERAL template is deleted, only the COMPLEX one still matches the prefix.
        assertEquals(1, list(prefix).getIntValue("recordsTotal"));
    }

    @Test
    void refusals() throws Exception {
        // A .txt upload is refused, so no stored path is produced.
        assertEquals("FDS100009", upload("notes.txt", "x").getString("code"));
        // body is reused and fluentPut changes it in place, so the second add sends the broken
        // mapping in place of the empty one.
        JSONObject body = new JSONObject().fluentPut("fileTemplateName", unique("tplbad")).fluentPut("fileTemplateType", 1)
                .fluentPut("targetFileType", 1).fluentPut("businessCenterId", "bc1");
        assertEquals("FDS100006", call("fileTemplate/add", body.fluentPut("mapping", "")).getString("code"));
        // A truncated JSON mapping gets a different code from an empty one.
        assertEquals("FDS100012", call("fileTemplate/add", body.fluentPut("mapping", "[{\"headName\":")).getString("code"));

        // addFunction ties this template to a function, which is what blocks its deletion.
        Long used = addGeneralTemplate(MAPPING, 1);
        addFunction(unique("fntpl"), addService("http://127.0.0.1:1/tpl"), used);
        JSONObject refused = call("fileTemplate/delete", new JSONObject().fluentPut("fileTemplateId", used));
        // The refusal uses the generic code 1, BaseResponse.FAIL_CODE, and detail afterwards still
        // answers 0, so nothing was removed.
        assertEquals("1", refused.getString("code"), refused.toJSONString());
        assertEquals("0", call("fileTemplate/detail", new JSONObject().fluentPut("fileTemplateId", used)).getString("code"));
    }

    /**
     * Extends WebTestBase again so its TestPropertySource switches file storage to OBS with a
     * fixed access url; different properties give this class its own Spring context.
     */
    @Nested
    @TestPropertySource(properties = {"plugin.file.type=OBS", "plugin.file.obs.accessUrl=http://obs.test/files"})
    class ObsStorage extends WebTestBase {

        @Test
        void detailGivesTheObsAddress() throws Exception {
            // Uploads the bytes and adds them as a COMPLEX template in one step.
            Long id = addComplexTemplate("obs.xml", "<xml/>".getBytes(StandardCharsets.UTF_8), 1);
            JSONObject data = call("fileTemplate/detail", new JSONObject().fluentPut("fileTemplateId", id)).getJSONObject("data");
            // The detail url must start with the configured access url followed by fileTemplate/.
            assertTrue(data.getString("fileTemplateUrl").startsWith("http://obs.test/files/fileTemplate/"), data.toJSONString());
        }
    }
}
