/*
 * Moves attachments between the page and the device. goUpload and goDownload use IMFileDao as a
 * cache: a repeat upload of the same path and size returns the stored server response, and a
 * repeat download reuses a local file that still exists. Whenever a file is available locally,
 * fileDispose uses endBack to decide whether to open it, send back a thumbnail, do both, or do
 * nothing. openFile opens a path the page supplies, or one found in the same download records.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.selvono.xinao.dianfen.data.db.IMFileDao;
import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.IMFileManager;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;
import com.evterio.network.manager.DownloadFileManager;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:  附件处理类
 */

public class AttachPlugin extends Plugin {

    /**
     * Created lazily from the webview's context on the first doMethod call, then reused by every
     * later call and by the transfer callbacks.
     */
    private IMFileDao mImFileDao;
    /**
     * Thumbnail size and quality passed to bitmapToString when endBack is "1" or "3".
     */
    private static final int THUMB_WIDTH=150;
    private static final int THUMB_HEIGHT=150;
    private static final int THUMB_QUALITY=80;

    public AttachPlugin(){
        this.name="attachPlugin";
    }
    @Override
    public void doMethod(String methodName, final JSONObject jsonObj, final WasWebview wasWebview) {
        final Context context = wasWebview.getContext();
        if (mImFileDao == null){
            mImFileDao = new IMFileDao(context);
        }
        if ("goUpload".equals(methodName)){
            final String url = jsonObj.optString("url");
            final String filePath = jsonObj.optString("filePath");
            File file = new File(filePath);
            // A missing file produces both a toast and a sendError carrying the same text, and no
            // upload starts.
            if (!file.exists()){
                ToastUtil.showToast(context,"上传文件不存在,上传中断!");
                sendError(jsonObj,"上传文件不存在,上传中断!",wasWebview);
                return;
            }
            final String params = jsonObj.optString("datas");
            // Size is recorded as a decimal string, so a 2048-byte file gives "2048". Path and
            // size together form the cache key, so a file at the same path whose size has changed
            // is uploaded again.
            final String fileSize = ""+ new File(filePath).length();
            String uploadInfo = mImFileDao.getUploadInfo(filePath,fileSize);
            // Cache miss: register a transfer item, then upload. On a hit, the stored server
            // response is sent back with no network call.
            if (TextUtils.isEmpty(uploadInfo)){
                int itemId = IMFileManager.getInstance(context).addUploadItem(filePath);
                IMFileManager.getInstance(context).upload(itemId, url, filePath, new IMFileManager.FileTransCallback() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSucess(String msg) {
                        // The page gets the response before it is cached. If msg is not JSON or
                        // has no sha, the failure is only logged and nothing is stored, so the
                        // next call uploads again.
                        sendResult(jsonObj,msg,wasWebview);
                        try {
                            JSONObject object = new JSONObject(msg);
                            String sha = object.optString("sha");
                            mImFileDao.addUploadInfo(msg,sha,filePath,fileSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFaild(String msg) {
                        sendError(jsonObj,msg,wasWebview);
                    }

                });
            }else{
                sendResult(jsonObj,uploadInfo,wasWebview);
            }

        }else if("goDownload".equals(methodName)){
            final String type = jsonObj.optString("type");
            final String endBack = jsonObj.optString("endBack");
            // Precondition: jsonObj must contain a "file" object, because optJSONObject returns
            // null otherwise and file.optString then throws NullPointerException.
            final JSONObject file = jsonObj.optJSONObject("file");

                final String url = file.optString("url");
                final String sha = file.optString("sha");
                // A url without "&sha=" is cached and downloaded by its url through
                // DownloadFileManager. A url such as "...?id=1&sha=x" takes the else branch, which
                // is keyed by the file's sha and uses IMFileManager.
                if (url!=null&&url.indexOf("&sha=")==-1) {
                    String filePath = mImFileDao.getDownloadInfo(url);
                    // A cache hit counts only if the recorded file still exists on disk; otherwise
                    // the file is downloaded again.
                    if (!TextUtils.isEmpty(filePath)&&new File(filePath).exists()){
                        fileDispose(type, jsonObj, endBack, filePath, wasWebview);
                        return;
                    }
                    DownloadFileManager.downloadFile(context, url, new DownloadFileManager.DownloadListenner() {

                        @Override
                        public void downloadErrorMsg(Object error) {
                            
                        }

                        @Override
                        public void downloadProgress(String fileUrl, int progress) {

                        }

                        @Override
                        public void downloadFinish(String fileUrl, File arg1) {
                            // The page is served first, then the record is saved with the file
                            // JSON, the url, the absolute path and the byte length.
                            fileDispose(type, jsonObj, endBack, arg1.getAbsolutePath(), wasWebview);
                            String jsonString = !(file instanceof JSONObject) ? file.toString() : NBSJSONObjectInstrumentation.toString(file);
                            // Turns JSONObject's "\/" escapes back into "/" before the file JSON
                            // is stored.
                            jsonString = jsonString.replaceAll("\\\\/","/");
                            mImFileDao.addDownloadInfo(jsonString,url,arg1.getAbsolutePath(),String.valueOf(arg1.length()));
                        }

                        @Override
                        public void downloadError(String fileUrl) {
                            // The failing url itself is sent as the error message.
                            sendError(jsonObj, fileUrl, wasWebview);
                        }

                        @Override
                        public void downloadBegin(String fileUrl, int size) {

                        }
                    });
                } else {
                    final String filePath = mImFileDao.getDownloadInfo(sha);
                    if (!TextUtils.isEmpty(filePath)&&new File(filePath).exists()){
                        fileDispose(type, jsonObj, endBack, filePath, wasWebview);
                       return;
                    }
                    // The item is saved into FilePathUtils' default directory; onSucess's msg is
                    // then treated as the local path of the downloaded file.
                    int itemId = IMFileManager.getInstance(context).addDownloadItem(!(file instanceof JSONObject) ? file.toString() : NBSJSONObjectInstrumentation.toString(file), FilePathUtils.getDefaultFilePath());
                    IMFileManager.getInstance(context).download(itemId,url, new IMFileManager.FileTransCallback() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onSucess(String msg) {
                            fileDispose(type, jsonObj, endBack, msg, wasWebview);
                            String jsonString = !(file instanceof JSONObject) ? file.toString() : NBSJSONObjectInstrumentation.toString(file);
                            jsonString = jsonString.replaceAll("\\\\/","/");
                            // Records the file under its sha, so a later goDownload for the same
                            // sha, or openFile given that value as fileID, can find it.
                            mImFileDao.addDownloadInfo(jsonString,sha,msg,String.valueOf(new File(msg).length()));
                        }

                        @Override
                        public void onFaild(String msg) {
                            sendError(jsonObj, msg, wasWebview);
                        }
                    });
                }

        }else if ("openFile".equals(methodName)){
            String type = jsonObj.optString("type");
            String fileName = jsonObj.optString("fileName");
            String fileId = jsonObj.optString("fileID");
            String filePath = jsonObj.optString("filePath");
            // A page-supplied filePath wins. Otherwise the download record for fileID is used, and
            // if it is missing or its file is gone, nothing happens and the page gets no callback.
            if (!TextUtils.isEmpty(filePath)){
                if(TextUtils.isEmpty(type)) {
                    AccessInstance.getInstance(context).openFile(filePath);
                }else{
                    AccessInstance.getInstance(context).openFileByType(type,filePath);
                }
            }else{
                String findFilePath = mImFileDao.getDownloadInfo(fileId);
                if (!TextUtils.isEmpty(findFilePath)&&new File(findFilePath).exists()){
                    if(TextUtils.isEmpty(type)) {
                        AccessInstance.getInstance(context).openFile(findFilePath);
                    }else{
                        AccessInstance.getInstance(context).openFileByType(type,findFilePath);
                    }
                }
            }
        }
    }

    /**
     * Acts on a file that is now local, according to endBack: "1" sends {"imgData": thumbnail},
     * "2" opens the file, "3" opens it and then sends the thumbnail. "0", any other value, or an
     * absent endBack does nothing and sends no result.
     */
    private void fileDispose(String type,JSONObject jsonObj,String endBack,String filePath,WasWebview wasWebview){
        if ("0".equals(endBack)){

        }else if ("1".equals(endBack)){
            try {
                JSONObject object = new JSONObject();
                object.put("imgData", BitmapUtil.bitmapToString(filePath, THUMB_WIDTH, THUMB_HEIGHT, THUMB_QUALITY));
                sendResult(jsonObj,!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object),wasWebview);
            }catch (JSONException e){

            }
        }else if ("2".equals(endBack)){
            if (!TextUtils.isEmpty(type)) {
                try{
                    // If opening by type throws, the file is opened without a type instead.
                    AccessInstance.getInstance(wasWebview.getContext()).openFileByType(type,filePath);
                }catch (Exception e){
                    AccessInstance.getInstance(wasWebview.getContext()).openFile(filePath);
                }
            }else{
                AccessInstance.getInstance(wasWebview.getContext()).openFile(filePath);
            }

        }else if ("3".equals(endBack)) {
            if (!TextUtils.isEmpty(type)) {
                try {
                    AccessInstance.getInstance(wasWebview.getContext()).openFileByType(type, filePath);
                }catch (Exception e){
                    AccessInstance.getInstance(wasWebview.getContext()).openFile(filePath);
                }
            }else{
                AccessInstance.getInstance(wasWebview.getContext()).openFile(filePath);
            }
            try {
                JSONObject object = new JSONObject();
                object.put("imgData", BitmapUtil.bitmapToString(filePath, THUMB_WIDTH, THUMB_HEIGHT, THUMB_QUALITY));
                sendResult(jsonObj,!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object),wasWebview);
            }catch (JSONException e){

            }
        }
    }
}
