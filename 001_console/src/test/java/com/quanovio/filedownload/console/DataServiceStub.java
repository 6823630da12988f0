package com.quanovio.filedownload.console;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

/**
 * A user's own HTTP data service for the tests: answers each POSTed JSON body with what the
 * handler makes of it, and keeps the bodies it was sent.
 */
public class DataServiceStub implements AutoCloseable {

    private final HttpServer server;
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public DataServiceStub(Function<JSONObject, String> handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JSONObject body = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            requests.add(body);
            byte[] answer = handler.apply(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Serves the rows page by page in the shape the templates read. */
    public static DataServiceStub pages(List<? extends Map<String, Object>> rows) throws IOException {
        return new DataServiceStub(body -> page(rows, body));
    }

    /** The page of the rows that the body asks for, in the shape the templates read. */
    public static String page(List<? extends Map<String, Object>> rows, JSONObject body) {
        int pageNo = body.getIntValue("pageNo");
        int pageSize = body.getIntValue("pageSize");
        int pages = (rows.size() + pageSize - 1) / pageSize;
        List<? extends Map<String, Object>> page = rows.subList(Math.min((pageNo - 1) * pageSize, rows.size()),
                Math.min(pageNo * pageSize, rows.size()));
        return new JSONObject().fluentPut("code", "0").fluentPut("data", new JSONObject().fluentPut("pageNo", pageNo)
                .fluentPut("total", pages).fluentPut("recordsTotal", rows.size()).fluentPut("rows", page)).toJSONString();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
