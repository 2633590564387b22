/*
 * Shows a system notification with a progress bar while DownloadFileManager fetches a file, then
 * opens the file when it arrives. getInstance keeps one shared manager, and startNotiUpdateTask
 * gives each call a fresh notification id from mId, so downloads running at the same time get
 * separate notifications. startDownload first checks the storage permission group. When it is
 * granted, startDownload rejects a URL that is already downloading, posts an ongoing notification
 * and registers a listener whose callbacks update, cancel or drop that notification. Otherwise it
 * asks for permission through the current activity and calls itself again with the same id.
 */
package com.selvono.xinao.dianfen.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.icrm.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;
import com.evterio.network.manager.DownloadFileManager;

import java.io.File;
import java.util.List;

public class NotifiDownLoadManager {
    private Context mContext;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder = null;
    private static NotifiDownLoadManager mInstance;
    private String mTitle;
    private String mMessage;
    /**
     * Next notification id; it is post-incremented on each call, so the first download uses 0 and
     * the next uses 1.
     */
    private int mId = 0;

    private NotifiDownLoadManager(final Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mTitle = mContext.getString(R.string.download_start_prompt);
        mMessage = mContext.getString(R.string.download_starting_prompt);
    }

    //单例模式
    public static NotifiDownLoadManager getInstance(Context activity) {
        // Only the context passed on the first call is stored; context arguments on later calls
        // are ignored.
        if (mInstance == null) {
            synchronized (NotifiDownLoadManager.class) {
                if (mInstance == null) {
                    mInstance = new NotifiDownLoadManager(activity);
                }
            }
        }
        return mInstance;
    }

    public void startNotiUpdateTask(final String url,  final String title) {
        startDownload(url, title, mId++);
    }

    private void startDownload(final  String url,  final String title,final int id) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            // A second request for a URL that DownloadFileManager still reports as running only
            // shows a toast and returns, leaving the existing notification untouched.
            if(DownloadFileManager.isRunTask(url)){
                Toast.makeText(mContext, "当前已经存在该任务下载!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                CharSequence name = "销售赋能平台";
                String description = "销售赋能平台";
                int importance = NotificationManager.IMPORTANCE_MIN;
                // The channel id "tip" is also the one NotificationUtil uses; registering an
                // existing id again does not change its importance.
                NotificationChannel channel = new NotificationChannel("tip", name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                mNotificationManager.createNotificationChannel(channel);
                mBuilder = new Notification.Builder(mContext, "tip");
            } else {
                mBuilder = new Notification.Builder(mContext);
            }
            // The notification starts at 0 of 100 and is ongoing, so it cannot be swiped away
            // while the download runs; the real maximum is applied once sizes arrive.
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
                    .setWhen(System.currentTimeMillis()).setContentText(mMessage)
                    .setOngoing(true).setTicker(title)// 设置在status
                    // bar上显示的提示文字
                    .setProgress(100, 0, false);
            // The listener captures this local copy rather than the mBuilder field, because a
            // later download replaces mBuilder; without the copy, this download's progress would
            // be written into another download's builder.
            final Notification.Builder builder = mBuilder;
            mNotificationManager.notify(id, builder.build());

            DownloadFileManager.downloadFile(mContext, url, new DownloadFileManager.DownloadListenner() {
                private int mAllSize = 0; //下载总字节
                private long lastNotifyTime;

                @Override
                public void downloadBegin(String url, int allSize) {
                    mAllSize = allSize;
                }

                /**
                 * 下载进度:
                 *
                 * @param url
                 * @param loadSize 已下载进度
                 */
                @Override
                public void downloadProgress(String url, int loadSize) {
                    // Progress is ignored until downloadBegin has reported a positive total, since
                    // the bar's maximum comes from mAllSize.
                    if (mAllSize > 0) {
                        long time = System.currentTimeMillis();
                        long timeD = time - lastNotifyTime;
                        // Updates closer than 500 ms to the last shown one are dropped. With
                        // events at 1000, 1300 and 1600 ms, only 1000 and 1600 are shown.
                        // lastNotifyTime starts at 0, so the first event always passes.
                        if (0 < timeD && timeD < 500) return;
                        lastNotifyTime = time;
                        String percent = Util.getPercentText(mAllSize, loadSize);
                        // The bar uses byte counts directly: with 2,000,000 bytes in total and
                        // 500,000 received, it is a quarter full. Notifying with the same id
                        // replaces the earlier notification instead of adding a new one.
                        builder.setProgress(mAllSize, loadSize, false);
                        builder.setContentText(mMessage + percent + " 已接收" + FileUtil.formatFileSizeToString(loadSize));
                        mNotificationManager.notify(id, builder.build());
                    }
                }

                @Override
                public void downloadFinish(String url, File file) {
                    // Records under PubConstant.VERSION_UPDATE that a download has completed, then
                    // removes the notification and hands the file to AccessInstance to open.
                    PreferenceUtils.getInstance().putBoolen(PubConstant.VERSION_UPDATE,true);
                    mNotificationManager.cancel(id);
                    AccessInstance.getInstance(mContext).openFile(file);
                }

                @Override
                public void downloadErrorMsg(Object error) {

                }

                @Override
                public void downloadError(String url) {
                    // On failure the notification is removed, UPDATE_FAILED is broadcast for any
                    // registered receivers, and a toast is shown.
                    mNotificationManager.cancel(id);
                    mContext.sendBroadcast(new Intent(Actions.UPDATE_FAILED));
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // Only a full grant restarts the download, and it reuses the id
                            // already taken, so mId is not advanced again; a partial grant does
                            // nothing.
                            if (isAll) {
                                startDownload(url, title, id);
                            }
                        }
                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }

    public interface Actions {
        /**
         * Broadcast action sent from downloadError.
         */
        String UPDATE_FAILED = "updateFailure";
    }
}
