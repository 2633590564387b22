/*
 * Downloads files over HTTP on a shared pool of ten threads, one task per URL. downloadFile starts
 * a FileDownloadTask, records it in taskCollection under its URL so the same URL is not started
 * twice, and can show one shared progress dialog when called from an Activity. Each task writes to
 * a file named from a hash of the URL plus its last path segment, then reports progress, success
 * or failure to the caller's DownloadListenner and removes itself from the map. cancelTask and
 * cancelAllTasks drop tasks early and dismiss the dialog once none remain.
 */
package com.evterio.network.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evterio.network.entity.ErrorMsgBean;
import com.evterio.network.utils.AsyncTask;
import com.evterio.network.utils.FilePathUtils;
import com.evterio.network.utils.Md5Tool;
import com.evterio.network.utils.Util;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载文件管理类
 */
public class DownloadFileManager {

    /**
     * Shared by all tasks. It is built on the first Activity call and set back to null whenever it
     * is dismissed, so the next Activity call builds a new one.
     */
    private static ProgressDialog progressDialog;

    /**
     * Maps URL to its running task. Entries are added in downloadFile and removed in onPostExecute
     * or by cancelling, so a key's presence is what blocks duplicate requests.
     */
    private static HashMap<String, FileDownloadTask> taskCollection = new HashMap<>();

    /**
     * At most ten downloads run at once; further tasks wait in the pool's queue.
     */
    private static ExecutorService mFileThreadPool = Executors.newFixedThreadPool(10);

    /**
     * downloadBegin comes with the first progress update. On failure, downloadErrorMsg is called
     * from inside doInBackground, ahead of the downloadError that follows from the null result.
     */
    public interface DownloadListenner {
        void downloadProgress(String path, int downSize);

        void downloadBegin(String path, int size);

        void downloadFinish(String path, File file);

        void downloadError(String path);

        void downloadErrorMsg(Object object);
    }

    /***
     * 下载文件
     *
     * @param downPath 文件下载路径
     */
    public static void downloadFile(final Context context, final String downPath,
                                    final DownloadListenner listenner) {
        // An empty, null or literal "null" path returns without any listener callback.
        if (downPath == null || "".equals(downPath) || "null".equals(downPath)) {
            return;
        }
        // A URL already in the map is dropped silently, so this caller's listener is never
        // notified.
        if (isRunTask(downPath)) {
            return;
        }
        FileDownloadTask task = new FileDownloadTask(context, downPath, listenner);
        task.executeOnExecutor(mFileThreadPool);
        taskCollection.put(downPath, task);
        // Only the first task builds the dialog; later tasks reuse it while it exists.
        if (progressDialog == null && context instanceof Activity) {
            progressDialog = ProgressDialog.createDialog(context, task, false);
        }
        // Only an Activity shows the busy dialog (the notification downloads hand in the
        // application context). The dialog is not shown over a finishing activity.
        if (progressDialog != null && !progressDialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    /***
     * 取消指定的下载任务
     */
    public static void cancelTask(String downPath) {
        if (taskCollection != null && taskCollection.size() > 0) {
            FileDownloadTask task = taskCollection.get(downPath);
            if (task != null) {
                // Removing the entry here frees the URL so it can be requested again.
                task.cancel(true);
                taskCollection.remove(downPath);
                dismissDialogIfIdle();
            }
        }
    }

    /**
     * Dismisses only when no task is left, and clears the field so a later Activity gets its own
     * dialog.
     */
    private static void dismissDialogIfIdle() {
        if (taskCollection.isEmpty() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /***
     * 取消所有下载任务
     */
    public static void cancelAllTasks() {
        if (taskCollection != null && taskCollection.size() > 0) {
            for (FileDownloadTask task : taskCollection.values()) {
                task.cancel(true);
            }
            taskCollection.clear();
            dismissDialogIfIdle();
        }
    }

    /**
     * 判断是否有重复请求
     *
     * @param path 下载地址
     */
    public static boolean isRunTask(String path) {
        // Matching is exact string equality, so two spellings of one URL count as different tasks.
        return taskCollection.containsKey(path);
    }

    /**
     * 从下载地址得到文件名称
     */
    public static String getFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            int pos = path.lastIndexOf("/");
            if (pos > -1 && pos < path.length() - 1) {
                path = path.substring(pos + 1, path.length());
            }
        }
        return path;
    }

    /***
     * 下载文件任务
     */
    static class FileDownloadTask extends AsyncTask<Void, Integer, File> {
        private Context mContext;
        private String mDownPath;
        private int mFileSize;
        private DownloadListenner mListenner;
        /**
         * Ensures downloadBegin fires once. If no bytes are ever read, it never fires.
         */
        private boolean beginReported = false;

        public FileDownloadTask(Context context, String downPath,
                                DownloadListenner listenner) {
            this.mContext = context;
            this.mDownPath = downPath;
            this.mListenner = listenner;

        }

        @Override
        protected File doInBackground(Void... params) {

            File real = null;
            FileOutputStream fs = null;
            String errorMsg = "";
            int code = 0;
            try {
                HttpClient httpClient = RequestTask.getHttpClient();
                HttpGet httpGet = new HttpGet(Util.tranformStyle(mDownPath));
                // The same URL always maps to the same file, and URLs sharing a last segment still
                // get different names.
                String title = Md5Tool.hashKey(mDownPath) + getFileName(mDownPath);
                real = new File(FilePathUtils.getDefaultFilePath(mContext), title);
                try {
                    // An earlier copy is removed first; a failed delete is only logged.
                    if (real.exists()) {
                        real.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The file is opened before the request, so a non-200 status or an exception still
                // leaves an empty or partial file on disk.
                fs = new FileOutputStream(real);
                HttpResponse response = httpClient.execute(httpGet, RequestTask.mLocalContext);

                code = response.getStatusLine().getStatusCode();
                Log.d("whq", "下载路径" + mDownPath);
                Log.d("whq", "下载code" + code);
                // Only 200 counts as success; any other status, including 206, ends as an error
                // carrying that code.
                if (code == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    // An unknown length comes back as -1, and lengths over Integer.MAX_VALUE wrap
                    // when cast to int.
                    mFileSize = (int) entity.getContentLength();
                    if (entity != null) {

                        byte[] buf = null;
                        InputStream in = entity.getContent();

                        int len;
                        int countLen = 0;

                        // The buffer is one hundredth of the length, at least 2048 bytes.
                        // 10,485,760 bytes gives 104,857; 102,400 gives 1024, so 2048 is used; -1
                        // gives 0, so 2048 is used.
                        buf = new byte[mFileSize / 100 <= 2048 ? 2048 : mFileSize / 100];

                        try {
                            while ((len = in.read(buf)) != -1) {
                                fs.write(buf, 0, len);
                                countLen += len;

                                // Publishes the cumulative byte count after each read, not a
                                // percentage.
                                publishProgress(countLen);

                            }
                        } finally {
                            in.close();
                        }
                    }
                    Log.d("whq", "下载成功" + real.toString());
                } else {
                    // Consumes the unused body so the response is fully released.
                    EntityUtils.consume(response.getEntity());
                }


            } catch (Exception e) {
                e.printStackTrace();
                // A non-empty errorMsg marks failure. If the exception came before a response,
                // code stays 0 and the failure is reported with code 0.
                errorMsg = e.toString();
                Log.d("whq", "下载异常1" + e.toString());
            } finally {
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // a failed close only becomes the error message when the download itself failed
                    if (!TextUtils.isEmpty(errorMsg) || code != HttpStatus.SC_OK) {
                        errorMsg = e.toString();
                    }
                    Log.d("whq", "下载异常2" + e.toString());
                }
            }
            // Any exception or non-200 status sends an ErrorMsgBean with code, URL and message.
            // The null return then makes onPostExecute call downloadError.
            if (!TextUtils.isEmpty(errorMsg) || code != HttpStatus.SC_OK) {
                ErrorMsgBean errorMsgBean = new ErrorMsgBean();
                errorMsgBean.setCode(code);
                errorMsgBean.setDownPath(mDownPath);
                errorMsgBean.setErrorMsg(errorMsg);
                mListenner.downloadErrorMsg(errorMsgBean);
                return null;
            }

            return real;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (!beginReported) {
                mListenner.downloadBegin(mDownPath, mFileSize);
                beginReported = true;
            }
            // values[0] is the running byte total from doInBackground.
            mListenner.downloadProgress(mDownPath, values[0]);
        }

        @Override
        protected void onPostExecute(File result) {
            // This closes the shared dialog as soon as this task finishes, whether or not other
            // tasks remain in the map.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Frees the URL so the same file can be downloaded again.
            taskCollection.remove(mDownPath);
            if (result==null) {
                mListenner.downloadError(mDownPath);
            }else{
                // A 200 response with an empty body leaves a zero-length file, which is reported
                // as an error.
                if (result.length() == 0) {
                    mListenner.downloadError(mDownPath);
                } else {
                    mListenner.downloadFinish(mDownPath, result);
                }
            }

        }

    }

    /**
     * 断线续传
     *
     * @param range 起始字节
     */
    private static InputStream reconnection(String url, long range) {
        // Opens a GET that asks for bytes from range to the end of the resource, with a
        // five-second connect timeout. It returns the response stream, or null after logging any
        // exception.
        InputStream is = null;

        try {
            // Encodes only spaces; other unsafe characters pass through unchanged.
            URL downloadUrl = new URL(url.replaceAll(" ", "%20"));
            HttpURLConnection urlCon = (HttpURLConnection) NBSInstrumentation.openConnection(downloadUrl.openConnection());
            urlCon.setConnectTimeout(5000);
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            urlCon.setRequestProperty("Accept-Language", "zh-CN");
            urlCon.setRequestProperty("Charset", "UTF-8");
            urlCon.setRequestProperty("Accept-Connection", "identity");
            // A range of 1024 sends "bytes=1024-", asking for everything after the first 1024
            // bytes.
            urlCon.setRequestProperty("Range", "bytes=" + range + "-");
            urlCon.setRequestProperty(
                    "User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
            urlCon.setRequestProperty("Connection", "Keep-Alive");

            is = urlCon.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return is;
    }
}
