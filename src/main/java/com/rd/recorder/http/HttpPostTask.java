/*
 * Performs one POST request as a Runnable and reports progress through an optional
 * CallbackHandler. run calls postStart, then opens a connection with 20-second timeouts and the
 * given headers, and writes the form params followed by the body. On a 200 status it reads the
 * full response and calls postSuccess. postFinish follows on both the normal and the exception
 * path, and the finally block closes the streams and disconnects.
 */
package com.rd.recorder.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class HttpPostTask implements Runnable {
    private final int connectTimeout = 20000;
    private final String charset = "UTF-8";
    private HashMap<String, String> headers;
    private CallbackHandler callback;
    private String body;
    private String url;
    private HashMap<String, String> params;

    public HttpPostTask(String url, String body,
                        HashMap<String, String> requestProps, CallbackHandler callback) {
        this.url = url;
        this.body = body;
        this.params = null;
        this.headers = requestProps;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.callback != null) {
            this.callback.postStart();
        }
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;
        try {
            String result = null;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(connectTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The header map is applied first, so these two calls override any same-named entries
            // from it.
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", charset);
            conn.connect();
            dos = new DataOutputStream(conn.getOutputStream());
            // Joins params as key=value pairs separated by &, then strips the trailing &. For
            // example, {a=1, b=2} gives "a=1&b=2&" and then "a=1&b=2".
            if (this.params != null && this.params.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    sb.append(entry.getKey() + "=" + entry.getValue());
                    sb.append("&");
                }

                String formString = sb.toString();
                if (formString.contains("&")) {
                    formString = formString.substring(0, formString.lastIndexOf("&"));
                }

                dos.write(formString.getBytes("UTF-8"));
            }
            if (!TextUtils.isEmpty(this.body)) {
                dos.write(body.getBytes(charset));
            }
            // getResponseCode sends what was written and waits for the reply. Any status other
            // than 200 skips postSuccess but still reaches postFinish.
            int status = conn.getResponseCode();
            if (status == 200) {
                is = conn.getInputStream();
                // Bytes are gathered before decoding so multi-byte UTF-8 characters are not split.
                // An empty body leaves result null, and that null is what postSuccess receives.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;
                while ((ch = is.read()) != -1) {
                    bos.write(ch);
                }

                if (bos.size() > 0) {
                    result = bos.toString(charset).trim();
                }

                dos.flush();
                dos.close();
                conn.disconnect();
                this.callback.postSuccess(result);
            }
            if (this.callback != null) {
                this.callback.postFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.callback != null) {
                this.callback.postFinish();
            }
        } finally {
            // Runs on every path. Close errors are ignored so that cleanup cannot throw out of run
            // after the callbacks have fired.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
