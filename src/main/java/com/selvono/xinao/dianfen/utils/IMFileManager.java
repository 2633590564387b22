/*
 * Runs resumable chunked file uploads and downloads over HTTP, and keeps each transfer's progress
 * in the SQLite table im_file_transfer. addUploadItem or addDownloadItem must run first: it
 * creates a FileBean with a new id and queues it through save(). upload() or download() then
 * starts a worker on a single-thread pool and registers it in mapFiles under the id's decimal
 * string. Workers advance bean.pos and call save(). One timer flushes the queued beans to the
 * database every second. A second timer posts percentage progress to each registered callback
 * every 500 ms.
 */
package com.selvono.xinao.dianfen.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件管理
 */
public class IMFileManager {
    public static final String FILE_FOLDER = "kuc";// 文件路径
    /**
     * Size of the read buffer, 10240 bytes, used in both directions.
     */
    public static final int BUFFER_SIZE = 1024 * 10;
    /**
     * Largest body of one upload request, 102400 bytes.
     */
    public static final int PACKET_SIZE = 1024 * 100;// 分包大小
    /**
     * Only download connections set connect and read timeouts.
     */
    private static final int TIME_OUT = 5 * 1000;// 网络请求超时5秒
    private static final String CHARSET = "UTF-8";
    /**
     * Created on the first getInstance call; later calls ignore the context they pass.
     */
    private static IMFileManager manager;

    /**
     * One thread each, so uploads run one after another, downloads likewise, but an upload and a
     * download can overlap.
     */
    private ExecutorService poolUpload = Executors.newFixedThreadPool(1);//上传
    private ExecutorService poolDownload = Executors.newFixedThreadPool(1);//下载
    /**
     * An id being present here is what counts as "transferring"; cancel() removes it, and workers
     * check it before starting.
     */
    private HashMap<String, FileThread> mapFiles = new HashMap<>();
    private DbOpenHelper mDbOpenHelper;//数据库操作辅助类
    /**
     * In-memory cache of beans; getFileBeanById and the progress timer read from it.
     */
    private HashMap<String, FileBean> mapDb = new HashMap<>();// 文件发送接收列表
    private Context context;
    /**
     * Beans waiting to be written by the one-second timer; keyed by id, so repeated saves of one
     * bean collapse into a single write.
     */
    private HashMap<String, FileBean> mapSave = new HashMap<>();// 文件保存队列
    /**
     * Last id handed out; starts at the table's row count, so the first new item gets count + 1.
     */
    private int rowId;

    public static final String FILE_SERVER = "203.0.113.10:8081";

    /**
     * The last non-empty URL passed in is kept and reused by later calls that pass none.
     */
    private String mUploadUrl;
    private String mDownloadUrl;

    public static IMFileManager getInstance(Context context) {
        if (manager == null) {
            manager = new IMFileManager(context);
        }
        return manager;
    }

    /**
     * Callbacks run on the looper of the thread that called upload() or download(), because each
     * worker's Handler is built while that thread constructs the worker.
     */
    public interface FileTransCallback {
        void onFaild(String strMsg);
        void onSucess(String strMsg);
        void onProgress(int nProgress);
    }

    /**
     * pos counts bytes already transferred and size the total; progress is pos * 100 / size.
     */
    public class FileBean {
        public int    id;
        public int    type;// 0 = download, 1 = upload;
        public String path;
        public String tmpName;
        public long   pos;
        public long   size;
        public String sha;
    }

    class FileThread extends Thread {
        protected FileBean         bean;
        protected FileTransCallback callback;
        /**
         * Set by cancel() or cancelAll() and checked between chunks or reads, so a stop takes
         * effect only at the next check.
         */
        protected boolean          cancel;
        /**
         * Becomes true only once run() has begun on a pool thread; isRunning reports it.
         */
        protected boolean          running;
        protected String           transUrl;
    }

    /**
     * 文件上传线程
     */
    class UploadThread extends FileThread {
        public UploadThread(int id, FileTransCallback callback) {
            this.callback = callback;
            // Null if the id was never added and is not in the table; run() then reports failure.
            bean = getFileBeanById(id);
            running = false;
            cancel = false;
        }

        @Override
        public void run() {
            // Unknown id: unregister this worker and report failure rather than upload nothing.
            if (bean == null) {
                synchronized (mapFiles) {
                    mapFiles.values().remove(this);
                }
                handler.sendEmptyMessage(-1);
                return;
            }
            // If cancel() ran while the worker waited in the pool queue, it exits without calling
            // back.
            if (!isTransfering(bean.id))
                return;
            running = true;

            String url = "http://" + FILE_SERVER + "/file?method=upload&path=" + FILE_FOLDER +
                    "&access_token=&stat=&version=";
            if (!TextUtils.isEmpty(transUrl)){
                url = transUrl;
            }
            // One boundary per worker, reused for every chunk request.
            final String boundary = "---------" + UUID.randomUUID();
            File file = new File(bean.path);
            int nErrorCount = 0;
            // Each pass sends one chunk and moves pos to what the server reports, until the whole
            // file is sent or cancel is set.
            while (bean.pos < bean.size && !cancel) {
                HttpURLConnection conn = null;
                OutputStream out = null;
                DataInputStream in = null;
                try {
                    conn = (HttpURLConnection) NBSInstrumentation.openConnection(new URL(url).openConnection());
                    conn.setDoOutput(true);// 允许输出
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                    conn.setRequestProperty("Charsert", CHARSET);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    // Inclusive range of this chunk; e.g. size 250000, pos 204800 gives end
                    // 307199, cut to 249999, so the header reads "bytes 204800-249999/250000".
                    long endPos = bean.pos + IMFileManager.PACKET_SIZE - 1;
                    if (endPos >= bean.size)
                        endPos = bean.size - 1;
                    conn.setRequestProperty("Content-Range", String.format("bytes %d-%d/%d", bean.pos, endPos, bean.size));

                    out = new DataOutputStream(conn.getOutputStream());
                    byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes();// 分割数据结尾
                    StringBuilder sb = new StringBuilder();
                    sb.append("--");
                    sb.append(boundary);
                    sb.append("\r\n");
                    sb.append("Content-Disposition: form-data;name=\"file\";filename=\"" + bean.tmpName + "\"\r\n");
                    sb.append("Content-Type:application/octet-stream\r\n\r\n");
                    byte[] data = sb.toString().getBytes();
                    out.write(data);

                    // 上传数据
                    in = new DataInputStream(new FileInputStream(file));
                    // The file is reopened for every chunk and positioned at pos.
                    in.skip(bean.pos);
                    int bytes;
                    int count = 0;
                    int offset = 0;
                    byte[] bufferIn = new byte[IMFileManager.BUFFER_SIZE];
                    // Reads in pieces of at most BUFFER_SIZE and never past PACKET_SIZE, so a full
                    // chunk is ten 10240-byte reads; the last chunk ends at end of file.
                    while (count < IMFileManager.PACKET_SIZE && (bytes = in.read(bufferIn, 0, Math.min(bufferIn.length, IMFileManager.PACKET_SIZE - count))) != -1) {
                        count += bytes;
                        out.write(bufferIn, offset, bytes);// 把读到的数据写入请求
                    }
                    in.close();// 关闭读取流
                    out.write(end_data);
                    out.flush();// 发送请求数据
                    out.close();

                    int uploadCode = conn.getResponseCode();
                    if (uploadCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String buffer = reader.readLine();
                        JSONObject jsonObjRes = new JSONObject(buffer);
                        JSONArray files = jsonObjRes.getJSONArray("files");
                        JSONObject fileInfo = (JSONObject) files.get(0);
                        // The server's "size" field becomes the new pos; if the field is absent
                        // pos moves on by one.
                        bean.pos = fileInfo.optLong("size", bean.pos + 1);// 分包的大小长度
                        save(bean);
                        // Status "1" marks the whole file as received; the server's file info,
                        // with the local name added, goes to onSucess.
                        if ("1".equals(fileInfo.optString("status", "0"))) {// 上传成功
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = fileInfo;
                            fileInfo.put("name", file.getName());
                            handler.sendMessage(msg);
                        }
                        // Only a successful response resets the count, so three failures in a row
                        // end the upload.
                        nErrorCount = 0;
                    } else {
                        nErrorCount++;
                    }
                    conn.disconnect();
                }
                catch (Exception e) {
                    e.printStackTrace();

                    // Waits three seconds before the next attempt after an exception.
                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }

                    nErrorCount++;
                }
                finally {
                    try {
                        if (in != null)
                            in.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (out != null)
                            out.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (conn != null)
                        conn.disconnect();
                }

                // After three consecutive failures the caller gets onFaild and the worker stops.
                if (nErrorCount >= 3) {
                    handler.sendEmptyMessage(-1);
                    break;
                }
            }
            // Unregisters only if this worker is still the one under its id, so a newer worker
            // started for the same id after a cancel is left alone.
            if (this == mapFiles.get("" + bean.id))
                IMFileManager.this.cancel(bean.id);
            super.run();
        }

        /**
         * Built during construction, so messages are handled on the constructing thread's looper,
         * not on the pool thread.
         */
        Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (callback == null)
                    return;
                switch (msg.what) {
                    case -1:
                        // 上传失败
                        callback.onFaild((bean == null ? "" : new File(bean.path).getName()) + "上传失败");
                        break;
                    case 1:
                        // 上传成功
                        callback.onSucess("" + msg.obj);
                        callback.onProgress(100);
                        break;
                }
            }
        };
    }

    /**
     * 文件下载线程
     */
    class DownloadThread extends FileThread {
        public DownloadThread(int id, FileTransCallback callback) {
            this.callback = callback;
            bean = getFileBeanById(id);
            running = false;
            cancel = false;
        }

        @Override
        public void run() {
            if (bean == null) {
                synchronized (mapFiles) {
                    mapFiles.values().remove(this);
                }
                handler.sendEmptyMessage(-1);
                return;
            }
            if (!isTransfering(bean.id))
                return;
            running = true;
            File file = new File(bean.path);
            FileOutputStream fos = null;
            // A new download whose target already exists is written to tmpName instead, e.g.
            // "/d/report(<time>).pdf", leaving the existing file untouched.
            if (0 == bean.pos && file.exists()) {
                bean.path = bean.tmpName;
                file = new File(bean.path);
                save(bean);
            } else if (bean.pos > bean.size) {// 重新下载
                file.delete();
                bean.pos = 0;
                save(bean);
            }

            int nErrorCount = 0;
            // Loops until cancelled, until one partial response has been read, or until three
            // failures.
            while (!cancel) {
                try {
                    String strUrl = "http://" + FILE_SERVER + "/file?method=download&path=" + FILE_FOLDER + "&access_token=&stat=&version=&sha=" + bean.sha;
                    if (!TextUtils.isEmpty(transUrl)){
                        strUrl = transUrl;
                    }
                    URL url = new URL(strUrl);
                    HttpURLConnection conn = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    // Resumes from pos, e.g. pos 5000 sends "bytes=5000-"; only a 206 reply is
                    // accepted, and any other code counts as a failure.
                    conn.setRequestProperty("Range", String.format("bytes=%d-", bean.pos));
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        InputStream in = conn.getInputStream();
                        // Append mode puts the new bytes after those already on disk from earlier
                        // attempts.
                        fos = new FileOutputStream(file, true);

                        byte[] buf = new byte[BUFFER_SIZE];
                        int ch = -1;
                        // pos grows by each read and is queued for saving, so a later resume
                        // starts right after the last written byte.
                        while ((ch = in.read(buf)) != -1 && !cancel) {
                            fos.write(buf, 0, ch);
                            bean.pos += ch;
                            save(bean);
                        }
                        in.close();
                        // Success only when pos equals size exactly; a short stream that was not
                        // cancelled reports failure.
                        if (bean.pos == bean.size) {
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = file.getAbsoluteFile();
                            handler.sendMessage(msg);
                        } else if (!cancel) {
                            handler.sendEmptyMessage(-1);
                        }
                        save(bean);
                        // Leaves after one partial response whatever the outcome; there is no
                        // retry once the stream has been read.
                        break;
                    } else {
                        nErrorCount++;

                        try {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();

                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }

                    nErrorCount++;
                }
                finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Queues the current position after every attempt, failed or not.
                save(bean);

                if (nErrorCount >= 3) {
                    handler.sendEmptyMessage(-1);
                    break;
                }
            }
            if (this == mapFiles.get("" + bean.id))
                IMFileManager.this.cancel(bean.id);
            super.run();
        }

        Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (callback == null)
                    return;
                switch (msg.what) {
                    case -1:
                        // 下载失败
                        callback.onFaild((bean == null ? "" : new File(bean.path).getName()) + "下载失败");
                        break;
                    case 1:
                        // 下载成功
                        callback.onSucess("" + msg.obj);
                        callback.onProgress(100);
                        break;
                }
            }
        };
    }

    /**
     * rowId is read before the timers start, so new ids continue from the existing table.
     */
    public IMFileManager(Context context) {
        this.context = context;
        mDbOpenHelper = DbOpenHelper.getInstance(context);
        rowId = getRowCount();
        startTimer();
    }

    //上传
    public int upload(int fileId, String url, String encry, FileTransCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            mUploadUrl = url;
        }
        // Check and insert under one lock, so two calls for one id cannot both start a worker.
        synchronized (mapFiles) {
            if (!mapFiles.containsKey("" + fileId)) {
                UploadThread thread = new UploadThread(fileId, callback);
                thread.transUrl = mUploadUrl;
                mapFiles.put("" + fileId, thread);
                poolUpload.execute(thread);
            }
        }
        return fileId;
    }

    //下载
    public void download(int fileId, String url, FileTransCallback callback) {
        if (!TextUtils.isEmpty(url)){
            mDownloadUrl = url;
        }
        synchronized (mapFiles) {
            if (!mapFiles.containsKey("" + fileId)) {
                DownloadThread thread = new DownloadThread(fileId, callback);
                thread.transUrl = mDownloadUrl;
                mapFiles.put("" + fileId, thread);
                poolDownload.execute(thread);
            }
        }
    }

    /**
     * Removing the entry also stops a worker still queued in the pool, because it checks
     * isTransfering before it starts.
     */
    public void cancel(int id) {
        synchronized (mapFiles) {
            FileThread thread = mapFiles.get("" + id);
            if (thread != null)
                thread.cancel = true;
            mapFiles.remove("" + id);
        }
    }

    /**
     * Flags every registered worker and empties the registry; workers stop at their next cancel
     * check.
     */
    public void cancelAll(){
        synchronized (mapFiles) {
            for(Map.Entry<String,FileThread> fileThreadEntry:mapFiles.entrySet()){
                FileThread fileThread = fileThreadEntry.getValue();
                fileThread.cancel = true;
            }
            mapFiles.clear();
        }
    }

    // 是否正在传输
    public boolean isTransfering(int id) {
        if(mapFiles.containsKey("" + id)){
            return true;
        }else {
            return false;
        }
    }

    // 是否正在传输
    public boolean isRunning(int id) {
        // True only for a registered worker that has started run(); a queued worker gives false.
        if (isTransfering(id))
            return this.mapFiles.get("" + id).running;
        return false;
    }

    /**
     * Returns 0 if the database is not open or the query returns no row.
     */
    private int getRowCount() {
        SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
        if (db.isOpen()) {
            String sql = "SELECT COUNT(*) FROM [im_file_transfer]";
            Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db,sql,null);
            try {
                while (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Cache first, then the table; a row found in the table is cached. A bean queued by save() is
     * already in the cache, so it is found before the timer writes it.
     */
    public FileBean getFileBeanById(int id) {
        FileBean bean = mapDb.get("" + id);
        if (bean != null)
            return bean;
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            String sql = "SELECT [row_id],[type],[path],[tmp_name],[pos],[size],[sha] FROM [im_file_transfer] WHERE [row_id] = ?";
            Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db,sql,new String[]{"" + id});
            while (cursor.moveToNext()) {
                bean = new FileBean();
                bean.id = cursor.getInt(0);
                bean.type = cursor.getInt(1);
                bean.path = cursor.getString(2);
                bean.tmpName = cursor.getString(3);
                bean.pos = cursor.getLong(4);
                bean.size = cursor.getLong(5);
                bean.sha = cursor.getString(6);
                mapDb.put("" + bean.id, bean);
                break;
            }
            cursor.close();
        }
        return bean;
    }

    /**
     * Every second after a 20 ms delay, the queued beans are copied and the queue cleared under
     * the lock, and the database writes happen outside it so save() is not blocked.
     */
    private void startTimer() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                List<FileBean> list = new ArrayList<FileBean>();
                synchronized (mapSave) {
                    if (mapSave.isEmpty())
                        return;
                    for (Map.Entry<String, FileBean> entry : mapSave.entrySet())list.add(entry.getValue());
                    mapSave.clear();
                }
                SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
                if (!db.isOpen())
                    return;
                for (FileBean fileBean : list) {
                    // REPLACE writes each bean's current fields, whether or not a row for it
                    // already exists.
                    String startSql = "REPLACE INTO [im_file_transfer]([row_id],[type],[path],[tmp_name],[pos],[size],[sha]) VALUES(?,?,?,?,?,?,?)";
                    Object[] startBindArgs = new Object[]{""+fileBean.id,""+fileBean.type,fileBean.path,
                            fileBean.tmpName,fileBean.pos,fileBean.size,fileBean.sha};
                    NBSSQLiteInstrumentation.execSQL(db,startSql,startBindArgs);
                }
            }
        }, 20, 1000);// 每1000毫秒执行一次

        // Bound to the looper of the thread that first created the manager; delivers onProgress
        // there.
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                ((FileTransCallback) msg.obj).onProgress(msg.arg1);
                super.dispatchMessage(msg);
            }
        };
        // Every 500 ms, e.g. pos 51200 of size 204800 gives arg1 25; a size of 0 gives 0 instead
        // of dividing by zero.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (mapFiles) {
                    for (Map.Entry<String, FileThread> stringFileThreadEntry : mapFiles.entrySet()) {
                        FileThread thread = stringFileThreadEntry.getValue();
                        FileBean bean = mapDb.get(stringFileThreadEntry.getKey());
                        if (thread.callback == null || bean == null)
                            continue;
                        Message msg = new Message();
                        if (bean.size == 0)
                            msg.arg1 = 0;
                        else
                            msg.arg1 = (int) (bean.pos * 100 / bean.size);
                        msg.obj = thread.callback;
                        handler.sendMessage(msg);
                    }
                }
            }
        }, 20, 500);// 每500毫秒执行一次
    }

    /**
     * Both maps hold the same object the worker keeps changing, so the timer writes the latest pos
     * even if it was queued earlier.
     */
    private void save(FileBean bean) {
        synchronized (mapSave) {
            mapDb.put("" + bean.id, bean);
            mapSave.put("" + bean.id, bean);
        }
    }

    /**
     * The id is rowId + 1; the bean reaches the table only on the next timer flush.
     */
    public int addUploadItem(String filePath) {
        int nFileId = rowId + 1;
        rowId = nFileId;
        FileBean bean = new FileBean();
        bean.id = nFileId;
        bean.type = 1;// upload
        bean.path = filePath;
        File file = new File(filePath);
        String fileType = "";
        if (file.getName().contains("."))
            fileType = file.getName().substring(file.getName().lastIndexOf("."), file.getName().length());
        bean.tmpName = DateUtil.CurTime2Str() + fileType;
        bean.pos = 0;
        bean.size = file.length();
        bean.sha = "";
        save(bean);

        return nFileId;
    }

    /**
     * The JSON must hold name, type, size and sha; a missing key or bad JSON returns -1, and no id
     * is used up.
     */
    public int addDownloadItem(String fileInfo, String filePath) {
        try {
            JSONObject jsonObj = new JSONObject(fileInfo);
            // An empty or null target folder falls back to FilePathUtils.getDefaultFilePath().
            String baseDir = (filePath == null || "".equals(filePath)) ? FilePathUtils.getDefaultFilePath() : filePath;
            String targetPath = baseDir + "/" + jsonObj.getString("name");
            // Rejects names that resolve outside the folder, such as "../x", before an id is
            // assigned.
            if (!isInsideFolder(baseDir, targetPath))
                return -1;
            int nFileId = rowId + 1;
            rowId = nFileId;
            FileBean bean = new FileBean();
            bean.id = nFileId;
            bean.type = 0;// download
            bean.path = targetPath;
            String fileType = jsonObj.getString("type");
            if (fileType.length() <= 0)
                fileType = "";
            if (fileType.length() > 0)
                fileType = "." + fileType;

            String fileName = bean.path;
            File file = new File(bean.path);
            if (file.getName().contains("."))
                fileName = bean.path.substring(0, bean.path.lastIndexOf("."));
            bean.tmpName = fileName + "(" + DateUtil.CurTime2Str() + ")" + fileType;
            bean.pos = 0;
            bean.size = jsonObj.getLong("size");
            bean.sha = jsonObj.getString("sha");
            save(bean);

            return nFileId;
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator stops
     * "/data/files2/x" from matching the folder "/data/files".
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Whole percent, rounded down; 0 for an unknown id or a size of 0.
     */
    public int getTransPercentage(int id) {
        FileBean bean = getFileBeanById(id);
        if (bean != null && bean.size != 0)
            return (int) (bean.pos * 100 / bean.size);
        else
            return 0;
    }

    /**
     * Transferred over total size, as formatted by FileUtil; empty for an unknown id.
     */
    public String getSizeStr(int id) {
        FileBean bean = getFileBeanById(id);
        if (bean != null)
            return String.format("%s/%s", FileUtil.formatFileSizeToString(bean.pos), FileUtil.formatFileSizeToString(bean.size));
        return "";
    }
}
