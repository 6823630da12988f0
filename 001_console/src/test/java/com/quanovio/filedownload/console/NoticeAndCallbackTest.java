/*
 * Commits download tasks against a DataServiceStub of three rows and checks what goes out once
 * they end, with the callback switch at 1. One notice goes out per notice config, carrying the
 * committing user's contacts and the file url, and one status callback goes out per finished or
 * failed task. The helpers build a service, template and function over HTTP and commit by function
 * id through the API. Recorded callbacks are compared with strings built by callback. Two tests
 * insert hour-old running rows with JdbcTemplate and run UpdateRunningTaskFailTask directly, one
 * of them with StandInServer stopped.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.console.schedule.UpdateRunningTaskFailTask;
import com.quanovio.stubs.StandInServer;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * Notices and task-status callbacks of finished tasks, sent to the stand-in server (authority
 * center, notify center, callback receiver and file store) with the callback switch at 1.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestPropertySource(properties = "download.task.callback.switch=1")
class NoticeAndCallbackTest extends WebTestBase {

    /**
     * One column, head 编号 filled from the id key, enough for the identical rows of threeRows.
     */
    private static final String MAPPING = "[{\"headName\":\"编号\",\"headOrder\":1,\"rspKey\":\"id\"}]";

    @Autowired
    private UpdateRunningTaskFailTask updateRunningTaskFailTask;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Serves three copies of the same map through DataServiceStub.pages, so every row carries id
     * 1; the tests need only a short task that ends with status 2.
     */
    private static DataServiceStub threeRows() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("id", 1);
        return DataServiceStub.pages(Collections.nCopies(3, row));
    }

    /**
     * Adds a service at the stub's url, a GENERAL template of MAPPING with target type 1, and a
     * function tied to them and to the given notice configs, then reads the id back by listing on
     * the unique name and taking the first row.
     */
    private Long function(DataServiceStub stub, List<Long> noticeConfigIds) throws Exception {
        String code = unique("fn");
        assertEquals("0", call("functionDefine/add", new JSONObject().fluentPut("functionName", code).fluentPut("functionCode", code)
                .fluentPut("serviceId", addService(stub.url())).fluentPut("templateId", addGeneralTemplate(MAPPING, 1))
                .fluentPut("businessCenterId", "bc1").fluentPut("noticeConfigIds", noticeConfigIds)).getString("code"));
        return call("functionDefine/list", new JSONObject().fluentPut("functionName", code)).getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0).getLong("functionId");
    }

    /**
     * Commits one function through the API endpoint as the given user in bc1; the user id decides
     * whose contacts the notices carry, and a failing code shows the whole answer.
     */
    private Long commit(Long functionId, String userId) throws Exception {
        JSONObject answer = call("api/task/commit", new JSONObject().fluentPut("functionIds", Collections.singletonList(functionId))
                .fluentPut("businessCenterId", "bc1").fluentPut("userId", userId));
        assertEquals("0", answer.getString("code"), answer.toJSONString());
        return answer.getJSONObject("data").getLong("taskId");
    }

    /**
     * Expected callback body with task id and status both as JSON strings; task 42 with status 3
     * gives {"updateTaskBOS":[{"taskId":"42","taskStatus":"3"}]}.
     */
    private static String callback(Long taskId, int status) {
        return "{\"updateTaskBOS\":[{\"taskId\":\"" + taskId + "\",\"taskStatus\":\"" + status + "\"}]}";
    }

    @Test
    void eachNoticeConfigSendsTheUsersContactsAndTheFileUrl() throws Exception {
        try (DataServiceStub stub = threeRows()) {
            // Two notice configs, template 11 with types 1,2 and template 12 with type 3,
            // committed as user 2.
            Long taskId = commit(function(stub, Arrays.asList(addNoticeConfig(11, "1,2"), addNoticeConfig(12, "3"))), "2");
            JSONObject detail = awaitEnd(taskId);
            assertEquals(2, detail.getIntValue("taskStatus"), detail.toJSONString());
            // Notices arrive after the task ends, so the test waits for two of them rather than
            // reading once.
            List<JSONObject> notices = await(() -> notices(taskId), 2);
            assertEquals(2, notices.size(), notices.toString());
            // Sorting by template id makes index 0 template 11 and index 1 template 12, whatever
            // order they arrived in.
            notices.sort((a, b) -> a.getLong("templateId").compareTo(b.getLong("templateId")));
            for (int i = 0; i < 2; i++) {
                JSONObject notice = notices.get(i);
                // Both notices carry user 2's mail and phone, and templateParam is a JSON string
                // whose url must equal the finished task's file url.
                assertEquals("zhangsan@example.com", notice.getString("mail"));
                assertEquals("13800000002", notice.getString("phoneNum"));
                assertEquals(11 + i, notice.getIntValue("templateId"));
                assertEquals(Collections.singletonList(i == 0 ? "1,2" : "3"), notice.getJSONArray("templateTypes"));
                assertEquals(detail.getString("url"), JSON.parseObject(notice.getString("templateParam")).getString("url"));
            }
        }
    }

    @Test
    void anUnknownUserIsLoggedAndTheTaskStillSucceeds(CapturedOutput output) throws Exception {
        try (DataServiceStub stub = threeRows()) {
            // The user id nobody makes the contact lookup fail, while the task itself still ends
            // with status 2.
            Long taskId = commit(function(stub, Collections.singletonList(addNoticeConfig(13, "1"))), "nobody");
            assertEquals(2, awaitEnd(taskId).getIntValue("taskStatus"));
            // The callback still goes out, the lookup failure only shows up in the log, and no
            // notice is recorded.
            assertEquals(1, await(() -> callbacks(taskId), 1).size());
            assertTrue(output.getOut().contains("获取用户信息异常"));
            assertTrue(notices(taskId).isEmpty());
        }
    }

    @Test
    void callbacksPostTheTaskRowIdWithStatusTwoOrThree() throws Exception {
        // bad answers a truncated JSON body, so the task reading it fails with status 3 while the
        // other ends with status 2.
        try (DataServiceStub stub = threeRows(); DataServiceStub bad = new DataServiceStub(body -> "{\"code\":\"0\",\"data\":")) {
            Long done = commit(function(stub, Collections.emptyList()), "1");
            Long failed = commit(function(bad, Collections.emptyList()), "1");
            assertEquals(2, awaitEnd(done).getIntValue("taskStatus"));
            assertEquals(3, awaitEnd(failed).getIntValue("taskStatus"));
            // Exactly one callback per task, each naming its own task id with its end status.
            assertEquals(Collections.singletonList(callback(done, 2)), await(() -> callbacks(done), 1));
            assertEquals(Collections.singletonList(callback(failed, 3)), await(() -> callbacks(failed), 1));
        }
        // After one direct run of the hourly task, each stale row already has its status 3
        // callback, since callbacks is read here without waiting.
        String name = unique("stale");
        List<Long> stale = staleTasks(name, 2);
        updateRunningTaskFailTask.run();
        for (Long taskId : stale) {
            assertEquals(Collections.singletonList(callback(taskId, 3)), callbacks(taskId));
        }
    }

    @Test
    void aDownCallbackReceiverNeitherFailsAFinishedTaskNorStopsTheHourlyFailTask() throws Exception {
        // The port is kept so that the finally block can restart StandInServer at the same place.
        int port = StandInServer.port();
        StandInServer.stop();
        try (DataServiceStub stub = threeRows()) {
            Long taskId = commit(function(stub, Collections.emptyList()), "1");
            assertEquals(2, awaitEnd(taskId).getIntValue("taskStatus"));
            List<File> dirs = new ArrayList<>();
            // One temporary directory per stale task id under the bc1 general path, which the run
            // must delete although its callbacks cannot be delivered.
            for (Long staleId : staleTasks(unique("stale"), 2)) {
                File dir = new File("target/fdp/tmp/bc1/general/" + staleId);
                dir.mkdirs();
                dirs.add(dir);
            }
            updateRunningTaskFailTask.run();
            dirs.forEach(dir -> assertFalse(dir.exists(), dir.getPath()));
            // The finished task keeps status 2: an undeliverable callback does not turn it into a
            // failure.
            assertEquals(2, call("task/detail", new JSONObject().fluentPut("taskId", taskId)).getJSONObject("data").getIntValue("taskStatus"));
        } finally {
            // Restarting in finally brings the server and its file-store directory back even when
            // an assertion above fails.
            StandInServer.start(port, Paths.get("target/fdp/file-store"));
        }
    }

    /** Inserts running task rows created 61 minutes ago and answers their ids. */
    private List<Long> staleTasks(String name, int count) {
        // All rows share the unique name, so the query returns exactly the ids inserted here; 61
        // minutes puts them past the one-hour limit.
        for (int i = 0; i < count; i++) {
            jdbcTemplate.update("INSERT INTO task (task_name, business_center_id, task_status, create_time) VALUES (?, 'bc1', 1, ?)",
                    name, LocalDateTime.now().minusMinutes(61));
        }
        return jdbcTemplate.queryForList("SELECT task_id FROM task WHERE task_name = ?", Long.class, name);
    }
}
