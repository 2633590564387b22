/*
 * Uploads a local file as multipart/form-data over HttpURLConnection. uploadFileByForm can show a
 * progress dialog and reports begin on the calling thread. It then runs postFile on a shared pool
 * of three worker threads and posts progress percentages and the final result or error back to the
 * main looper through one Handler. postFile builds the part headers in memory, streams the file in
 * 8 KB chunks under a fixed content length, and throws for any status other than 200.
 * Upload.uploadFile calls postFile directly, with no fields, token or progress, and blocks its own
 * thread.
 */
package com.evterio.network.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evterio.network.widget.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads a file as a multipart form (field "file", plus the given fields) and hands the
 * server's answer to a listener on the main thread.
 */
public class UploadUtil {
    /**
     * Opens every part and, followed by "--", closes the body.
     */
    private static final String BOUNDARY = "----UploadUtilBoundary7MA4YWxkTrZu0gW";
    /**
     * Shared by every instance: at most three uploads run at once and the rest wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static UploadUtil instance;
    private final Context mContext;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface NetUploadListenner {
        void begin(String taskName, int size);

        void progress(String taskName, int progress);

        void responseResult(String result);

        void responseException(String error);
    }

    interface ProgressListener {
        void progress(int sent, int total);
    }

    private UploadUtil(Context context) {
        mContext = context;
    }

    public static synchronized UploadUtil getInstance(Context context) {
        // Compares by identity. A call with any other context, null included, replaces the shared
        // instance.
        if (instance == null || instance.mContext != context) {
            instance = new UploadUtil(context);
        }
        return instance;
    }

    public void uploadFileByForm(final String filePath, final String url, final Map<String, String> params,
                                 final NetUploadListenner listener, boolean showDialog, String dialogText,
                                 final String token) {
        final ProgressDialog dialog = showDialog ? ProgressDialog.createDialog(mContext, null, false) : null;
        if (dialog != null) {
            dialog.setMessage(dialogText);
            dialog.show();
        }
        // File.length gives 0 for a missing file, so begin can be told size 0.
        final int size = (int) new File(filePath).length();
        listener.begin(filePath, size);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error = null;
                try {
                    result = postFile(filePath, url, params, token, new ProgressListener() {
                        @Override
                        public void progress(final int sent, final int total) {
                            // One main-thread message is posted per chunk written.
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The multiplication is done in long so that sent * 100
                                    // doesn't overflow past about 21 MB. For example, sent 16384
                                    // of total 65536 gives 1638400 / 65536 = 25. An empty file
                                    // (total 0) reports 0.
                                    listener.progress(filePath, total <= 0 ? 0 : (int) (sent * 100L / total));
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    // Some IOExceptions carry no message. Falling back to toString keeps error
                    // non-null, which the check below relies on to choose responseException.
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String done = result;
                final String failed = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may already have been dismissed elsewhere, so it is checked
                        // before dismissing.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (failed == null) {
                            listener.responseResult(done);
                        } else {
                            listener.responseException(failed);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the file and the fields; returns the body of a 200 answer and throws for anything
     * else.
     */
    static String postFile(String filePath, String url, Map<String, String> params, String token,
                           ProgressListener progress) throws IOException {
        File file = new File(filePath);
        // A malformed url throws MalformedURLException, an IOException, so it reaches the listener
        // as an error.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(75 * 1000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // The token header is sent only when the token is non-empty.
        if (token != null && token.length() > 0) {
            conn.setRequestProperty("token", token);
        }
        StringBuilder head = new StringBuilder();
        // Each field becomes its own text part, written before the file part.
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                head.append("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
                        .append(e.getValue()).append("\r\n");
            }
        }
        head.append("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // In fixed-length mode the body is streamed rather than buffered whole, but it must add up
        // exactly: head bytes + file bytes + tail bytes. For example, a 150-byte head, a 1000-byte
        // file and the tail declare 1150 plus the tail's length. A file that changes size while it
        // is sent breaks the request.
        conn.setFixedLengthStreamingMode((long) head.toString().getBytes(StandardCharsets.UTF_8).length
                + file.length() + tail.length);
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream());
             InputStream in = new FileInputStream(file)) {
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            byte[] buf = new byte[8192];
            int total = (int) file.length();
            int sent = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                sent += len;
                if (progress != null) {
                    progress.progress(sent, total);
                }
            }
            out.write(tail);
        }
        // Blocks until the status line arrives. Any status but 200, 201 included, becomes an
        // IOException.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        // The whole answer is held in memory and decoded as UTF-8.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                body.write(buf, 0, len);
            }
        }
        conn.disconnect();
        return body.toString("UTF-8");
    }
}
