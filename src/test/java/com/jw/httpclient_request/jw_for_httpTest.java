/*
 * Runs jw_for_http against a local HttpServer that is started on a free port before each test and
 * stopped after it. Its one handler records the method, headers and body of each request and
 * replies 200 with whatever the test's answer function builds from that body. Each test sets
 * answer, calls jw_for_http, then checks both the result and the recorded request.
 */
package com.jw.httpclient_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jw_for_httpTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    // 测试服务收到的请求，以及按请求体生成的回复
    private String method;
    private Headers headers;
    private String body;
    private Function<String, String> answer;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so the token, table and upload URLs all land here.
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            byte[] out = answer.apply(body).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the character count, so Chinese
            // replies are sized correctly.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; the stream is not closed here.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    @Test
    public void getResponceSendsHeadersAndReturnsBody() {
        answer = b -> "{\"ok\":1}";
        assertEquals("{\"ok\":1}", jw_for_http.getResponce(base + "table", "app1", "tok1"));
        assertEquals("GET", method);
        assertEquals("tok1", headers.getFirst("auth-token"));
        assertEquals("app1", headers.getFirst("appID"));
    }

    @Test
    public void getTokenReturnsIdOrTheAnswerThatIsNotJson() {
        answer = b -> "{\"id\":\"abc\"}";
        // A JSON reply yields its id field, abc, while a reply that is not JSON comes back whole.
        assertEquals("abc", jw_for_http.jw_getToken(base + "token"));
        answer = b -> "not json";
        assertEquals("not json", jw_for_http.jw_getToken(base + "token"));
    }

    @Test
    public void postFormDataSendsFieldsAndFilesAsParts() throws IOException {
        answer = b -> "done";
        File file = temp.newFile("a.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", "张三");
        HttpResponse response = jw_for_http.postFormData(base + "upload",
                Collections.singletonMap("file1", file.getPath()), fields, null);
        assertEquals("done", response.getContent());
        assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        // Parts follow the multipart layout of headers, a blank line, the value, then CRLF, and
        // the Chinese value must arrive as UTF-8.
        assertTrue(body.contains("name=\"name\"\r\n\r\n张三\r\n"));
        // The filename is the path's last element, and the .txt extension gives text/plain.
        assertTrue(body.contains("name=\"file1\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"));
    }

    @Test
    public void attachmentsAreUploadedUnderNewNamesAndTheirUrlsReturned() throws IOException {
        // 按收到的文件名生成附件地址
        answer = b -> {
            JSONArray atts = new JSONArray();
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(b);
            while (m.find()) {
                atts.put(new JSONObject().put("fileUrl", "http://files/" + m.group(1)));
            }
            return new JSONObject().put("atts", atts).toString();
        };
        File dir = temp.getRoot();
        Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.bin").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        String paths = new File(dir, "a.txt").getPath() + "<>" + new File(dir, "b.bin").getPath();

        // Paths and names pair by position: a.txt goes up as 报告.txt and b.bin as 数据.qqq.
        String urls = jw_for_http.jw_att_getResponce(base + "upload", paths, "报告.txt<>数据.qqq");

        assertTrue(body.contains("name=\"file1\"; filename=\"报告.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst\r\n"));
        // Parts are numbered file1 and file2 in list order, and the unknown .qqq type falls back
        // to application/octet-stream.
        assertTrue(body.contains("name=\"file2\"; filename=\"数据.qqq\"\r\nContent-Type: application/octet-stream\r\n\r\nsecond\r\n"));
        // The URL order follows the part order in the body, so either order passes; the URLs must
        // be joined with commas.
        String expected = body.indexOf("报告.txt") < body.indexOf("数据.qqq")
                ? "http://files/报告.txt,http://files/数据.qqq" : "http://files/数据.qqq,http://files/报告.txt";
        assertEquals(expected, urls);
        // A check folder must exist beside the files and be empty after the upload; list() gives
        // null for a missing folder, so this line would throw.
        assertEquals(0, new File(dir, "check").list().length);

        try {
            // A name with a parent step must raise an IOException whose message contains 附件名称无效,
            // and fail() catches the case where nothing is thrown.
            jw_for_http.jw_att_getResponce(base + "upload", new File(dir, "a.txt").getPath(), "../x.txt");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("附件名称无效"));
        }
    }

    @Test
    public void tableJsonIsPostedWithoutRowsWhoseOneIsEmpty() throws IOException {
        answer = b -> "stored";
        // The second row's <1> is empty, so only rows a and c must reach the posted JSON.
        String xml = "<TableList><data><data>"
                + "<rows><1>a</1><2>x</2></rows><rows><1></1><2>y</2></rows><rows><1>c</1><2>z</2></rows>"
                + "</data></data></TableList>";
        InputStream in = jw_for_http.jw_json_getResponce(base + "table", xml, "TableList");
        assertEquals("stored", new String(readAll(in), StandardCharsets.UTF_8));
        assertEquals("POST", method);
        assertEquals("application/json;charset=utf8", headers.getFirst("Content-Type"));
        JSONArray rows = new JSONObject(body).getJSONObject("data").getJSONObject("data").getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals("a", rows.getJSONObject(0).get("1"));
        assertEquals("c", rows.getJSONObject(1).get("1"));
    }
}
