/*
 * Tests the configuration export and import endpoints end to end. Setup goes through the
 * WebTestBase helpers, and results are checked in three places: the JSON answers, the tables (read
 * directly with JdbcTemplate) and the file store under STORE. The first test exports four
 * functions and inspects the zip. It then deletes the functions and a template file, imports the
 * zip from a store path and from an http URL, and checks how the overwrite flag behaves. The
 * second test checks the refusal messages, and that a failing import leaves no rows and no
 * unzipped files behind.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;

class ConfigurationControllerTest extends WebTestBase {

    /**
     * Single-entry column mapping used for every general template here, with headOrder 1 and
     * rspKey name.
     */
    private static final String MAPPING = "[{\"headName\":\"名称\",\"headOrder\":1,\"rspKey\":\"name\"}]";
    /**
     * Body of the complex template; after import its exact bytes are compared to prove the file
     * was restored from the zip.
     */
    private static final String XML = "<?xml version=\"1.0\"?><Workbook>${name}</Workbook>";
    /**
     * Root that export's configFilePath and every file_template_name are resolved against.
     */
    private static final Path STORE = Paths.get("target/fdp/file-store");

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Reads the whole function_define row; queryForMap throws unless exactly one row matches, so
     * this also asserts the function exists.
     */
    private Map<String, Object> function(Long id) {
        return jdbc.queryForMap("SELECT * FROM function_define WHERE function_id = ?", id);
    }

    /**
     * Fails the test unless the import answers code "0", with the full answer as the failure
     * message.
     */
    private JSONObject importPath(String path, boolean overwrite) throws Exception {
        JSONObject rsp = call("configuration/import", new JSONObject().fluentPut("configFilePath", path).fluentPut("overwrite", overwrite));
        assertEquals("0", rsp.getString("code"), rsp.toJSONString());
        return rsp;
    }

    @Test
    void exportZipsTheFunctionsAndImportReadsThemBack() throws Exception {
        // The address is only stored, exported and compared; nothing in this test calls it.
        Long serviceId = addService("http://127.0.0.1:1/data");
        String code1 = unique("cfg");
        String code3 = unique("cfg");
        Long f1 = addFunction(code1, serviceId, addGeneralTemplate(MAPPING, 1));
        Long f2 = addFunction(unique("cfg"), serviceId, addComplexTemplate("cfg.xml", XML.getBytes(StandardCharsets.UTF_8), 1));
        Long f3 = addFunction(code3, serviceId, addGeneralTemplate(MAPPING, 1));
        Long f4 = addFunction(unique("cfg"), serviceId, addGeneralTemplate(MAPPING, 1));
        // Removing f4's template row is what makes f4 the one id that export reports in failCode.
        jdbc.update("DELETE FROM template WHERE template_id = ?", function(f4).get("template_id"));
        // Path relative to STORE; its last segment becomes the name of the zip entry.
        String templateFile = jdbc.queryForObject("SELECT file_template_name FROM template WHERE template_id = ?", String.class, function(f2).get("template_id"));

        // Functions are selected both by id (f1, f2, f4) and by code (f3); since f4 fails, the zip
        // should hold f1, f2 and f3.
        JSONObject exported = call("configuration/export", new JSONObject().fluentPut("functionIds", Arrays.asList(f1, f2, f4))
                .fluentPut("functionCodes", Collections.singletonList(code3)));
        assertEquals("0", exported.getString("code"), exported.toJSONString());
        assertEquals(Collections.singletonList(f4), exported.getJSONObject("data").getJSONArray("failCode").toJavaList(Long.class));
        String zipPath = exported.getJSONObject("data").getString("configFilePath");
        Set<String> entries = new TreeSet<>();
        // The zip sits under STORE at the relative path the export answered.
        try (ZipFile zip = new ZipFile(STORE.resolve(zipPath).toFile())) {
            zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).forEach(entries::add);
            // Each function gets a folder named by its id, holding a config.json with the service
            // and its http config.
            JSONObject config = JSON.parseObject(StreamUtils.copyToString(zip.getInputStream(zip.getEntry(f1 + "/config.json")), StandardCharsets.UTF_8));
            assertEquals(serviceId, config.getJSONObject("serviceDefineInfo").getLong("serviceId"));
            assertEquals("http://127.0.0.1:1/data", config.getJSONObject("httpServiceConfigInfo").getString("serviceAddress"));
        }
        // The complex template file is packed beside f2's config under its bare file name; for
        // example, a stored path ending in /x.xml gives the entry f2 + "/x.xml".
        String templateEntry = f2 + "/" + templateFile.substring(templateFile.lastIndexOf('/') + 1);
        // Exact set: no entry for f4, and no file entries for the general templates.
        assertEquals(new TreeSet<>(Arrays.asList(f1 + "/config.json", f2 + "/config.json", templateEntry, f3 + "/config.json")), entries);

        // the functions and the template file are gone: import brings them back with new services and templates
        jdbc.update("DELETE FROM function_define WHERE function_id IN (?, ?, ?)", f1, f2, f3);
        // With the stored file gone, the template content can only come back from the zip.
        Files.delete(STORE.resolve(templateFile));
        importPath(zipPath, false);
        for (Long id : Arrays.asList(f1, f2, f3)) {
            Map<String, Object> row = function(id);
            // Import inserts new services instead of reusing the old id, while copying the address
            // from the zip.
            assertNotEquals(serviceId, ((Number) row.get("service_id")).longValue());
            assertEquals("http://127.0.0.1:1/data", jdbc.queryForObject("SELECT service_address FROM http_service_config WHERE service_id = ?", String.class, row.get("service_id")));
        }
        // The restored file may get a new name, so it is found through f2's new template row.
        String imported = jdbc.queryForObject("SELECT file_template_name FROM template WHERE template_id = ?", String.class, function(f2).get("template_id"));
        assertEquals(XML, new String(Files.readAllBytes(STORE.resolve(imported)), StandardCharsets.UTF_8));

        // overwrite false leaves an existing function, overwrite true updates it
        jdbc.update("UPDATE function_define SET function_name = 'renamed' WHERE function_id = ?", f1);
        Object templateOfF1 = function(f1).get("template_id");
        importPath(zipPath, false);
        // With overwrite false, an existing function keeps both its edited name and its template.
        assertEquals("renamed", function(f1).get("function_name"));
        assertEquals(templateOfF1, function(f1).get("template_id"));
        importPath(zipPath, true);
        // With overwrite true, the exported name (equal to code1) is written back and a new
        // template row is linked.
        assertEquals(code1, function(f1).get("function_name"));
        assertNotEquals(templateOfF1, function(f1).get("template_id"));

        // the same file given as an http URL
        jdbc.update("DELETE FROM function_define WHERE function_id = ?", f3);
        // The same zip fetched over http; this relies on StandInServer serving the store's files
        // under /files/.
        importPath("http://127.0.0.1:" + StandInServer.port() + "/files/" + zipPath, false);
        assertEquals(code3, function(f3).get("function_code"));
    }

    @Test
    void refusals() throws Exception {
        // Id -1 and a fresh code match no function, so export refuses instead of writing an empty
        // zip.
        JSONObject none = call("configuration/export", new JSONObject().fluentPut("functionIds", Collections.singletonList(-1L))
                .fluentPut("functionCodes", Collections.singletonList(unique("none"))));
        assertEquals("未获取到功能信息!", none.getString("message"));
        // An empty path is refused before any download is tried.
        JSONObject empty = call("configuration/import", new JSONObject().fluentPut("configFilePath", ""));
        assertEquals("配置文件路径不能为空！", empty.getString("message"));
        // A store path to a zip that was never written gives the empty-file message.
        JSONObject missing = call("configuration/import", new JSONObject().fluentPut("configFilePath",
                "fileDownloadPlatform/CONFIGURATION/" + unique("none") + ".zip"));
        assertEquals("下载文件失败，文件为空。", missing.getString("message"), missing.toJSONString());
        // Nothing answers on port 1, so the download error comes back as code "1" with the
        // exception prefix.
        JSONObject unreachable = call("configuration/import", new JSONObject().fluentPut("configFilePath", "http://127.0.0.1:1/none.zip"));
        assertEquals("1", unreachable.getString("code"), unreachable.toJSONString());
        assertTrue(unreachable.getString("message").startsWith("下载配置文件异常："), unreachable.toJSONString());

        // a config without its http config part fails after the template and service inserts: both roll back
        String name = unique("bad");
        Path zip = STORE.resolve("fileDownloadPlatform/CONFIGURATION/" + name + ".zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("-1/config.json"));
            // The config has functionInfo, serviceDefineInfo and templateInfo but no
            // httpServiceConfigInfo, so the import gets as far as the template and service inserts
            // before failing.
            out.write(new JSONObject().fluentPut("functionInfo", new JSONObject().fluentPut("functionId", -1).fluentPut("functionName", name))
                    .fluentPut("serviceDefineInfo", new JSONObject().fluentPut("serviceName", name))
                    .fluentPut("templateInfo", new JSONObject().fluentPut("templateName", name).fluentPut("templateType", 1))
                    .toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // Created if absent, so list() below does not return null; its count is taken before the
        // import.
        Path tmp = Files.createDirectories(Paths.get("target/fdp/tmp/CONFIGURATION"));
        int tempFiles = tmp.toFile().list().length;
        // relativize turns the zip path back into the store-relative form that import takes.
        assertEquals("1", call("configuration/import", new JSONObject().fluentPut("configFilePath", STORE.relativize(zip).toString())).getString("code"));
        // The counts are summed, so a zero shows that neither insert survived.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM template WHERE template_name = ?", Integer.class, name)
                + jdbc.queryForObject("SELECT COUNT(*) FROM service_define WHERE service_name = ?", Integer.class, name));
        // nor are its unzipped files left where an export in the same second would pack them
        assertEquals(tempFiles, tmp.toFile().list().length);
    }
}
