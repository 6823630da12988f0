/*
 * Exercises the function-definition endpoints through WebTestBase.call, creating services, general
 * templates and notice configs first. One test adds two functions and pages the list. It then
 * updates one with notice links, a business centre and a cron, checks that its detail carries the
 * related names, and deletes the other. The second test checks the error codes for a duplicate
 * name, a duplicate code and an invalid cron.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FunctionDefineControllerTest extends WebTestBase {

    private static final String MAPPING = "[{\"headName\":\"A\",\"headOrder\":1,\"rspKey\":\"a\"}]";

    /**
     * The add call's answer is not used; the new id is found through list by description, which
     * the unique prefix keeps to one match.
     */
    private Long addNotice(String description) throws Exception {
        call("noticeConfig/add", new JSONObject().fluentPut("description", description).fluentPut("noticeTemplateId", 7)
                .fluentPut("noticeTemplateTypes", "1"));
        return call("noticeConfig/list", new JSONObject().fluentPut("description", description))
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0).getLong("noticeConfigId");
    }

    @Test
    void addUpdateDetailListAndDelete() throws Exception {
        // The unique prefix makes the functionName filter match only the two functions made here.
        String prefix = unique("fnjob");
        Long service = addService("http://127.0.0.1:1/fn");
        Long template = addGeneralTemplate(MAPPING, 1);
        Long first = addFunction(prefix + "-one", service, template);
        Long second = addFunction(prefix + "-two", service, template);
        Long notice1 = addNotice(prefix + "-n1");
        Long notice2 = addNotice(prefix + "-n2");

        // With pageSize 1, recordsTotal still counts both matches while rows holds just one.
        JSONObject page = call("functionDefine/list", new JSONObject().fluentPut("functionName", prefix).fluentPut("pageSize", 1)).getJSONObject("data");
        assertEquals(2, page.getIntValue("recordsTotal"), page.toJSONString());
        assertEquals(1, page.getJSONArray("rows").size());

        // Update is sent with every field, not just the changed ones.
        JSONObject update = call("functionDefine/update", new JSONObject().fluentPut("functionId", second).fluentPut("functionName", prefix + "-two")
                .fluentPut("functionCode", prefix + "-two").fluentPut("serviceId", service).fluentPut("templateId", template)
                .fluentPut("businessCenterId", "bc2").fluentPut("cronExpression", "0 0 1 * * ?")
                .fluentPut("noticeConfigIds", Arrays.asList(notice1, notice2)));
        assertEquals("0", update.getString("code"), update.toJSONString());

        JSONObject detail = call("functionDefine/detail", new JSONObject().fluentPut("functionId", second));
        assertEquals("0", detail.getString("code"), detail.toJSONString());
        JSONObject data = detail.getJSONObject("data");
        assertEquals("bc2", data.getString("businessCenterId"));
        assertEquals("0 0 1 * * ?", data.getString("cronExpression"));
        // Notice ids come back in the order given, and descriptions joins their descriptions with
        // ";" in that same order.
        assertEquals(Arrays.asList(notice1, notice2), data.getJSONArray("noticeConfigIds").toJavaList(Long.class));
        assertEquals(prefix + "-n1;" + prefix + "-n2", data.getString("descriptions"));
        // Expected names come from the service and template detail endpoints rather than from
        // literals.
        assertEquals(call("serviceDefine/detail", new JSONObject().fluentPut("serviceId", service)).getJSONObject("data")
                .getString("serviceName"), data.getString("serviceName"));
        assertEquals(call("fileTemplate/detail", new JSONObject().fluentPut("fileTemplateId", template)).getJSONObject("data")
                .getString("fileTemplateName"), data.getString("templateName"));

        assertEquals("0", call("functionDefine/delete", new JSONObject().fluentPut("functionId", first)).getString("code"));
        // After the delete only the second function matches the prefix.
        assertEquals(1, call("functionDefine/list", new JSONObject().fluentPut("functionName", prefix))
                .getJSONObject("data").getIntValue("recordsTotal"));
    }

    @Test
    void refusals() throws Exception {
        String name = unique("fnbad");
        Long service = addService("http://127.0.0.1:1/fnbad");
        Long template = addGeneralTemplate(MAPPING, 1);
        // The first function takes name, which the refusals below collide with.
        addFunction(name, service, template);
        JSONObject body = new JSONObject().fluentPut("functionName", name).fluentPut("functionCode", unique("code"))
                .fluentPut("serviceId", service).fluentPut("templateId", template).fluentPut("businessCenterId", "bc1");
        // Same name as an existing function gives FDS100601.
        assertEquals("FDS100601", call("functionDefine/add", body).getString("code"));
        // A fresh name with name as the code collides on code, giving FDS100602.
        assertEquals("FDS100602", call("functionDefine/add", body.fluentPut("functionName", unique("fnbad"))
                .fluentPut("functionCode", name)).getString("code"));
        // fluentPut changes body in place. This call therefore keeps the fresh name from the
        // previous one, adds a fresh code and a bad cron, leaving only the cron to fail with
        // FDS100017.
        assertEquals("FDS100017", call("functionDefine/add", body.fluentPut("functionCode", unique("code"))
                .fluentPut("cronExpression", "not a cron")).getString("code"));
    }
}
