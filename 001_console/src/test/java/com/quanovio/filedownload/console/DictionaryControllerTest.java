/*
 * Checks the dictionary query endpoint through MockMvc. A request for SERVICE_TYPE must list a
 * code "1" titled HTTP, and a request without pCode must be refused.
 */
package com.quanovio.filedownload.console;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class DictionaryControllerTest extends WebTestBase {

    @Test
    void queryAnswersTheSeededServiceTypes() throws Exception {
        // The filter expression selects every entry whose code is '1', and hasItem requires HTTP
        // among their titles.
        mvc.perform(post("/fileDownloadPlatform/dic/query").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"pCode\":\"SERVICE_TYPE\"}"))
                .andExpect(jsonPath("$.code").value("0"))
                .andExpect(jsonPath("$.data.codes[*].code", hasItem("1")))
                .andExpect(jsonPath("$.data.codes[?(@.code == '1')].title", hasItem("HTTP")));
    }

    @Test
    void queryWithoutPCodeIsRefused() throws Exception {
        // The refusal comes back as code "1" with a message in the JSON body.
        mvc.perform(post("/fileDownloadPlatform/dic/query").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.code").value("1"))
                .andExpect(jsonPath("$.message").value("入参对象的pCode属性不能为空"));
    }
}
