/*
 * Handles the show-notification broadcast and acts only when the message is addressed to the
 * logged-in user. Receipt messages are stored, then either opened in a receipt dialog or sent to a
 * dialog that is already open, with a notification posted when the app is in the background. For
 * other messages, the app opens an alert activity directly when it is in the foreground and posts
 * a system notification otherwise. Some uri values also log the user out, and EBS messages update
 * a cached count and broadcast a refresh. setNotiType builds the notifications, using ids taken
 * from mId, which goes up once per matched message.
 */
package cn.garmefen.androidpn;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.activity.ReceiptMsgDialog;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.db.PushReceiptDao;
import com.selvono.xinao.dianfen.entity.ReceiptMessage;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationReceiver extends BroadcastReceiver {


	/**
	 * This is fetched on the first notification and reused by this receiver instance afterwards.
	 */
	private NotificationManager myNotiManager;

	/**
	 * This is set at the start of every onReceive call. setNotiType, logOut and isAppOnForeground
	 * all read it, so they only work after it has been assigned.
	 */
	private Context mContext;
	/**
	 * Counts the matched messages on this receiver instance, starting at 1 for the first one. Each
	 * value becomes the notificationId passed to setNotiType.
	 */
	private int mId = 0;

	/**
	 * This is created on the first receipt message and reused after that.
	 */
	private PushReceiptDao mPushReceiptDao;

	/**
	 * Every other action is ignored, as is any message with an empty NOTIFICATION_TO. The branch
	 * taken depends on the uri and on whether the app is in the foreground.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;
		String action = intent.getAction();
		//接收到消息后，自定义发送的action
		if (Constants.ACTION_SHOW_NOTIFICATION.equals(action)) {
			String notificationTo = intent.getStringExtra(Constants.NOTIFICATION_TO);
			String notificationTitle = intent.getStringExtra(Constants.NOTIFICATION_TITLE);
			String notificationMessage = intent.getStringExtra(Constants.NOTIFICATION_MESSAGE);
			String notificationUri = intent.getStringExtra(Constants.NOTIFICATION_URI);
			System.out.println("--notificationTitle-----" + notificationTitle);
			System.out.println("--notificationMessage-----" + notificationMessage);
			System.out.println("--notificationUri-----" + notificationUri);

			// A null login name matches no recipient, because equalsIgnoreCase(null) is false, so
			// nothing is shown until this cache entry is set.
			String loginName = (String) DataCache.getInstance().get("login_name_key");
			// This is a case-insensitive match against the user part of each comma-separated
			// address. For example, "Ann" matches "bob,ann" and "ann@host/res", but not "joanne".
			if(!TextUtils.isEmpty(notificationTo) && isRecipient(notificationTo, loginName)){
				System.out.println("------用户匹配");
				mId++;

				// The foreground state is checked once here, so every branch below acts on the
				// same answer.
				boolean appForeground = isAppOnForeground();
				//回单推送
				if ("receiptmes".equalsIgnoreCase(notificationUri)){
					// An empty receipt body shows nothing, and the method still returns below.
					if (!TextUtils.isEmpty(notificationMessage)){
						try {
							String msg;
							String id;
							// The body is expected to be JSON such as {"id":"7","msg":"done"}.
							// optString gives an empty string for a missing key. A body that is
							// not JSON is caught and printed, and then no dialog or notification
							// appears.
							JSONObject jsonObject = new JSONObject(notificationMessage);
							id = jsonObject.optString("id");

							msg = jsonObject.optString("msg");

							if (mPushReceiptDao == null){
								mPushReceiptDao = new PushReceiptDao(mContext);
							}
							// The id is stored before any display step, so it is kept even if the
							// display step throws.
							mPushReceiptDao.addMessage(id);
							List<ReceiptMessage> receiptMessages = new ArrayList<ReceiptMessage>();
							receiptMessages.add(new ReceiptMessage(id,notificationTitle,msg));
							Bundle bundle = new Bundle();
							bundle.putSerializable("list", (Serializable) receiptMessages);
							if (appForeground){
								if (AppContext.isShowReceiptDialog){
									// When AppContext.isShowReceiptDialog is set, the item is
									// broadcast with SEND_REFRESH_RECEIPT_DATA instead of starting
									// ReceiptMsgDialog a second time.
									Intent receiptIntent = new Intent(PubConstant.SEND_REFRESH_RECEIPT_DATA);
									receiptIntent.putExtras(bundle);
									context.sendBroadcast(receiptIntent);
								} else {
									// FLAG_ACTIVITY_NEW_TASK is needed here because the activity
									// is started from a receiver's context rather than from an
									// activity.
									Intent receiptIntent = new Intent(mContext, ReceiptMsgDialog.class);
									receiptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									receiptIntent.putExtras(bundle);
									mContext.startActivity(receiptIntent);
								}
							}else {
								//app 未显示在前台
								if (AppContext.isShowReceiptDialog){
									Intent receiptIntent = new Intent(PubConstant.SEND_REFRESH_RECEIPT_DATA);
									receiptIntent.putExtras(bundle);
									context.sendBroadcast(receiptIntent);

									// In the background, a notification is posted in addition to
									// the broadcast. Tapping it opens AlertDialogActivity with the
									// plain msg text.
									Intent intent2 = new Intent(context, AlertDialogActivity.class);
									intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent2.putExtra("uri", notificationUri);
									intent2.putExtra("title", notificationTitle);
									intent2.putExtra("message", msg);
									this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,msg,intent2);
								}else {
									// Here no receipt dialog is flagged, so the notification's tap
									// target is ReceiptMsgDialog carrying the one-item list.
									Intent i = new Intent(mContext, ReceiptMsgDialog.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.putExtras(bundle);
									this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,msg,i);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Receipt messages stop here and never reach the uri handling below.
					return;
				}


				// In the background, every other message becomes a system notification. The uri
				// decides its text and any extra action.
				if (!appForeground) {
					Intent intent2 = new Intent(context, AlertDialogActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2.putExtra("uri", notificationUri);
					intent2.putExtra("title", notificationTitle);
					intent2.putExtra("message", notificationMessage);
					Intent intentToQipao;
					// dwline, clearClient and clearDevice each post the notification first and
					// then call logOut.
					if ("dwline".equals(notificationUri)) {
						this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,notificationMessage,intent2);
						//断网下线
						logOut();
					} else if ("clearClient".equals(notificationUri)) {
						//清理客户端
						this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,notificationMessage,intent2);
						logOut();
					} else if ("clearDevice".equals(notificationUri)) {
						//清理设备
						this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,notificationMessage,intent2);
						logOut();
					} else if ("ebs".equals(notificationUri) || "EBS".equals(notificationUri)) {
						// EBS is matched only in all-lower or all-upper case. Its notification
						// uses a fixed new-message string as the title and the push title as the
						// text.
						this.setNotiType(mId,R.drawable.ic_launcher,this.mContext.getResources().getString(R.string.txt_you_have_new_message),notificationTitle,intent2);
						// Each field stays empty when its key is absent. For example, with
						// {"to":"u1","fkey":"k","num":"3"} and a cached userId of u1, the cache
						// maps k to "3" and REFRESH_QIPAO is broadcast. A different to value or an
						// empty fkey changes nothing.
						String to = "",fkey="",num="";
						JSONObject jObject = null;
						try {
							jObject = new JSONObject(notificationMessage);
							if(jObject.has("to")){
								to = jObject.getString("to");
							};
							if(jObject.has("fkey")){
								fkey = jObject.getString("fkey");
							};
							if(jObject.has("num")){
								num = jObject.getString("num");
							};
							UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
							if(to.equals(userInfo.userId) && !TextUtils.isEmpty(fkey)){
								DataCache.getInstance().put(fkey, num);
								intentToQipao = new Intent(PubConstant.REFRESH_QIPAO);
								context.sendBroadcast(intentToQipao);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// A null or empty uri is handled as a receipt message: the alert intent is
						// given the uri receiptmes.
						if (notificationUri != null && !notificationUri.equals("")) {
							this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,notificationMessage,intent2);
						}else{
							//回单推送
							Intent intent3 = new Intent(context, AlertDialogActivity.class);
							intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent3.putExtra("uri", "receiptmes");
							intent3.putExtra("title", notificationTitle);
							intent3.putExtra("message", notificationMessage);
							this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,notificationMessage,intent3);
						}
					}
				} else {//app 显示在前台
					// In the foreground, a message with a uri opens AlertDialogActivity straight
					// away instead of posting a notification. It then runs the same logout or EBS
					// cache handling as the background branch.
					if (notificationUri != null && !notificationUri.equals("")) {
						Intent intent2 = new Intent(context, AlertDialogActivity.class);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent2.putExtra("uri", notificationUri);
						intent2.putExtra("title", notificationTitle);
						intent2.putExtra("message", notificationMessage);
						context.startActivity(intent2);
						//断网下线
						if ("dwline".equals(notificationUri)) {
							logOut();
						} else if ("clearClient".equals(notificationUri)) {
							//清理客户端
							logOut();
						} else if ("clearDevice".equals(notificationUri)) {
							//清理设备
							logOut();
						} else if ("EBS".equals(notificationUri) || "ebs".equals(notificationUri)) {
							String to = "",fkey="",num="";
							JSONObject jObject = null;
							try {
								jObject = new JSONObject(notificationMessage);
								if(jObject.has("to")){
									to = jObject.getString("to");
								};
								if(jObject.has("fkey")){
									fkey = jObject.getString("fkey");
								};
								if(jObject.has("num")){
									num = jObject.getString("num");
								};
								UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
								if(to.equals(userInfo.userId) && !TextUtils.isEmpty(fkey)){
									DataCache.getInstance().put(fkey, num);
									Intent intentToQipao = new Intent(PubConstant.REFRESH_QIPAO);
									context.sendBroadcast(intentToQipao);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}



						}
					}else{
						//回单推送
						Intent intent3 = new Intent(context, AlertDialogActivity.class);
						// In the foreground, only a message without a uri still posts a system
						// notification.
						intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent3.putExtra("uri", "receiptmes");
						intent3.putExtra("title", notificationTitle);
						intent3.putExtra("message", notificationMessage);
						this.setNotiType(mId,R.drawable.ic_launcher,notificationTitle,notificationMessage,intent3);
					}
				}

			}
		}


	}


	/**
	 * notificationId is used as the notification id and the PendingIntent request code. iconResId is the icon
	 * drawable. Posting with an id that is already shown replaces that notification.
	 */
	private void setNotiType(int notificationId, int iconResId, String title, String message, Intent intent)
	{
		if(myNotiManager == null){
			myNotiManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// setFlags replaces every flag already on the passed intent with NEW_TASK alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using notificationId as the request code keeps each message's PendingIntent separate.
		// FLAG_UPDATE_CURRENT refreshes the extras when an equal PendingIntent already exists.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From Android O a notification needs a channel: the app's "tip", created where missing.
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (myNotiManager.getNotificationChannel("tip") == null) {
				// A channel's importance is fixed once the channel is created. The null check
				// means creation happens only the first time.
				NotificationChannel notificationChannel = new NotificationChannel("tip", "通知", NotificationManager.IMPORTANCE_MIN);
				notificationChannel.setDescription("通知");
				myNotiManager.createNotificationChannel(notificationChannel);
			}
			builder = new Notification.Builder(mContext, "tip");
		} else {
			builder = new Notification.Builder(mContext);
		}
		// Auto-cancel removes the notification when it is tapped, and the default vibration and
		// sound play when it arrives.
		Notification myNoti = builder.setSmallIcon(iconResId)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND)
				.build();
		myNotiManager.notify(notificationId, myNoti);
	}

	/**
	 * 登出
	 */
	private void logOut(){
		// The app is closed through AppManager first, and then NotificationService is stopped.
		AppManager.getAppManager().AppExit(mContext,false);
		Intent intent = new Intent(mContext, NotificationService.class);
		mContext.stopService(intent);
	}

	/**
	 * split drops trailing empty pieces. A piece with nothing before the @ becomes an empty
	 * string, which matches only an empty login name.
	 */
	private static boolean isRecipient(String notificationTo, String loginName) {
		for (String name : notificationTo.split(",")) {
			int at = name.indexOf('@');
			if ((at < 0 ? name : name.substring(0, at)).trim().equalsIgnoreCase(loginName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断当前App是否处于前台
	 * @return
	 */
	private boolean isAppOnForeground() {
		// Only the process whose name equals the package name counts, and only at
		// IMPORTANCE_FOREGROUND. A null process list is treated as background.
		Context context = mContext.getApplicationContext();
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				return true;
		}
		return false;
	}

}
