/*
 * Immutable pair of an HTTP status code and reply text, of which only the text has a getter.
 */
package com.jw.httpclient_request;

/**
 * HTTP 回复信息实体：状态码与回复内容
 */
public class HttpResponse {

    private final int code;
    private final String content;

    public HttpResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
