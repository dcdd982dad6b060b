/*
 * Builds HttpClient objects that send each request over its own HttpURLConnection, either on the
 * default route or bound to a cellular Network that PhoneUtil waits for. The connect timeout is
 * read from HttpClientConfig at each request, so a later change affects clients already made. A
 * form body is sent as a URL-encoded POST, and the reply comes back as status code plus UTF-8
 * body.
 */
package com.xiaomi.phonenum.http;

import android.net.Network;

import com.xiaomi.phonenum.utils.MapUtil;
import com.xiaomi.phonenum.utils.PhoneUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Makes clients on {@link HttpURLConnection}, with the timeouts of {@link HttpClientConfig}.
 */
public class UrlConnHttpFactory extends HttpFactory {
    private final PhoneUtil mPhoneUtil;

    public UrlConnHttpFactory(PhoneUtil phoneUtil) {
        mPhoneUtil = phoneUtil;
    }

    @Override
    public HttpClient createHttpClient() {
        return new UrlConnHttpClient(null);
    }

    /**
     * Without a cellular network in time this throws; where the platform has no network to wait
     * for (null), the default route is used.
     */
    @Override
    public HttpClient createCellularHttpClient(int slotId) throws IOException {
        try {
            // The wait limit is read at this moment. A null Network from waitForCellular makes the
            // client use the default route.
            return new UrlConnHttpClient(mPhoneUtil.waitForCellular(slotId, HttpClientConfig.sWaitCellularTimeoutMs));
        } catch (TimeoutException e) {
            // A timeout becomes an IOException with the cause kept, so callers handle a single
            // exception type.
            throw new IOException("no cellular network within " + HttpClientConfig.sWaitCellularTimeoutMs + "ms", e);
        } catch (InterruptedException e) {
            // An interrupt becomes InterruptedIOException, a subclass of IOException, as this
            // method declares.
            throw new InterruptedIOException("waitForCellular interrupted");
        }
    }

    private static class UrlConnHttpClient implements HttpClient {
        private final Network mNetwork;

        UrlConnHttpClient(Network network) {
            mNetwork = network;
        }

        @Override
        public Response excute(Request request) throws IOException {
            URL url = new URL(request.url);
            // With a bound Network the connection opens on that network; otherwise it opens on the
            // default route.
            HttpURLConnection conn = (HttpURLConnection) (mNetwork != null
                    ? mNetwork.openConnection(url) : url.openConnection());
            try {
                // The one configured value limits both connecting and each read, 10 s by default.
                conn.setConnectTimeout((int) HttpClientConfig.sConnectTimeoutMs);
                conn.setReadTimeout((int) HttpClientConfig.sConnectTimeoutMs);
                conn.setInstanceFollowRedirects(request.followRedirects);
                if (request.headers != null) {
                    for (Map.Entry<String, String> header : request.headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Setting doOutput makes HttpURLConnection send a POST. The body is
                // MapUtil.joinToQuery's key-sorted, URL-encoded pairs, written as UTF-8.
                if (request.formBody != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(MapUtil.joinToQuery(request.formBody).getBytes("UTF-8"));
                    out.close();
                }
                int code = conn.getResponseCode();
                // A status of 400 or above reads the error stream. That stream may be null, which
                // gives a null body instead of an exception.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                return new Response(code, in == null ? null : read(in));
            } finally {
                // disconnect sits in finally, so the connection is released on both the return and
                // the exception path.
                conn.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until end of stream, then decodes the whole as UTF-8, so
            // multi-byte characters split across chunks stay intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }
    }
}
