/*
 * Sends HTTP requests and shapes their payloads: GET calls through Commons HttpClient that return
 * either the raw body or the "id" field of a JSON body, multipart/form-data POSTs built by hand
 * over HttpURLConnection, and a JSON POST built from XML. For uploads, jw_att_getResponce copies
 * each listed file into a "check" folder beside it and passes the copies to postFormData.
 * postFormData opens the connection via getHttpURLConnection, writes plain fields and then file
 * parts through writeSimpleFormField and writeFile, closes with the final boundary, and reads the
 * reply through getHttpResponse. Most failures are logged or printed and come back as an empty
 * string or a 500-coded HttpResponse rather than being thrown.
 */
package com.jw.httpclient_request;

import com.hand.jw_webservice.HttpUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class jw_for_http {

    private static final Logger LOGGER = LoggerFactory.getLogger(jw_for_http.class);
    /**
     * Prefix that turns a boundary token into a delimiter line; it is also appended after the
     * token to form the closing delimiter, e.g. "--MyBoundary123--".
     */
    private static final String BOUNDARY_PREFIX = "--";
    /**
     * Multipart framing uses CRLF line endings, so headers and parts are separated with this
     * rather than the platform line separator.
     */
    private static final String LINE_END = "\r\n";

    /*
    HttpClient 发送get请求，返回json
    */
    public static String getResponce(String uri, String appid, String authToken) {
        // Stays empty if executeMethod or reading the body throws, so callers get "" on I/O
        // failure, not null.
        String content = "";
        HttpClient client = new HttpClient();
        GetMethod getMethod = new GetMethod(uri);
        getMethod.setRequestHeader("auth-token", authToken);
        getMethod.setRequestHeader("appID", appid);
        try {
            //HttpClient 执行请求
            client.executeMethod(getMethod);
            //获取请求结果
            content = getMethod.getResponseBodyAsString();
            System.out.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releasing in finally frees the connection even when the request or body read fails.
            getMethod.releaseConnection();
        }
        return content;
    }

    /**
     * 获取对应地址的连接信息
     *
     * @param urlStr  地址
     * @param headers post请求中头文件信息
     * @return HttpURLConnection对象
     * @throws IOException IO异常信息
     */
    private static HttpURLConnection getHttpURLConnection(String urlStr, Map<String, Object> headers) throws IOException {
        URL url = new URL(urlStr);
        // 获取请求
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 连接会话
        conn.setConnectTimeout(50000);
        conn.setReadTimeout(50000);
        conn.setDoInput(true);
        // setDoOutput(true) is what lets postFormData call getOutputStream to write the request
        // body.
        conn.setDoOutput(true);
        conn.setUseCaches(false); // post方式不能使用缓存
        // 设置请求头信息
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("connection", "keep-alive");
        // 设置自定义请求头
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // Each value is sent via toString; setRequestProperty replaces an existing key, so
                // caller headers named Charset or connection override the defaults above.
                conn.setRequestProperty(header.getKey(), header.getValue().toString());
            }
        }

        return conn;

    }

    /**
     * 获取连接返回的数据
     */
    private static HttpResponse getHttpResponse(HttpURLConnection conn) {
        HttpResponse response;

        // getInputStream throws for status codes of 400 and above, so such replies fall into the
        // catch below rather than being read here.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));) {
            int responseCode = conn.getResponseCode();
            StringBuilder responseContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so a body "a\nb" becomes "ab".
                responseContent.append(line);
            }
            response = new HttpResponse(responseCode, responseContent.toString());
        } catch (Exception ex) {
            LOGGER.error("获取 HTTP 响应异常！", ex);
            // Any failure becomes status 500 with the exception message as content, so callers
            // must check the code before parsing the content.
            response = new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, ex.getMessage());
        }

        return response;
    }

    /**
     * 写文件类型的表单参数
     *
     * @param paramName 表单字段分类
     * @param filePath  文件绝对路径
     * @param boundary  边界
     * @param out       输出流
     */
    private static void writeFile(String paramName, String filePath, String boundary, DataOutputStream out) {
        // Opening the file first means a missing file fails before any bytes of this part are
        // written; errors are logged and swallowed, so the request still goes out without that
        // part.
        try (FileInputStream fileInput = new FileInputStream(filePath)) {
            StringBuilder stringBuilder = new StringBuilder();
            // 分割线
            stringBuilder.append(BOUNDARY_PREFIX).append(boundary).append(LINE_END);
            out.write(stringBuilder.toString().getBytes());

            File file = new File(filePath);
            stringBuilder = new StringBuilder();
            stringBuilder.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"",
                    paramName, file.getName())).append(LINE_END);
            out.write(stringBuilder.toString().getBytes());
            String type = MimeTypeUtils.getType(file.getName());
            stringBuilder = new StringBuilder();
            stringBuilder.append("Content-Type: ").append(type)
                    .append(LINE_END)
                    .append(LINE_END);
            System.out.println(stringBuilder.toString());
            out.write(stringBuilder.toString().getBytes());

            byte[] bytes = new byte[5 * 1024];
            int len = -1;
            // Reads at most 1024 bytes per pass and writes exactly len bytes, so a 2500-byte file
            // goes out as 1024 + 1024 + 452.
            while ((len = fileInput.read(bytes, 0, 1024)) != -1) {
                out.write(bytes, 0, len);
            }

            // This CRLF ends the content so the next delimiter starts on its own line.
            out.write(LINE_END.getBytes());
        } catch (Exception ex) {
            LOGGER.error("写文件类型的表单参数异常", ex);
        }

    }

    /**
     * 写普通类型的表单参数
     *
     * @param boundary 边界
     * @param out      输出流
     * @param entry    普通类型表单的字段和数值对应关系
     */
    private static void writeSimpleFormField(String boundary, DataOutputStream out, Map.Entry<String, Object> entry) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BOUNDARY_PREFIX).append(boundary).append(LINE_END);
        out.write(stringBuilder.toString().getBytes());
        stringBuilder = new StringBuilder();
        // A text part has no Content-Type: key "a" with value 1 yields the disposition line, a
        // blank line, then "1" and CRLF; getBytes uses the platform default charset for names and
        // values.
        stringBuilder.append(String.format("Content-Disposition: form-data; name=\"%s\"", entry.getKey())).append(LINE_END)
                .append(LINE_END)
                .append(entry.getValue().toString()).append(LINE_END);
        out.write(stringBuilder.toString().getBytes());
    }

    /**
     * 发送多表单类型的请求
     *
     * @param urlStr      请求地址
     * @param filePathMap 表单字段与文件路径的对应关系
     * @param keyValues   普通表单字段
     * @param headers     请求头信息
     * @return 回复信息实体
     */
    public static HttpResponse postFormData(String urlStr, Map<String, String> filePathMap, Map<String, Object> keyValues, Map<String, Object> headers) throws IOException {
        HttpURLConnection conn = getHttpURLConnection(urlStr, headers);
        // The millisecond timestamp makes the boundary unlikely to appear inside the payload; it
        // must match both the header set next and every delimiter written.
        String boundary = "MyBoundary" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // 输出表单数据
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream());) {
            // 输出普通表单数据
            if (keyValues != null && !keyValues.isEmpty()) {
                for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
                    writeSimpleFormField(boundary, out, entry);
                }
            }
            // 输出文件数据
            if (filePathMap != null && !filePathMap.isEmpty()) {

                for (Map.Entry<String, String> filePath : filePathMap.entrySet()) {
                    writeFile(filePath.getKey(), filePath.getValue(), boundary, out);
                }
            }

            // 分割线
            StringBuilder stringBuilder = new StringBuilder();
            // The delimiter with a trailing "--" marks the end of the multipart body.
            stringBuilder.append(BOUNDARY_PREFIX).append(boundary).append(BOUNDARY_PREFIX).append(LINE_END);
            out.write(stringBuilder.toString().getBytes());

        } catch (Exception ex) {
            LOGGER.error("jw_for_http.postFormData 请求异常！", ex);
            // Write failures return a 500 response without reading the server reply, while
            // exceptions from opening the connection above are thrown to the caller.
            return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, ex.getMessage());
        }

        // The output stream has already been closed by try-with-resources, which completes the
        // request before the reply is read.
        return getHttpResponse(conn);
    }

    /*
    HttpClient 发送get请求，获取token
    */
    public static String jw_getToken(String uri) {
        String content = "";
        HttpClient client = new HttpClient();
        GetMethod getMethod = new GetMethod(uri);
        try {
            //HttpClient 执行请求
            client.executeMethod(getMethod);
            //获取请求结果
            content = getMethod.getResponseBodyAsString();
            System.out.println(content);
            JSONObject jsonObject = new JSONObject(content);
            // The body must be a JSON object whose "id" is a string; otherwise the catch leaves
            // content as the raw body, or "" if the request failed.
            content = (String) jsonObject.get("id");
            System.out.println(content);
        } catch (Exception e) {
            System.out.println("content:" + content);
        } finally {
            getMethod.releaseConnection();
        }
        return content;
    }

    /*
    复制附件后以多表单方式上传，返回以逗号分隔的附件地址
    */
    public static String jw_att_getResponce(String uri, String file_path, String file_name) throws IOException {
        Map<String, Object> keyValues = new HashMap<>();

        Map<String, String> filePathMap = new HashMap<>();
        String fileAdd = File.separator+"check"+File.separator;
        String paramName = "";
        String filePath = "";
        // Both lists use "<>" as separator and are paired by index, so file_names needs at least
        // as many entries as file_paths or the loop throws ArrayIndexOutOfBoundsException.
        String[] file_paths = file_path.split("<>");
        String[] file_names = file_name.split("<>");
        for (int j = 0; j < file_paths.length; j++) {
            File file = new File(file_paths[j]);
            System.out.println("修改前：" + file.getName());
            String rootPath = file.getParent();
            System.out.println("根路径是：" + rootPath);
            File checkDir = new File(rootPath + fileAdd);
            // mkdir returns false when the folder already exists, and the copy below proceeds
            // either way.
            checkDir.mkdir();

            File newFile = new File(checkDir.getPath()+File.separator+file_names[j]);
            // Canonical paths resolve "..", so a name like "../x.pdf" that would land outside
            // check is rejected before copying.
            if (!newFile.getCanonicalFile().toPath().startsWith(checkDir.getCanonicalFile().toPath())) {
                throw new IOException("附件名称无效：" + file_names[j]);
            }
            // Without copy options this throws FileAlreadyExistsException if the target exists,
            // e.g. when the same name appears twice in file_name.
            Files.copy(file.toPath(),newFile.toPath());
            System.out.println(file_paths[j]);

            // Fields are named file1, file2, and so on in input order.
            paramName = "file" + (j + 1);
            System.out.println("paramName：" + paramName);
            filePath = newFile.getPath();
            System.out.println("新路径是：" + filePath);
            filePathMap.put(paramName, filePath);

        }
        // 请求头信息
        Map<String, Object> headers = new HashMap<>();

        // 发送请求
        HttpResponse response = jw_for_http.postFormData(uri, filePathMap, keyValues, headers);
        System.out.println(response.getContent());
        String att_list = "";
        try {
            // Expects {"atts":[{"fileUrl":...}, ...]} and joins the URLs with commas in array
            // order, so two entries give "u1,u2".
            JSONObject jsonObject = new JSONObject(response.getContent());
            System.out.println(jsonObject);
            System.out.println(jsonObject.get("atts"));
            JSONArray jsonArray = jsonObject.getJSONArray("atts");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (att_list.isEmpty()) {
                    att_list = obj.getString("fileUrl");
                } else {
                    att_list = att_list + ',' + obj.getString("fileUrl");
                }
                System.out.println(att_list);
            }
            // The copies are deleted after a successful parse; on a JSON error the catch deletes
            // them too and returns "" or the URLs gathered so far.
            for (Object value : filePathMap.values()
                    ) {
                File deleteFile = new File(value.toString());
                deleteFile.delete();
            }
        } catch (JSONException e) {
            for (Object value : filePathMap.values()
                    ) {
                File deleteFile = new File(value.toString());
                deleteFile.delete();
            }
            LOGGER.error("URL 响应异常！", e);
        }

        return att_list;
    }

    /**
     * 把xml的json串转为json并发送
     */
    public static InputStream jw_json_getResponce(String uri, String xmldata, String header_name) throws IOException {
        JSONObject xmlJSONObj = null;
        try {
            xmlJSONObj = XML.toJSONObject(xmldata);
            System.out.println(xmlJSONObj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Descends TableList, then data, then data; each level is re-parsed from its string form,
        // so the edits below act on new objects.
        JSONObject header = new JSONObject(xmlJSONObj.get("TableList").toString());
        JSONObject data1 = new JSONObject(header.get("data").toString());
        JSONObject data2 = new JSONObject(data1.get("data").toString());

        // For each key in the innermost object that holds an array, entries whose "1" field is an
        // empty string are removed; non-array keys and entries without "1" are skipped by the
        // empty catches.
        Iterator<String> headerkeys = data2.keys();
        while (headerkeys.hasNext()) {
            String headerkey = headerkeys.next();
            System.out.println("headerkey:" + headerkey);
            try {
                JSONArray jsonArray = data2.getJSONArray(headerkey);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    try {
                        if (obj.get("1").toString().isEmpty()) {
                            jsonArray.remove(i);
                            // 删除后下一元素前移，需重新检查当前下标
                            i--;
                        }
                    } catch (JSONException e) {

                    }
                    System.out.println(jsonArray);
                }
            } catch (Exception e) {

            }
        }
        // Reattaching is needed because data1 and data2 were parsed from strings and are not views
        // into header; the JSON that is sent is the TableList content without its wrapper.
        data1.put("data", data2);
        header.put("data", data1);
        System.out.println("最终发送json：" + header.toString());
        // The JSON text, content type, method and charset go to HttpUtils.urlPost, and its
        // returned stream is handed to the caller.
        return HttpUtils.urlPost(uri, header.toString(), "application/json;charset=utf8", "POST", "UTF-8", null, null);
    }

    public static void main(String[] args) throws IOException {

    }
}
