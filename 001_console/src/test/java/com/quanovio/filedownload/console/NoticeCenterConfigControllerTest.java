/*
 * Drives the notice-config endpoints through add, paged list, update, detail, listAll and delete,
 * on rows named by one unique prefix. JdbcTemplate then shows that delete only sets is_delete to 1
 * while every read endpoint stops showing the row.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class NoticeCenterConfigControllerTest extends WebTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * True when any row of a listAll answer has the given noticeConfigId; calling equals on id
     * keeps rows without that field from matching.
     */
    private static boolean listed(JSONArray rows, Long id) {
        return rows.stream().anyMatch(o -> id.equals(((JSONObject) o).getLong("noticeConfigId")));
    }

    @Test
    void addUpdateDetailListListAllAndSoftDelete() throws Exception {
        String prefix = unique("notice");
        for (int i = 1; i <= 3; i++) {
            assertEquals("0", call("noticeConfig/add", new JSONObject().fluentPut("description", prefix + "-" + i)
                    .fluentPut("noticeTemplateId", 10 + i).fluentPut("noticeTemplateTypes", "1,2")
                    .fluentPut("noticeTemplateParam", "{\"n\":" + i + "}")).getString("code"));
        }
        // Three rows match the prefix, so page 2 at size 2 holds only the third: recordsTotal 3
        // and one row.
        JSONObject page = call("noticeConfig/list", new JSONObject().fluentPut("description", prefix).fluentPut("pageNo", 2)
                .fluentPut("pageSize", 2)).getJSONObject("data");
        assertEquals(3, page.getIntValue("recordsTotal"), page.toJSONString());
        assertEquals(1, page.getJSONArray("rows").size());
        // Filtering on prefix-2 finds the second config, whose id the rest of the test follows.
        Long id = call("noticeConfig/list", new JSONObject().fluentPut("description", prefix + "-2"))
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0).getLong("noticeConfigId");

        // The update sends no noticeTemplateParam or sendPlatform, yet detail shows the param from
        // the add unchanged and sendPlatform 1.
        assertEquals("0", call("noticeConfig/update", new JSONObject().fluentPut("noticeConfigId", id)
                .fluentPut("description", prefix + "-2b").fluentPut("noticeTemplateId", 99)).getString("code"));
        JSONObject detail = call("noticeConfig/detail", new JSONObject().fluentPut("noticeConfigId", id)).getJSONObject("data");
        assertEquals(prefix + "-2b", detail.getString("description"));
        assertEquals(99, detail.getIntValue("noticeTemplateId"));
        assertEquals("{\"n\":2}", detail.getString("noticeTemplateParam"));
        assertEquals(1, detail.getIntValue("sendPlatform"));
        assertTrue(listed(call("noticeConfig/listAll", new JSONObject()).getJSONArray("data"), id));

        assertEquals("0", call("noticeConfig/delete", new JSONObject().fluentPut("noticeConfigId", id)).getString("code"));
        // The row is still in the table with is_delete 1, yet listAll drops it, detail answers no
        // data and the prefix count falls from 3 to 2.
        assertEquals(1, jdbc.queryForObject("SELECT is_delete FROM notice_center_config WHERE notice_config_id = ?", Integer.class, id));
        assertFalse(listed(call("noticeConfig/listAll", new JSONObject()).getJSONArray("data"), id));
        assertNull(call("noticeConfig/detail", new JSONObject().fluentPut("noticeConfigId", id)).get("data"));
        assertEquals(2, call("noticeConfig/list", new JSONObject().fluentPut("description", prefix))
                .getJSONObject("data").getIntValue("recordsTotal"));
    }
}
