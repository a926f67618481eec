/*
 * Signs and sends HTTP POST requests for the package. configure stores an app key and secret in
 * static fields, and every request then gets fresh auth headers from buildAuthHeaders: a random
 * nonce, the current millisecond time and a SHA-1 signature over secret, nonce and time. post
 * hands the body, the headers and the CallbackHandler to a lazily created shared HttpPostClient.
 * upload runs synchronously, writing a hand-built multipart/form-data body and returning the
 * response text. configure must run before either call, or the headers are built from unset
 * values.
 */
package com.rd.recorder.http;

import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class HttpHelper {
    private static String appKey;
    private static String appSecret;
    protected static HttpPostClient client;
    private static final SecureRandom nonceRandom = new SecureRandom();

    public static void configure(String dkey, String dsecret) {
        appKey = dkey;
        appSecret = dsecret;
    }

    /**
     * Hex-encodes each digest byte as two lowercase digits. Masking with 255 turns a negative byte
     * such as -1 into 255 ("ff"), and a one-digit result like 0x0a ("a") gets a leading 0, giving
     * 40 characters for SHA-1's 20 bytes. Input uses the platform default charset, and "" is
     * returned only if SHA-1 is unavailable.
     */
    private static String sha1(String data) {
        String ret = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; ++i) {
                String shaHex = Integer.toHexString(digest[i] & 255);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }

                hexString.append(shaHex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return ret;
        }
    }

    // Signature is the SHA-1 hex of secret + nonce + timestamp.
    private static HashMap<String, String> buildAuthHeaders() {
        // The nonce ranges from 0 to Integer.MAX_VALUE - 1, so it is never negative. A new nonce
        // and timestamp are made on each call, so no two requests share a header set.
        String key = Integer.toString(nonceRandom.nextInt(Integer.MAX_VALUE));
        String timestamp = Long.toString(System.currentTimeMillis());
        String signature = sha1(appSecret + key + timestamp);
        HashMap headers = new HashMap();
        headers.put("Appkey", appKey);
        headers.put("Nonce", key);
        headers.put("Timestamp", timestamp);
        headers.put("Signature", signature);
        return headers;
    }

    /**
     * synchronized so that two threads making the first call at once do not each create a client.
     */
    private static synchronized HttpPostClient getClient() {
        if (client == null) {
            client = new HttpPostClient();
        }

        return client;
    }

    public static void post(String url, CallbackHandler callback, String body) {
        getClient().post(url, callback, body, buildAuthHeaders());
    }

    /**
     * Prepares, but does not connect, a POST connection with 20-second connect and read timeouts
     * and the signed auth headers. Returns null if the URL is malformed or opening fails, which
     * upload treats as an empty result.
     */
    private static HttpURLConnection openConnection(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            HashMap headers = buildAuthHeaders();
            if (headers != null) {
                Iterator iterator = headers.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    conn.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            return conn;
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static String upload(String url, HashMap<String, String> imgs, HashMap<String, String> others) {
        String resultString = "";

        try {
            HttpURLConnection conn = openConnection(url);
            if (conn == null) {
                return resultString;
            }

            Random random = new Random();
            byte[] boundaryBytes = new byte[16];
            random.nextBytes(boundaryBytes);
            String boundary = Base64.encodeToString(boundaryBytes, 2);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.connect();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            String endData = "\r\n--" + boundary + "--\r\n";
            if (others != null) {
                StringBuffer sb1 = new StringBuffer();
                Iterator<Map.Entry<String, String>> otherIterator = others.entrySet().iterator();

                while (otherIterator.hasNext()) {
                    Map.Entry<String, String> field = otherIterator.next();
                    // Each text field is its own part: delimiter line, disposition header, blank
                    // line, then the value. The CRLF before the next delimiter ends the value.
                    sb1.append("\r\n--").append(boundary).append("\r\n");
                    sb1.append("Content-Disposition: form-data; name=");
                    sb1.append(field.getKey()).append("\r\n\r\n");
                    sb1.append(field.getValue());
                }

                dos.write(sb1.toString().getBytes("UTF-8"));
            }

            // The first pass maps each entry to a File in entry-set order. The second pass walks
            // the same unmodified set, so files[fileIndex] always matches its entry.
            File[] files = new File[imgs.size()];
            Set<Map.Entry<String, String>> entries = imgs.entrySet();
            int index = 0;

            for (Iterator<Map.Entry<String, String>> iterator = entries.iterator(); iterator.hasNext(); ++index) {
                Map.Entry<String, String> entry = iterator.next();
                File file = new File(entry.getValue());
                files[index] = file;
                long length = file.length();
            }

            int fileIndex = 0;
            for (Map.Entry<String, String> entry : entries) {
                File file = files[fileIndex];
                StringBuffer sb1 = new StringBuffer();
                sb1.append("\r\n--").append(boundary).append("\r\n");
                String head = "Content-Disposition: form-data; name=" + entry.getKey() + "; filename=" + file.getName() + "\r\n";
                sb1.append(head);
                // Names ending in .jpg or .png are labelled image/jpg; everything else is sent as
                // application/octet-stream.
                boolean isJpeg = file.getName().endsWith(".jpg") || file.getName().endsWith(".png");
                sb1.append("Content-Type:" + (isJpeg ? "image/jpg" :
                        "application/octet-stream") + "\r\n\r\n");
                dos.write(sb1.toString().getBytes("UTF-8"));
                // File bytes are copied in 1 KB chunks straight into the request stream, and the
                // file is closed even if a read fails.
                FileInputStream fis = new FileInputStream(entry.getValue());
                try {
                    byte[] bufferOut = new byte[1024];
                    int read;

                    while ((read = fis.read(bufferOut)) != -1) {
                        dos.write(bufferOut, 0, read);
                    }
                } finally {
                    fis.close();
                }
                fileIndex++;
            }

            dos.write(endData.getBytes("UTF-8"));

            // Asking for the input stream completes the request and waits for the reply. The text
            // is decoded as UTF-8, collected char by char and trimmed; an empty response leaves
            // the result as "".
            InputStream is = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");

            try {
                while ((ch = reader.read()) != -1) {
                    sb.append((char) ch);
                }
            } finally {
                reader.close();
            }

            if (sb.length() > 0) {
                resultString = sb.toString().trim();
            }

            dos.flush();

            dos.close();
            conn.disconnect();
            return resultString;
        } catch (Exception ex) {
            ex.printStackTrace();
            return resultString;
        }
    }

    public interface Callback {
    }
}
