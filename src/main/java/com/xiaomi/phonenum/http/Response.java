/*
 * Holds a status code and the decoded body. The body is null when the connection gave no stream to
 * read.
 */
package com.xiaomi.phonenum.http;

public class Response {
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
