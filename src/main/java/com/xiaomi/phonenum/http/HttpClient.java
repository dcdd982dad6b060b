/*
 * Sends one request and returns its status and body, or throws IOException.
 */
package com.xiaomi.phonenum.http;

import java.io.IOException;

public interface HttpClient {
    Response excute(Request request) throws IOException;
}
