// Stand-in for Qiniu's upload service behind the served SDK's UploadManager (com.qiniu:qiniu-android-sdk): Qiniu's cloud (the zone query at uc.qbox.me, the upload hosts) can't be reached here, so the file goes to the upload host that the up token's put policy names ("upHost", set by the stand-in backend that issued the token).
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Uploads as a form post of key, token and the file's bytes (base64) to the token's upHost; the
 * completion handler is called on the main thread, as the SDK does, with the host's JSON reply.
 */
public final class UploadManager {

    public UploadManager() {
    }

    public UploadManager(Configuration config) {
    }

    public void put(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        put(new File(filePath), key, token, handler, options);
    }

    public void put(final File file, final String key, final String token, final UpCompletionHandler handler, UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                try {
                    info = upload(readAll(file), key, token);
                } catch (IOException e) {
                    info = ResponseInfo.fileError(e, UpToken.parse(token));
                }
                complete(handler, key, info);
            }
        }, "qiniu-upload").start();
    }

    public void put(final byte[] data, final String key, final String token, final UpCompletionHandler handler, UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                complete(handler, key, upload(data, key, token));
            }
        }, "qiniu-upload").start();
    }

    private static void complete(final UpCompletionHandler handler, final String key, final ResponseInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, info.response);
            }
        });
    }

    private static ResponseInfo upload(byte[] data, String key, String token) {
        UpToken upToken = UpToken.parse(token);
        long start = System.currentTimeMillis();
        String upHost;
        try {
            String[] parts = token.split(":");
            JSONObject policy = new JSONObject(new String(Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
            upHost = policy.getString("upHost");
        } catch (Exception e) {
            return ResponseInfo.invalidToken("invalid token");
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(upHost);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&file=" + URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            JSONObject json = body.isEmpty() ? null : new JSONObject(body);
            String error = status == 200 ? null : (json == null ? "upload failed" : json.optString("msg", "upload failed"));
            return ResponseInfo.create(json, status, status == 200 ? "stand-in" : null, null, null, url.getHost(), url.getPath(),
                    url.getHost(), url.getPort(), System.currentTimeMillis() - start, data.length, error, upToken, data.length);
        } catch (Exception e) {
            return ResponseInfo.networkError(ResponseInfo.NetworkError, upToken);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
