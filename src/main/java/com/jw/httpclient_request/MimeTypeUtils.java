/*
 * Maps a file name's extension to a MIME type using the JDK's built-in table.
 */
package com.jw.httpclient_request;

import java.net.URLConnection;

/**
 * 根据文件名获取 MIME 类型
 */
public class MimeTypeUtils {

    public static String getType(String fileName) {
        // 取 JDK 自带的类型表，未知类型按二进制流处理
        String type = URLConnection.guessContentTypeFromName(fileName);
        // Unknown extensions such as .qqq give null, so they fall back to
        // application/octet-stream.
        return type == null ? "application/octet-stream" : type;
    }
}
