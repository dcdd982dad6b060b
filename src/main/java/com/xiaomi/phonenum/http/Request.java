/*
 * Describes one HTTP request. build joins the url and query into the final url, and the presence
 * of a form body decides POST or GET in the client.
 */
package com.xiaomi.phonenum.http;

import java.util.Map;

public class Request {
    final String url;
    final Map<String, String> headers;
    /**
     * When set, the request is a form POST; otherwise a GET.
     */
    final Map<String, String> formBody;
    final boolean followRedirects;

    private Request(Builder builder) {
        url = builder.query == null ? builder.url
                : builder.url + (builder.url.contains("?") ? "&" : "?") + builder.query;
        headers = builder.headers;
        formBody = builder.formBody;
        followRedirects = builder.followRedirects;
    }

    public static class Builder {
        private String url;
        private String query;
        private Map<String, String> headers;
        private Map<String, String> formBody;
        /**
         * Redirects are followed unless followRedirects(false) is called.
         */
        private boolean followRedirects = true;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * An encoded query ("a=1&b=2") added to the url.
         */
        public Builder appendQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder formBody(Map<String, String> formBody) {
            this.formBody = formBody;
            return this;
        }

        public Builder followRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
