/*
 * Acts as one shared entry point for the library's screens. It picks images, opens files by
 * extension or by a given type, records audio, takes photos or video, scans codes, runs voice or
 * business-card recognition, and draws QR bitmaps. Each request stores the caller's callback in
 * one of two fields, either mAccessCallBack or mImgCallBack, and then starts an activity or shows
 * a dialog. The getters return those fields, so a later request replaces the callback of an
 * earlier one. Creating the instance also sets PubConstant.ACTION_PRE and initializes
 * PreferenceUtils, so this setup happens on the first getInstance call.
 */
package com.evterio.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.enn.builtincamera.BuiltInCameraActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evterio.access.activity.AccessChooseImaActivity;
import com.evterio.access.activity.AccessCloundVolActivity;
import com.evterio.access.activity.AccessImageVPagerActivity;
import com.evterio.access.activity.AccessLookTXTActivity;
import com.evterio.access.activity.AccessLookZipActivity;
import com.evterio.access.activity.AccessPictureActivity;
import com.evterio.access.activity.AccessRecordDialog;
import com.evterio.access.activity.AccessRecordDialog2;
import com.evterio.access.activity.AccessWebViewActivity;
import com.evterio.access.util.FilePathUtils;
import com.evterio.access.util.PreferenceUtils;
import com.evterio.access.util.PubConstant;
import com.evterio.access.util.Util;
import com.evterio.access.util.VCardUtils;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class AccessInstance {
    /**
     * Created lazily with no locking, and kept for the life of the process. The context given on
     * the first getInstance call is the one every later call uses.
     */
    private static AccessInstance instance;
    private Context mContext;
    /**
     * Set through setActivity. When it is non-null, the recording dialogs are built on this
     * activity instead of on mContext.
     */
    private Activity activity;
    /**
     * Pixel size of the bitmaps from createQRImage. 200 x 200 gives a 40000-entry pixel array.
     */
    private int QR_WIDTH = 200, QR_HEIGHT = 200;
    /**
     * Makes goScanContinuous choose between starting the scan screen and broadcasting to it. No
     * code here sets it.
     */
    public static boolean isShowScan;

    /**
     * Each slot holds a single callback, the one from the most recent request of its kind.
     */
    private NativeImgCallBack mImgCallBack = null;
    private AccessCallBack mAccessCallBack = null;

    public static AccessInstance getInstance(Context context) {
        if (instance == null) {
            instance = new AccessInstance(context);
        }
        return instance;
    }

    private AccessInstance(Context context) {
        this.activity = null;
        this.mContext = context;
        // For a package such as "com.example.app", the prefix becomes "com.example.app.".
        PubConstant.ACTION_PRE = mContext.getPackageName() + ".";
        PreferenceUtils.init(mContext);
    }

    /**
     * 选择图片
     *
     * @param isSingle
     */
    public void startChooseImage(boolean isSingle, NativeImgCallBack call) {
        // The callback is stored before the picker starts, and it replaces any earlier picker
        // callback.
        this.mImgCallBack = call;

        Intent intent = new Intent(mContext, AccessChooseImaActivity.class);
        intent.putExtra("isSingle", isSingle);
        mContext.startActivity(intent);
    }

    /**
     * @param isSingle
     * @param maxCount
     */
    public void startChooseImage(boolean isSingle, int maxCount, NativeImgCallBack call) {
        this.mImgCallBack = call;

        Intent intent = new Intent(mContext, AccessChooseImaActivity.class);
        intent.putExtra("isSingle", isSingle);
        // maxCount is passed on unchanged; no range check is done here.
        intent.putExtra("maxCount", maxCount);
        mContext.startActivity(intent);
    }

    /**
     * 根据文件后缀判断文件类型
     *
     * @param filePath
     */
    public void openFile(String filePath) {
        File file = new File(filePath);
        openFile(file);
    }

    /**
     * 根据文件后缀判断文件类型
     *
     * @param file
     */
    public void openFile(File file) {
        if (!isExists(file)) {
            return;
        }
        String filePath = file.getAbsolutePath();
        // The last dot is searched across the whole absolute path. For "/sdcard/a.d/readme",
        // fileType becomes ".d/readme", which matches no branch and goes to Util.openFile.
        int dotIndex = filePath.lastIndexOf(".");
        // 无后缀的文件按普通文件打开
        String fileType = dotIndex < 0 ? "" : filePath.substring(dotIndex,
                filePath.length());
        // fileType keeps the dot, and the match ignores case. "/x/photo.JPG" gives ".JPG", which
        // opens the image viewer.
        if (".gif".equalsIgnoreCase(fileType)
                || ".png".equalsIgnoreCase(fileType)
                || ".jpg".equalsIgnoreCase(fileType)
                || ".jpeg".equalsIgnoreCase(fileType)) {
            openImage(filePath);
        } else if (".txt".equalsIgnoreCase(fileType)) {
            openTxt(filePath);
        } else if (".apk".equalsIgnoreCase(fileType)) {
            installApk(new File(filePath));
        } else if (".zip".equalsIgnoreCase(fileType)
                || ".jar".equalsIgnoreCase(fileType)
                || ".rar".equalsIgnoreCase(fileType)) {
            openZip(file);
        } else if (".amr".equalsIgnoreCase(fileType)
                || ".wav".equalsIgnoreCase(fileType)
                || ".mp3".equalsIgnoreCase(fileType)) {

            openRecord(filePath);
        } else {
            // Any extension not listed above, or a file with no dot at all, is handed to
            // Util.openFile.
            Util.openFile(mContext, new File(filePath));
        }
    }

    /**
     * 根据类型打开文件
     *
     * @param filePath
     */
    public void openFileByType(String type, String filePath) {
        File file = new File(filePath);
        openFileByType(type, file);
    }

    private void openTxt(String filePath) {
        if (!isExists(new File(filePath))) {
            return;
        }
        // "txt" is the fallback title. It is used when the substring below throws, for example
        // when the path has no dot (end index -1), or its last dot lies before its last slash.
        String name = "txt";
        try {
            // The title is the file name without its extension, so "/sdcard/notes/a.txt" gives
            // "a".
            name = filePath.substring(filePath.lastIndexOf("/") + 1,
                    filePath.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(mContext, AccessLookTXTActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("path", filePath);
        mContext.startActivity(intent);
    }

    private void installApk(File file) {
        if (!isExists(file)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // a new task too: the download notification's manager opens it from the application context
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared with the process name plus
            // ".fileProvider", otherwise getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(mContext, Util.getAppProcessName(mContext) + ".fileProvider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * type is compared with an enum constant's name, ignoring case, so "image" matches IMAGE. A
     * null type, VEDIO, OFFICE or any unknown string ends in Util.openFile.
     */
    public void openFileByType(String type, File file) {
        if (!isExists(file)) {
            return;
        }
        String filePath = file.getAbsolutePath();
        if (FILE_TYPE.IMAGE.toString().equalsIgnoreCase(type)) {
            openImage(filePath);
        } else if (FILE_TYPE.TEXT.toString().equalsIgnoreCase(type)) {
            openTxt(filePath);
        } else if (FILE_TYPE.INSTALL.toString().equalsIgnoreCase(type)) {
            installApk(new File(filePath));
        } else if (FILE_TYPE.ZIP.toString().equalsIgnoreCase(type)) {
            openZip(file);
        } else if (FILE_TYPE.AUDIO.toString().equalsIgnoreCase(type)) {
            openRecord(filePath);
        } else if (FILE_TYPE.WEBSITE.toString().equalsIgnoreCase(type)) {
            Intent intent = new Intent(mContext, AccessWebViewActivity.class);
            intent.putExtra("htmlPath", "file://" + filePath);
            mContext.startActivity(intent);
        } else {
            Util.openFile(mContext, new File(filePath));
        }
    }

    private void openZip(File file) {
        if (!isExists(file)) {
            return;
        }
        Intent intent = new Intent(mContext, AccessLookZipActivity.class);
        intent.putExtra("path", file.getAbsolutePath());
        mContext.startActivity(intent);
    }

    /**
     * 查看图片
     *
     * @param filePath
     */
    public void openImage(String filePath) {
        // Only this single-path form checks that the file exists. The list forms pass paths
        // through unchecked.
        if (!isExists(new File(filePath))) {
            return;
        }
        List<String> list = new ArrayList<String>();
        list.add(filePath);
        openImage(list);
    }

    /**
     * 查看图片
     *
     * @param list
     */
    public void openImage(List<String> list) {
        openImageByCurIndex(list, 0);
    }

    /**
     * curIndex is clamped to the range 1 to list.size(), and 0 is mapped to 1. With 3 paths, 0
     * becomes 1 and 5 becomes 3. An empty list ends with 0, and negative values pass through
     * unchanged.
     */
    public void openImageByCurIndex(List<String> list, int curIndex) {
        if (curIndex == 0) {
            curIndex = 1;
        }
        if (curIndex > list.size()) {
            curIndex = list.size();
        }
        Intent intent = new Intent(mContext, AccessImageVPagerActivity.class);
        Bundle bundle = new Bundle();
        // The cast requires a Serializable list such as ArrayList. Any other list throws
        // ClassCastException here.
        bundle.putSerializable("paths", (Serializable) list);
        bundle.putInt("curIndex", curIndex);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * 多说话||录音
     */
    public void goMultiRecord(AccessCallBack call) {
        // The storage check comes before the callback is stored. On failure the previous callback
        // stays in place and the caller gets no call at all.
        if (!isSD()) {
            return;
        }
        this.mAccessCallBack = call;

        AccessRecordDialog2 recordDialog = null;
        if (activity != null) {
            recordDialog = new AccessRecordDialog2(activity, R.style.signin_dialog_style);
        } else {
            recordDialog = new AccessRecordDialog2(mContext, R.style.signin_dialog_style);
        }

        if (!recordDialog.isShowing()) {
            recordDialog.show();
            // Recording is prepared only after the dialog is shown. goRecord only shows its
            // dialog.
            recordDialog.prepareStartRecord();
        }
    }

    public void goRecord(AccessCallBack call) {
        if (!isSD()) {
            return;
        }
        this.mAccessCallBack = call;

        AccessRecordDialog recordDialog = null;
        if (activity != null) {
            recordDialog = new AccessRecordDialog(activity,
                    R.style.signin_dialog_style);
            if (!recordDialog.isShowing()) {
                recordDialog.show();
            }
        } else {
            recordDialog = new AccessRecordDialog(mContext,
                    R.style.signin_dialog_style);
            if (!recordDialog.isShowing()) {
                recordDialog.show();
            }
        }
    }

    private void openRecord(String filePath) {
        if (!isExists(new File(filePath))) {
            return;
        }
        // The three-argument constructor gives the dialog the file to play. It is always built on
        // mContext, even when an activity has been set.
        new AccessRecordDialog(mContext, R.style.signin_dialog_style, filePath).show();
    }

    public void goPicture(AccessCallBack call) {
        if (!isSD()) {
            return;
        }
        this.mAccessCallBack = call;

        // The name comes from the current time at one-second resolution, as in
        // "yyyyMMdd_HHmmss.jpg". Two calls within the same second give the same path.
        String time_path = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File imagePath = new File(FilePathUtils.getIntance(mContext).getDefaultImagePath(), time_path);
        Intent intent = new Intent(mContext, AccessPictureActivity.class);
        intent.putExtra("path", imagePath.getAbsolutePath());
        // The "type" extra selects the mode of AccessPictureActivity: "1" here, "2" in goVideo,
        // "3" in goScan and "4" in goScanContinuous.
        intent.putExtra("type", "1");
        mContext.startActivity(intent);
    }

    /**
     * 内置相机拍照
     * @param call
     */
    public void goPictureWithBuiltIn(AccessCallBack call) {
        if (!isSD()) {
            return;
        }
        this.mAccessCallBack = call;

        String time_path = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File imagePath = new File(FilePathUtils.getIntance(mContext).getDefaultImagePath(), time_path);
        Intent intent = new Intent(mContext, BuiltInCameraActivity.class);
        // The built-in camera gets the target path under "output", not "path" as in goPicture.
        intent.putExtra("output", imagePath.getAbsolutePath());
        intent.putExtra("type", "1");
        mContext.startActivity(intent);
    }

    public void goVideo(long size, AccessCallBack call) {
        if (!isSD()) {
            return;
        }
        this.mAccessCallBack = call;

        Intent intent = new Intent(mContext, AccessPictureActivity.class);
        // The size limit is passed unchanged as a long, and no output path is given.
        intent.putExtra("size", size);
        intent.putExtra("type", "2");
        mContext.startActivity(intent);
    }

    public Bitmap createQRImage(String url) {
        Bitmap bitmap = null;
        try {
            // 判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 图像数据转换，使用了矩阵转换
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // Pixels are stored row by row, so module (x=3, y=2) lands at index 2 * 200 + 3 = 403.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        // A set module becomes opaque black and an unset one becomes opaque white.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // The stride equals QR_WIDTH, which matches the row-major layout of the pixel array.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
        } catch (WriterException e) {
            // On a WriterException, bitmap is still null, so the caller gets null in this case
            // too.
            e.printStackTrace();
        }
        return bitmap;
    }

    public void goScan(AccessCallBack call) {
        this.mAccessCallBack = call;

        Intent intent = new Intent(mContext, AccessPictureActivity.class);
        intent.putExtra("type", "3");
        mContext.startActivity(intent);
    }

    public void goScanContinuous(AccessCallBack call, String str) {
        this.mAccessCallBack = call;

        // When the scan screen is not marked as showing, it is started in mode "4". Otherwise the
        // new value is broadcast on PubConstant.REFRESH_SCAN. The callback is replaced in both
        // cases.
        if (!isShowScan) {
            Intent intent = new Intent(mContext, AccessPictureActivity.class);
            intent.putExtra("type", "4");
            intent.putExtra("value", str);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(PubConstant.REFRESH_SCAN);
            intent.putExtra("value", str);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 语音识别
     *
     * @param call
     * @param type
     */
    public void goVoiceDiscern(AccessCallBack call, int type) {
        // Without a network, a toast is shown and the method returns before the callback is
        // stored, so the callback is never called.
        if (!Util.isConnect(mContext)) {
            Toast.makeText(mContext, R.string.voice_network_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        this.mAccessCallBack = call;

        Intent intent = new Intent(mContext, AccessCloundVolActivity.class);
        intent.putExtra("type", type);
        mContext.startActivity(intent);
    }

    /**
     * 名片识别
     *
     * @param type     1:照相 其他为默认从相册选择
     * @param callBack 返回识别结果回调
     */
    public void goVCardDiscern(int type, final AccessCallBack callBack) {
        // With type 1 a photo is taken and its path uploaded. Otherwise a single image is picked
        // and only the first path is uploaded. An empty pick never reaches callBack.
        if (type == 1) {
            AccessCallBack accessCallBack = new AccessCallBack() {
                @Override
                public void success(String imagePath) {
                    // The photo path goes to upVCard together with the caller's callback, which
                    // then receives the recognition result.
                    VCardUtils.getInstance().upVCard(imagePath, callBack);
                }

                @Override
                public void error(String message) {
                    callBack.error(message);
                }
            };
            // This wrapper, not the caller's callback, becomes mAccessCallBack.
            goPictureWithBuiltIn(accessCallBack);
        } else {
            NativeImgCallBack nativeImgCallBack = new NativeImgCallBack() {
                @Override
                public void resultImgCall(List<String> list, boolean isSingle) {
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    VCardUtils.getInstance().upVCard(list.get(0), callBack);
                }

                @Override
                public void error(String str) {
                    callBack.error(str);
                }
            };
            // Single-select picking. The wrapper becomes mImgCallBack.
            startChooseImage(true, nativeImgCallBack);
        }
    }

    /**
     * The reference is held by the singleton until it is replaced. Passing null makes the dialogs
     * fall back to mContext.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 文件是否存在
     *
     * @param file
     */
    private boolean isExists(File file) {
        // For a null or missing file, a toast is shown and false is returned. Callers then return
        // without calling any callback.
        if (file == null || !file.exists()) {
            Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean isSD() {
        Boolean flag = true;
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, such as a removed or read-only card, counts as no
        // storage.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }

    /**
     * Returns null until a request has stored a callback.
     */
    public AccessCallBack getAccessCallBack() {
        return this.mAccessCallBack;
    }

    public NativeImgCallBack getImgCallBack() {
        return this.mImgCallBack;
    }

    /**
     * In goVCardDiscern, the argument of success is treated as the image path of the taken photo.
     */
    public interface AccessCallBack {
        void success(String result);

        void error(String errorMessage);
    }

    /**
     * goVCardDiscern guards against a null or empty list before reading its first path.
     */
    public interface NativeImgCallBack {
        void resultImgCall(List<String> list, boolean isSingle);

        void error(String errorMessage);
    }

    /**
     * Constant names are matched against the type strings in openFileByType. VEDIO and OFFICE have
     * no branch there, so they fall to Util.openFile.
     */
    public enum FILE_TYPE {
        IMAGE, AUDIO, VEDIO, TEXT, OFFICE, WEBSITE, INSTALL, ZIP
    }
}
