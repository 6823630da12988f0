package com.quanovio.filedownload.console;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Starts the whole program against the MariaDB test database (created by .ci/run; FDP_TEST_DB
 * names another) with its files under target/fdp and the stand-in server started in-process, and
 * registers services, templates and functions through the HTTP layer as a user would.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(properties = {"FDP_DB_NAME=${FDP_TEST_DB:fdp_test}", "FDP_HOME=${user.dir}/target/fdp"})
public abstract class WebTestBase {

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void standInServer(DynamicPropertyRegistry registry) throws Exception {
        if (!StandInServer.isRunning()) {
            StandInServer.start(0, Paths.get("target/fdp/file-store"));
        }
        registry.add("FDP_STUB_URL", () -> "http://127.0.0.1:" + StandInServer.port());
    }

    /** POSTs a JSON body and answers the parsed BaseResponse. */
    protected JSONObject call(String path, Object body) throws Exception {
        String content = body instanceof String ? (String) body : JSON.toJSONString(body);
        String answer = mvc.perform(MockMvcRequestBuilders.post("/fileDownloadPlatform/" + path).contentType(MediaType.APPLICATION_JSON).content(content))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseObject(answer);
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Registers an HTTP data service at the address and answers its id. */
    protected Long addService(String address) throws Exception {
        String name = unique("svc");
        call("serviceDefine/add", new JSONObject().fluentPut("serviceName", name).fluentPut("serviceType", 1)
                .fluentPut("businessCenterId", "bc1").fluentPut("serviceDesc", "test service")
                .fluentPut("httpConfig", new JSONObject().fluentPut("serviceAddress", address).fluentPut("requestType", 1)
                        .fluentPut("requestParam", "{}")));
        JSONObject list = call("serviceDefine/list", new JSONObject().fluentPut("serviceName", name));
        return list.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getLong("serviceId");
    }

    /** Adds a GENERAL template with the mapping and target file type and answers its id. */
    protected Long addGeneralTemplate(String mapping, int targetFileType) throws Exception {
        return addTemplate(new JSONObject().fluentPut("fileTemplateType", 1).fluentPut("targetFileType", targetFileType).fluentPut("mapping", mapping));
    }

    /** Adds a function tying the service to the template and answers its id. */
    protected Long addFunction(String code, Long serviceId, Long templateId) throws Exception {
        JSONObject added = call("functionDefine/add", new JSONObject().fluentPut("functionName", code)
                .fluentPut("functionCode", code).fluentPut("serviceId", serviceId).fluentPut("templateId", templateId)
                .fluentPut("businessCenterId", "bc1"));
        if (!"0".equals(added.getString("code"))) {
            throw new IllegalStateException(added.toJSONString());
        }
        JSONObject list = call("functionDefine/list", new JSONObject().fluentPut("functionName", code));
        return list.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getLong("functionId");
    }

    /** Adds a notice config for the notice template and types and answers its id. */
    protected Long addNoticeConfig(long templateId, String types) throws Exception {
        String description = unique("notice");
        call("noticeConfig/add", new JSONObject().fluentPut("description", description).fluentPut("noticeTemplateId", templateId)
                .fluentPut("noticeTemplateTypes", types).fluentPut("noticeTemplateParam", "{}"));
        return call("noticeConfig/list", new JSONObject().fluentPut("description", description)).getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0).getLong("noticeConfigId");
    }

    /** Uploads a template file through fileTemplate/upload and adds it as a COMPLEX template; answers its id. */
    protected Long addComplexTemplate(String fileName, byte[] content, int targetFileType) throws Exception {
        String answer = mvc.perform(MockMvcRequestBuilders.multipart("/fileDownloadPlatform/fileTemplate/upload")
                .file(new MockMultipartFile("file", fileName, null, content)).param("businessCenterId", "bc1"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return addComplexTemplate(JSON.parseObject(answer).getJSONObject("data").getString("originalFileTemplateName"), targetFileType);
    }

    /** Adds a COMPLEX template whose file is stored at the path and answers its id. */
    protected Long addComplexTemplate(String storedPath, int targetFileType) throws Exception {
        return addTemplate(new JSONObject().fluentPut("fileTemplateType", 2).fluentPut("targetFileType", targetFileType)
                .fluentPut("originalFileTemplateName", storedPath));
    }

    /** Adds a template of the body's type and target under a new name and answers its id. */
    private Long addTemplate(JSONObject body) throws Exception {
        String name = unique("tpl");
        JSONObject added = call("fileTemplate/add", body.fluentPut("fileTemplateName", name).fluentPut("businessCenterId", "bc1"));
        if (!"0".equals(added.getString("code"))) {
            throw new IllegalStateException(added.toJSONString());
        }
        JSONObject list = call("fileTemplate/list", new JSONObject().fluentPut("fileTemplateName", name));
        return list.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getLong("fileTemplateId");
    }

    /** Polls task/detail until the task leaves status 1 (running), at most 60 seconds. */
    protected JSONObject awaitEnd(Long taskId) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            JSONObject detail = call("task/detail", new JSONObject().fluentPut("taskId", taskId)).getJSONObject("data");
            if (detail.getIntValue("taskStatus") != 1 || System.currentTimeMillis() > deadline) {
                return detail;
            }
            Thread.sleep(200);
        }
    }

    /** Waits up to 10 seconds until the records hold the count (sending follows the status update). */
    protected static <T> List<T> await(Supplier<List<T>> records, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (records.get().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return records.get();
    }

    /** The notices the stand-in notify center received for the task. */
    protected static List<JSONObject> notices(Long taskId) {
        return StandInServer.notifyRecords().stream().map(JSON::parseObject)
                .filter(n -> taskId.equals(JSON.parseObject(n.getString("templateParam")).getLong("taskId"))).collect(Collectors.toList());
    }

    /** The task-status callbacks the stand-in receiver got for the task. */
    protected static List<String> callbacks(Long taskId) {
        return StandInServer.callbackRecords().stream().filter(c -> c.contains("\"taskId\":\"" + taskId + "\"")).collect(Collectors.toList());
    }
}
