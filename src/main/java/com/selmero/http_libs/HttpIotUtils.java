/*
 * Sends POST requests over HttpURLConnection and returns a Response holding the status code and
 * body text. postJson and postFile return builders that collect the body and optional TLS
 * settings. The JSON builder yields a Call to run later, while the file builder encodes its
 * multipart body and runs the Call at once. Call.exec reads the retry count, redirect limit and
 * timeouts from FotaParamController on every run, so a change to those params applies to the next
 * call. A try that gets no answer from the server ends as code -1 with null content rather than as
 * an exception.
 */
package com.selmero.http_libs;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.log.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP client of the SDK's requests, on HttpURLConnection. A call is retried after an I/O
 * error and follows redirects, as often as the SDK's params allow, with their timeouts.
 */
public final class HttpIotUtils {

    private static final String TAG = "HttpIotUtils";

    private HttpIotUtils() {
    }

    /**
     * The URL is not checked here; a malformed one shows up as an I/O failure, and so as code -1,
     * when the Call runs.
     */
    public static JsonBuilder postJson(String url) {
        return new JsonBuilder(url);
    }

    public static FileBuilder postFile(String url) {
        return new FileBuilder(url);
    }

    /**
     * A JSON body POST.
     */
    public static final class JsonBuilder {
        private final String url;
        private JSONObject json;
        private SSLSocketFactory sslSocketFactory;
        private HostnameVerifier hostnameVerifier;

        JsonBuilder(String url) {
            this.url = url;
        }

        public JsonBuilder json(JSONObject json) {
            this.json = json;
            return this;
        }

        public JsonBuilder setSslSocketFactory(SSLSocketFactory factory) {
            this.sslSocketFactory = factory;
            return this;
        }

        public JsonBuilder setHostnameVerifier(HostnameVerifier verifier) {
            this.hostnameVerifier = verifier;
            return this;
        }

        public Call build() {
            // String.valueOf turns an unset JSON object into the text "null", so a builder without
            // json still sends a four-byte body.
            byte[] body = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
            return new Call(url, "application/json; charset=utf-8", body, sslSocketFactory, hostnameVerifier);
        }
    }

    /**
     * A multipart/form-data POST of text fields and files.
     */
    public static final class FileBuilder {
        private final String url;
        /**
         * LinkedHashMap keeps parts in the order they were added; adding a name twice replaces the
         * earlier file but keeps its first position.
         */
        private final Map<String, File> files = new LinkedHashMap<>();
        private final Map<String, String> fields = new LinkedHashMap<>();
        private SSLSocketFactory sslSocketFactory;
        private HostnameVerifier hostnameVerifier;

        FileBuilder(String url) {
            this.url = url;
        }

        public FileBuilder addFile(String name, File file) {
            files.put(name, file);
            return this;
        }

        /**
         * A null map is ignored, and keys already present are overwritten.
         */
        public FileBuilder map(Map<String, String> fields) {
            if (fields != null) {
                this.fields.putAll(fields);
            }
            return this;
        }

        public FileBuilder setSslSocketFactory(SSLSocketFactory factory) {
            this.sslSocketFactory = factory;
            return this;
        }

        public FileBuilder setHostnameVerifier(HostnameVerifier verifier) {
            this.hostnameVerifier = verifier;
            return this;
        }

        public Response exec() {
            // The boundary comes from the clock, so it changes per call but is not checked against
            // the bytes of fields or files.
            String boundary = "----iot" + System.currentTimeMillis();
            // The whole body, files included, is built in memory first, because Call needs its
            // exact length for fixed-length streaming.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Text fields come first, each as a part with no Content-Type; names and values
                // are written as given, without escaping.
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"\r\n\r\n" + e.getValue() + "\r\n");
                }
                for (Map.Entry<String, File> e : files.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"; filename=\"" + e.getValue().getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    try (InputStream in = new FileInputStream(e.getValue())) {
                        copy(in, out);
                    }
                    write(out, "\r\n");
                }
                // The closing delimiter ends in two dashes; without it the server cannot tell
                // where the last part ends.
                write(out, "--" + boundary + "--\r\n");
            } catch (IOException e) {
                // An unreadable file aborts the request before any connection opens.
                Logger.error(TAG, e);
                return new Response(-1, null);
            }
            return new Call(url, "multipart/form-data; boundary=" + boundary, out.toByteArray(),
                    sslSocketFactory, hostnameVerifier).exec();
        }
    }

    /**
     * One prepared POST.
     */
    public static final class Call {
        private final String url;
        private final String contentType;
        private final byte[] body;
        private final SSLSocketFactory sslSocketFactory;
        private final HostnameVerifier hostnameVerifier;

        Call(String url, String contentType, byte[] body, SSLSocketFactory sslSocketFactory,
             HostnameVerifier hostnameVerifier) {
            this.url = url;
            this.contentType = contentType;
            this.body = body;
            this.sslSocketFactory = sslSocketFactory;
            this.hostnameVerifier = hostnameVerifier;
        }

        public Response exec() {
            FotaParamController.FotaParams params = FotaParamController.getInstance().getParams();
            // Negative params are clamped to zero, which means one try and no redirects followed.
            // Example: httpRetryTimes 2 gives attempts 0, 1 and 2, three tries in all.
            int retries = Math.max(0, params.httpRetryTimes);
            int redirects = Math.max(0, params.httpRedirectTimes);
            String target = url;
            for (int attempt = 0; ; attempt++) {
                HttpURLConnection conn = null;
                try {
                    conn = open(target, params);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    int code = conn.getResponseCode();
                    String location = conn.getHeaderField("Location");
                    // A 3xx without Location, or one that arrives after the redirect budget is
                    // spent, is returned as an ordinary response.
                    if (code >= 300 && code < 400 && location != null && redirects > 0) {
                        redirects--;
                        // A relative Location is resolved against the current target, and the same
                        // body is posted again.
                        target = new URL(new URL(target), location).toString();
                        // Undoes the loop's increment so a redirect does not use up a retry;
                        // finally still disconnects the old connection before continue.
                        attempt--;
                        continue;
                    }
                    // When the error stream is null, content stays null.
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String content = null;
                    if (in != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            copy(in, out);
                        } finally {
                            in.close();
                        }
                        content = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    }
                    Logger.debug(TAG, "%s -> %s %s", target, code, content);
                    return new Response(code, content);
                } catch (IOException e) {
                    Logger.warn(TAG, "post " + target + " failed (attempt " + (attempt + 1) + "): " + e);
                    // Only IOException is retried; any HTTP status, 5xx included, is returned at
                    // once.
                    if (attempt >= retries) {
                        return new Response(-1, null);
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }

        private HttpURLConnection open(String target, FotaParamController.FotaParams params) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            // TLS settings apply only to https URLs and only when set; otherwise the platform
            // defaults stay.
            if (conn instanceof HttpsURLConnection) {
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                }
            }
            // Redirects are handled in exec so they can be counted against httpRedirectTimes.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(params.httpConnectTimeout);
            conn.setReadTimeout(params.httpSocketTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Sends Content-Length up front and streams the body without the connection keeping a
            // copy of it.
            conn.setFixedLengthStreamingMode(body.length);
            return conn;
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
