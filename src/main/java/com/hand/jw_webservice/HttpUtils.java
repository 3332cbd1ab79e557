package com.hand.jw_webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

public class HttpUtils {

    /**
     * 向对应地址发送数据
     *
     * @param urlStr        地址
     * @param data          发送的数据
     * @param contentType   数据类型
     * @param requestMethod 请求方式
     * @param charset       数据编码
     * @param username      基本认证用户名，为 null 时不认证
     * @param password      基本认证密码
     * @return 回复的输入流
     * @throws IOException IO异常信息
     */
    public static InputStream urlPost(String urlStr, String data, String contentType, String requestMethod, String charset, String username, String password) throws IOException {
        URL url = new URL(urlStr);
        // 获取请求
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // 设置请求头信息
        conn.setRequestMethod(requestMethod);
        conn.setRequestProperty("Content-Type", contentType);
        // A null username sends no Authorization header; with a username, a null password is
        // encoded as the text "null".
        if (username != null) {
            String auth = username + ":" + password;
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(charset)));
        }
        // 输出数据
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data.getBytes(charset));
        }
        // A status of 400 or more makes this throw IOException rather than return the error body;
        // the caller closes the stream.
        return conn.getInputStream();
    }
}
