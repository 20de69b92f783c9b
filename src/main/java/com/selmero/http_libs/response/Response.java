package com.selmero.http_libs.response;

/**
 * The outcome of one HTTP call: the status code (-1 when no answer came) and the body text.
 */
public class Response {

    private final int code;
    private final String content;

    public Response(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    /**
     * True when the server answered with a 2xx status.
     */
    public boolean isSuccessful() {
        // Redirects (3xx) count as not successful, and so does -1 when no answer came.
        return code >= 200 && code < 300;
    }
}
