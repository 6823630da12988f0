/*
 * Commits download tasks of GENERAL templates against DataServiceStub data services and reads the
 * results back. The task detail, the Excel or zip file its url points to in the local file store,
 * and the list and progress endpoints are all checked. function builds service, template and
 * function over HTTP; commit and apiCommit submit them through the console or API endpoint;
 * awaitEnd waits for the end status. assertExcel opens the stored file with POI and compares every
 * cell with what rows produced through MAPPING. Further tests cover cron commits through Quartz,
 * interrupting, commit errors, the callback switch at 0 and failing stale running rows.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.console.schedule.UpdateRunningTaskFailTask;
import com.quanovio.filedownload.core.util.CronUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Download tasks of GENERAL templates, committed, followed and read back through the HTTP layer.
 */
class TaskControllerTest extends WebTestBase {

    /**
     * The columns appear here out of order, but the file lays them out by headOrder, id then name
     * then status, after a leading 序号 number column, which gives HEAD; status values 0 and 1
     * become 关 and 开.
     */
    private static final String MAPPING = "[{\"headName\":\"名称\",\"headOrder\":2,\"rspKey\":\"name\"},"
            + "{\"headName\":\"编号\",\"headOrder\":1,\"rspKey\":\"id\"},"
            + "{\"headName\":\"状态\",\"headOrder\":3,\"rspKey\":\"status\",\"valueChangeRule\":[{\"0\":\"关\",\"1\":\"开\"}]}]";
    /**
     * Code answered when a task is asked for by a user other than the one who committed it.
     */
    private static final String FDS_TASK_UNKNOWN = "FDS100504";
    private static final List<String> HEAD = Arrays.asList("序号", "编号", "名称", "状态");

    @Autowired
    private UpdateRunningTaskFailTask updateRunningTaskFailTask;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Rows numbered from 1 with id i, name n plus i and status i mod 2, so row 3 is 3, n3, 1 and
     * row 4 is 4, n4, 0.
     */
    private static List<Map<String, Object>> rows(int count) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", i);
            row.put("name", "n" + i);
            row.put("status", i % 2);
            rows.add(row);
        }
        return rows;
    }

    /**
     * In these tests targetFileType 1 gives an .xlsx file and 4 a zip of Excel parts; cron may be
     * null for an immediate run, and no notice ids give an empty list.
     */
    private Long function(DataServiceStub stub, int targetFileType, String cron, Long... noticeConfigIds) throws Exception {
        Long serviceId = addService(stub.url());
        Long templateId = addGeneralTemplate(MAPPING, targetFileType);
        String code = unique("fn");
        JSONObject added = call("functionDefine/add", new JSONObject().fluentPut("functionName", code).fluentPut("functionCode", code)
                .fluentPut("serviceId", serviceId).fluentPut("templateId", templateId).fluentPut("businessCenterId", "bc1")
                .fluentPut("cronExpression", cron).fluentPut("noticeConfigIds", Arrays.asList(noticeConfigIds)));
        assertEquals("0", added.getString("code"), added.toJSONString());
        return call("functionDefine/list", new JSONObject().fluentPut("functionName", code)).getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0).getLong("functionId");
    }

    /**
     * Console commit with no business center or user in the body, whereas apiCommit always adds
     * bcApi and u7, the pair that later API progress calls must repeat.
     */
    private Long commit(Long functionId) throws Exception {
        JSONObject answer = call("task/commit", new JSONObject().fluentPut("functionIds", Collections.singletonList(functionId)));
        assertEquals("0", answer.getString("code"), answer.toJSONString());
        return answer.getJSONObject("data").getLong("taskId");
    }

    private Long apiCommit(JSONObject body) throws Exception {
        JSONObject answer = call("api/task/commit", body.fluentPut("businessCenterId", "bcApi").fluentPut("userId", "u7"));
        assertEquals("0", answer.getString("code"), answer.toJSONString());
        return answer.getJSONObject("data").getLong("taskId");
    }

    /**
     * Maps a file url to its copy under target/fdp/file-store by the path after /files/, so a url
     * ending in /files/a/b.xlsx maps to target/fdp/file-store/a/b.xlsx; the url must contain
     * /files/.
     */
    private static File stored(String url) {
        return new File("target/fdp/file-store", url.substring(url.indexOf("/files/") + "/files/".length()));
    }

    /** Every sheet's cells as text, each sheet with its head row. */
    private static List<List<String>> cells(InputStream in) throws Exception {
        List<List<String>> cells = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Sheets are flattened into one list, so a second sheet's head row would count as a data
        // row and fail assertRows; DataFormatter gives numbers as displayed, such as 1 rather than
        // 1.0.
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    List<String> line = new ArrayList<>();
                    row.forEach(cell -> line.add(formatter.formatCellValue(cell)));
                    cells.add(line);
                }
            }
        }
        return cells;
    }

    /** Checks an Excel body of the MAPPING columns: head, then rows 1..count numbered, in order. */
    private static void assertRows(List<List<String>> cells, int count) {
        // With count 3 the expected lines are HEAD, then 1 1 n1 开, 2 2 n2 关 and 3 3 n3 开: the
        // number column equals the id because rows start at 1 and keep their order.
        assertEquals(HEAD, cells.get(0));
        assertEquals(count + 1, cells.size());
        for (int i = 1; i <= count; i++) {
            assertEquals(Arrays.asList(String.valueOf(i), String.valueOf(i), "n" + i, i % 2 == 1 ? "开" : "关"), cells.get(i));
        }
    }

    /**
     * Status 2, every row counted as read and as written, and progress shown as 100%.
     */
    private static void assertDone(JSONObject detail, int count) throws Exception {
        assertEquals(2, detail.getIntValue("taskStatus"), detail.toJSONString());
        assertEquals(count, detail.getIntValue("total"));
        assertEquals(count, detail.getIntValue("successTotal"));
        assertEquals("100%", detail.getString("progressRate"));
    }

    /** A finished task whose stored Excel file holds the rows. */
    private static void assertExcel(JSONObject detail, int count) throws Exception {
        assertDone(detail, count);
        try (InputStream in = Files.newInputStream(stored(detail.getString("url")).toPath())) {
            assertRows(cells(in), count);
        }
    }

    @Test
    void pageCommitWritesEveryPageIntoOneExcel() throws Exception {
        // 2500 rows give four requests: three page reads plus the pre-handle's extra read of the
        // first page.
        try (DataServiceStub stub = DataServiceStub.pages(rows(2500))) {
            assertExcel(awaitEnd(commit(function(stub, 1, null))), 2500);
            assertEquals(3, stub.requests.size() - 1, "first page read once more by the pre-handle");
        }
    }

    @Test
    void moreThanTenThousandRowsAreMergedFromPartFilesIntoOneExcel() throws Exception {
        // One row beyond ten thousand makes the task write part files and merge them, yet the
        // merged file must still be one sheet with all 10001 rows in order.
        try (DataServiceStub stub = DataServiceStub.pages(rows(10001))) {
            assertExcel(awaitEnd(commit(function(stub, 1, null))), 10001);
        }
    }

    @Test
    void apiCommitByCodeMergesTheRequestParamAndProgressShowsTheEnd() throws Exception {
        try (DataServiceStub stub = DataServiceStub.pages(rows(10))) {
            Long functionId = function(stub, 1, null);
            // The API commit goes by functionCode rather than id, so the code is first read back
            // from the function's detail.
            String functionCode = call("functionDefine/detail", new JSONObject().fluentPut("functionId", functionId))
                    .getJSONObject("data").getString("functionCode");
            Long taskId = apiCommit(new JSONObject().fluentPut("functionCode", functionCode)
                    .fluentPut("requestParam", "{\"pageSize\":4,\"kind\":\"k1\"}"));
            assertExcel(awaitEnd(taskId), 10);
            // Every request the stub recorded, the first included, carries kind k1 and pageSize 4
            // taken from the commit's requestParam.
            assertTrue(stub.requests.stream().allMatch(r -> "k1".equals(r.getString("kind")) && r.getIntValue("pageSize") == 4));

            // The API reads need the same businessCenterId and userId as the commit; changing
            // userId to other yields FDS_TASK_UNKNOWN, and since fluentPut changes byApi itself,
            // that is its last use.
            JSONObject byApi = new JSONObject().fluentPut("taskId", taskId).fluentPut("businessCenterId", "bcApi").fluentPut("userId", "u7");
            JSONObject progress = call("api/task/progress", byApi).getJSONObject("data");
            assertEquals(2, progress.getIntValue("taskStatus"));
            assertTrue(progress.getString("url").endsWith(".xlsx"), progress.toJSONString());
            JSONArray list = call("api/task/progresslist", Collections.singletonList(byApi)).getJSONArray("data");
            assertEquals(10, list.getJSONObject(0).getIntValue("successTotal"));
            assertEquals(FDS_TASK_UNKNOWN, call("api/task/progress", byApi.fluentPut("userId", "other")).getString("code"));
        }
    }

    @Test
    void zipTargetHoldsTheMergedPartsOfTenPagesEach() throws Exception {
        // 25 rows at pageSize 2 make 13 pages; with ten pages per part the zip holds two files, of
        // 20 rows and then 5.
        try (DataServiceStub stub = DataServiceStub.pages(rows(25))) {
            Long functionId = function(stub, 4, null);
            JSONObject detail = awaitEnd(apiCommit(new JSONObject().fluentPut("functionIds", Collections.singletonList(functionId))
                    .fluentPut("requestParam", "{\"pageSize\":2}")));
            assertDone(detail, 25);
            try (ZipFile zip = new ZipFile(stored(detail.getString("url")))) {
                // Entries are sorted by name so that the 20-row part comes first, which relies on
                // the part names sorting in part order.
                List<? extends ZipEntry> entries = zip.stream().sorted(Comparator.comparing(ZipEntry::getName)).collect(Collectors.toList());
                assertEquals(2, entries.size());
                assertRows(cells(zip.getInputStream(entries.get(0))), 20);
                List<List<String>> second = cells(zip.getInputStream(entries.get(1)));
                // Numbering restarts in each part: the fifth line after the head is numbered 5 but
                // holds id 25, and the head plus five rows make 6 lines.
                assertEquals(Arrays.asList("5", "25", "n25", "开"), second.get(5));
                assertEquals(6, second.size());
            }
        }
    }

    /** A data service that answers the pages of the rows, sleeping before all but the first answer. */
    private static DataServiceStub slowPages(List<Map<String, Object>> rows, long sleepMillis) throws Exception {
        // One counter for every request the stub answers, so when two tasks share the stub only
        // the very first answer comes without delay.
        AtomicInteger answered = new AtomicInteger();
        return new DataServiceStub(body -> {
            try {
                Thread.sleep(answered.getAndIncrement() == 0 ? 0 : sleepMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the page is still answered, only sooner.
                Thread.currentThread().interrupt();
            }
            return DataServiceStub.page(rows, body);
        });
    }

    @Test
    void twoTasksAtOnceMergeTheirPartsWithTheSameRowsAndListPagesThem() throws Exception {
        // A 300 ms delay between pages keeps both tasks of the same function running at the same
        // time over the same rows.
        try (DataServiceStub slow = slowPages(rows(2500), 300)) {
            Long functionId = function(slow, 1, null);
            Long first = commit(functionId);
            Long second = commit(functionId);
            assertExcel(awaitEnd(first), 2500);
            JSONObject detail = awaitEnd(second);
            assertExcel(detail, 2500);

            // The two tasks share the task name, as recordsTotal 2 shows, and page 2 of size 1
            // holds the first task, so newer tasks list first; fluentPut changes query in place,
            // so the next call asks for status 3 and finds none.
            JSONObject query = new JSONObject().fluentPut("taskName", detail.getString("taskName")).fluentPut("businessCenterId", "bc1")
                    .fluentPut("pageNo", 2).fluentPut("pageSize", 1);
            JSONObject page = call("task/list", query.fluentPut("taskStatus", 2)).getJSONObject("data");
            assertEquals(2, page.getIntValue("recordsTotal"), page.toJSONString());
            assertEquals(first, page.getJSONArray("rows").getJSONObject(0).getLong("taskId"));
            assertEquals(0, call("task/list", query.fluentPut("taskStatus", 3)).getJSONObject("data").getIntValue("recordsTotal"));
        }
    }

    @Test
    void cronCommitRunsLaterThroughQuartz() throws Exception {
        try (DataServiceStub stub = DataServiceStub.pages(rows(5))) {
            // The due time drops its nanoseconds because completeTime carries whole seconds only,
            // so a task ending within the due second still counts as not before it.
            LocalDateTime due = LocalDateTime.now().plusSeconds(5).withNano(0);
            JSONObject detail = awaitEnd(commit(function(stub, 1, CronUtils.generateCronExpression(5, ChronoUnit.SECONDS))));
            assertExcel(detail, 5);
            LocalDateTime completed = LocalDateTime.parse(detail.getString("completeTime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            assertFalse(completed.isBefore(due), detail.toJSONString());
        }
    }

    /** The callback switch is 0 in application.yml: the finished task's notice is sent, and no status callback. */
    @Test
    void switchAtZeroSendsTheNoticeButNoCallback() throws Exception {
        try (DataServiceStub stub = DataServiceStub.pages(rows(3))) {
            Long taskId = commit(function(stub, 1, null, addNoticeConfig(14, "1")));
            assertEquals(2, awaitEnd(taskId).getIntValue("taskStatus"));
            assertEquals(1, await(() -> notices(taskId), 1).size());
            assertTrue(callbacks(taskId).isEmpty());
        }
    }

    @Test
    void interruptEndsARunningTaskAsFailed() throws Exception {
        // A 5 s delay between pages keeps the task reading long enough to interrupt; the loop
        // waits, at most 10 s, for a second request so that the task is surely running.
        try (DataServiceStub slow = slowPages(rows(3000), 5000)) {
            Long taskId = commit(function(slow, 1, null));
            long deadline = System.currentTimeMillis() + 10_000;
            while (slow.requests.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // The interrupt goes by GET with the message, which must come back as the task's
            // failReason.
            mvc.perform(get("/fileDownloadPlatform/api/task/interrupt").param("taskId", String.valueOf(taskId)).param("message", "用户中断"));
            JSONObject detail = awaitEnd(taskId);
            assertEquals(3, detail.getIntValue("taskStatus"), detail.toJSONString());
            assertEquals("用户中断", detail.getString("failReason"));
        }
    }

    @Test
    void commitErrorsAndAMalformedServiceAnswer() throws Exception {
        JSONObject api = new JSONObject().fluentPut("businessCenterId", "bc1").fluentPut("userId", "u1");
        // No function ids give FDS100023 and an unknown id gives FDS100401.
        assertEquals("FDS100023", call("api/task/commit", api).getString("code"));
        assertEquals("FDS100401", call("api/task/commit", api.fluentPut("functionIds", Collections.singletonList(987654321L))).getString("code"));
        // Against a truncated JSON answer, the expression every day is refused with FDS100017,
        // while a plain commit makes a task that fails with a syntax error in its reason.
        try (DataServiceStub bad = new DataServiceStub(body -> "{\"code\":\"0\",\"data\":")) {
            Long functionId = function(bad, 1, null);
            assertEquals("FDS100017", call("task/commit", new JSONObject().fluentPut("functionIds", Collections.singletonList(functionId))
                    .fluentPut("cronExpression", "every day")).getString("code"));
            JSONObject detail = awaitEnd(commit(functionId));
            assertEquals(3, detail.getIntValue("taskStatus"), detail.toJSONString());
            assertTrue(detail.getString("failReason").contains("syntax error"), detail.toJSONString());
        }
        // An answer whose data holds nothing but rows fails the task with the data-format reason.
        try (DataServiceStub noCounts = new DataServiceStub(body -> "{\"code\":\"0\",\"data\":{\"rows\":[{\"id\":1}]}}")) {
            JSONObject detail = awaitEnd(commit(function(noCounts, 1, null)));
            assertEquals(3, detail.getIntValue("taskStatus"), detail.toJSONString());
            assertTrue(detail.getString("failReason").contains("数据格式错误"), detail.toJSONString());
        }
    }

    @Test
    void hourlyTaskFailsTasksRunningForOverAnHour() throws Exception {
        String name = unique("stale");
        // Two running rows, 61 and 59 minutes old; the name filter matches both, and only the
        // older one may be failed by the run.
        String insert = "INSERT INTO task (task_name, business_center_id, task_status, create_time) VALUES (?, 'bc1', 1, ?)";
        jdbcTemplate.update(insert, name, LocalDateTime.now().minusMinutes(61));
        jdbcTemplate.update(insert, name + "new", LocalDateTime.now().minusMinutes(59));
        updateRunningTaskFailTask.run();
        JSONArray tasks = call("task/list", new JSONObject().fluentPut("taskName", name).fluentPut("pageNo", 1).fluentPut("pageSize", 10))
                .getJSONObject("data").getJSONArray("rows");
        for (int i = 0; i < tasks.size(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            boolean stale = name.equals(task.getString("taskName"));
            assertEquals(stale ? 3 : 1, task.getIntValue("taskStatus"), task.toJSONString());
            // The running row's failReason is null, which String.valueOf turns into the text null,
            // so startsWith is false for it.
            assertEquals(stale, String.valueOf(task.getString("failReason")).startsWith("任务长时间处于进行中"));
            assertTrue(callbacks(task.getLong("taskId")).isEmpty(), "the callback switch is 0 here");
        }
        // The size is checked last so that the loop is known to have covered both rows.
        assertEquals(2, tasks.size());
    }
}
