/*
 * Exercises the service-definition endpoints with HTTP services: add, paged list, update, detail,
 * select list and delete. Two refusals follow: an add without a service address, and a delete of a
 * service that a function still uses. Rows are told apart by unique names, and every answer code
 * is compared as a string, with 0 for success.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ServiceDefineControllerTest extends WebTestBase {

    @Test
    void addUpdateDetailListSelectAndDelete() throws Exception {
        String prefix = unique("svcjob");
        // A service whose name lies outside the prefix, as the prefixed count of 2 shows, used
        // later to prove that updating another service leaves its config alone.
        Long first = addService("http://127.0.0.1:1/a");
        JSONObject add = call("serviceDefine/add", new JSONObject().fluentPut("serviceName", prefix + "-two").fluentPut("serviceType", 1)
                .fluentPut("businessCenterId", "bc1").fluentPut("httpConfig", new JSONObject()
                        .fluentPut("serviceAddress", "http://127.0.0.1:1/b").fluentPut("requestType", 1).fluentPut("requestParam", "{\"k\":1}")));
        assertEquals("0", add.getString("code"), add.toJSONString());
        call("serviceDefine/add", new JSONObject().fluentPut("serviceName", prefix + "-three").fluentPut("serviceType", 1)
                .fluentPut("businessCenterId", "bc1").fluentPut("httpConfig", new JSONObject()
                        .fluentPut("serviceAddress", "http://127.0.0.1:1/c").fluentPut("requestType", 1)));

        // Page size 1 over the two prefixed services: recordsTotal and total both report 2 while
        // rows holds one, and service type 1 shows as HTTP.
        JSONObject page = call("serviceDefine/list", new JSONObject().fluentPut("serviceName", prefix).fluentPut("pageSize", 1)).getJSONObject("data");
        assertEquals(2, page.getIntValue("recordsTotal"), page.toJSONString());
        assertEquals(2, page.getIntValue("total"));
        JSONArray rows = page.getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("HTTP", rows.getJSONObject(0).getString("serviceTypeStr"));
        Long second = call("serviceDefine/list", new JSONObject().fluentPut("serviceName", prefix + "-two"))
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0).getLong("serviceId");

        // The update omits requestParam, and detail still reports the added {"k":1}, so a missing
        // field keeps its stored value while serviceAddress and requestType change.
        JSONObject update = call("serviceDefine/update", new JSONObject().fluentPut("serviceId", second).fluentPut("serviceName", prefix + "-two")
                .fluentPut("serviceType", 1).fluentPut("businessCenterId", "bc1").fluentPut("serviceDesc", "changed")
                .fluentPut("httpConfig", new JSONObject().fluentPut("serviceAddress", "http://127.0.0.1:1/b2").fluentPut("requestType", 2)));
        assertEquals("0", update.getString("code"), update.toJSONString());

        JSONObject detail = call("serviceDefine/detail", new JSONObject().fluentPut("serviceId", second));
        assertEquals("0", detail.getString("code"), detail.toJSONString());
        JSONObject data = detail.getJSONObject("data");
        assertEquals("changed", data.getString("serviceDesc"));
        assertEquals("HTTP", data.getString("serviceTypeStr"));
        assertEquals("http://127.0.0.1:1/b2", data.getJSONObject("httpConfig").getString("serviceAddress"));
        assertEquals(2, data.getJSONObject("httpConfig").getIntValue("requestType"));
        assertEquals("{\"k\":1}", data.getJSONObject("httpConfig").getString("requestParam"));
        // the other service's config is untouched
        assertEquals("http://127.0.0.1:1/a", call("serviceDefine/detail", new JSONObject().fluentPut("serviceId", first))
                .getJSONObject("data").getJSONObject("httpConfig").getString("serviceAddress"));

        // The select list takes no filter, so the test only requires the updated service to be
        // among its entries.
        JSONArray select = call("serviceDefine/select/list", new JSONObject()).getJSONArray("data");
        assertTrue(select.stream().anyMatch(o -> second.equals(((JSONObject) o).getLong("serviceId"))), select.toJSONString());

        // After delete the prefix count drops from 2 to 1, and detail of the removed id answers
        // FDS100404.
        assertEquals("0", call("serviceDefine/delete", new JSONObject().fluentPut("serviceId", second)).getString("code"));
        assertEquals(1, call("serviceDefine/list", new JSONObject().fluentPut("serviceName", prefix))
                .getJSONObject("data").getIntValue("recordsTotal"));
        assertEquals("FDS100404", call("serviceDefine/detail", new JSONObject().fluentPut("serviceId", second)).getString("code"));
    }

    @Test
    void refusals() throws Exception {
        // An httpConfig without serviceAddress is refused with FDS100001.
        JSONObject noAddress = call("serviceDefine/add", new JSONObject().fluentPut("serviceName", unique("svcbad")).fluentPut("serviceType", 1)
                .fluentPut("businessCenterId", "bc1").fluentPut("httpConfig", new JSONObject().fluentPut("requestType", 1)));
        assertEquals("FDS100001", noAddress.getString("code"), noAddress.toJSONString());

        // A service tied to a function through addFunction cannot be deleted: the answer code is 1
        // and detail still finds the service.
        Long used = addService("http://127.0.0.1:1/used");
        Long template = addGeneralTemplate("[{\"headName\":\"A\",\"headOrder\":1,\"rspKey\":\"a\"}]", 1);
        addFunction(unique("fnsvc"), used, template);
        JSONObject refused = call("serviceDefine/delete", new JSONObject().fluentPut("serviceId", used));
        assertEquals("1", refused.getString("code"), refused.toJSONString());
        assertEquals("0", call("serviceDefine/detail", new JSONObject().fluentPut("serviceId", used)).getString("code"));
    }
}
