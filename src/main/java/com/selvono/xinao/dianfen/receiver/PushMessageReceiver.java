/*
 * Handles JPush broadcasts in three cases. A registration broadcast is only logged. A received
 * message or notification sends a loginOut broadcast for aps content, caches the extras' path,
 * event id and push type in DataCache, and requests the unread count for the app badge. An opened
 * notification reads those cached values back, tracks selected push types, and routes the path by
 * broadcast or by launching the welcome screen. DataCache is the only state carried from the
 * received broadcast to the opened one.
 */
package com.selvono.xinao.dianfen.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.WelcomeActivity;
import com.selvono.xinao.dianfen.badgenumber.BadgeUtil;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.LogUtil;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private NotificationManager nm;
    /**
     * This field is read later by the badge callback in getNoReadCounts_KHGZ instead of being
     * passed in, so the badge uses whatever value it holds when the response arrives.
     */
    private String msg;
    private String turnPath = "";
    private String eventId = "";
    private static final String TAG = "PushMessageReceiver";
    private String eventMsg;

    // 商机超期
    private final String OPPORTUNITY_OVERDUE = "商机超期";
    // 回款纠错
    private final String COLLECTION_ERROR = "回款纠错";
    // 弃单审批
    private final String DISCARD_DOC_APPROVAL = "弃单审批";
    // 即将踏勘
    private final String PROSPECTING_SOON = "即将踏勘";
    // 即将回款
    private final String PAYMENT_COLLECTED = "即将回款";
    // 泛能商机创建
    private final String UNIVERSAL_BUSINESS_OPPORTUNITY = "泛能商机创建";


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null bundle makes the later getString calls throw, and the outer catch absorbs
            // that.
            Bundle bundle = intent.getExtras();
            LogUtil.d(TAG, "onReceive - " + intent.getAction());

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                LogUtil.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction()) ||
                    "cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                LogUtil.d(TAG, "收到了自定义消息。消息内容是：" + bundle.getString("cn.jpush.android.MESSAGE"));

                String strcontentType = bundle.getString("cn.jpush.android.CONTENT_TYPE");

                msg = bundle.getString("cn.jpush.android.MESSAGE");

                // aps 类型的消息发送退出登录广播
                if ("aps".equals(strcontentType)) {
                    Intent intent2 = new Intent();
                    intent2.putExtra("msg", msg);
                    intent2.setAction("loginOut");

                    context.sendBroadcast(intent2);
                }

                // 获取附加字段
                String extrastring = bundle.getString("cn.jpush.android.EXTRA");

                // Null or malformed extras are caught here. The DataCache entries from an earlier
                // push are then cleared so a later NOTIFICATION_OPENED does not reuse them.
                try {
                    JSONObject mJsonobj = new JSONObject(extrastring);
                    // optString returns an empty string for an absent key, so valid JSON without
                    // these keys caches empty strings rather than removing the old entries.
                    turnPath = mJsonobj.optString("EXTRA_RICHPUSH_HTML_PATH");

                    DataCache.getInstance().put("TURNPATH", turnPath);

                    eventId = mJsonobj.optString("EXTRA_HTML_PATH");
                    DataCache.getInstance().put("EVENTID2", eventId);

                    eventMsg = mJsonobj.optString("EXTRA_PUSH_TYPE");
                    DataCache.getInstance().put("EVENMSG", eventMsg);

                } catch (Exception e) {
                    e.printStackTrace();
                    DataCache.getInstance().remove("TURNPATH");
                    DataCache.getInstance().remove("EVENTID2");
                    DataCache.getInstance().remove("EVENMSG");
                }
                // This runs whether or not the extras parsed, because the badge count does not
                // depend on them.
                getNoReadCounts_KHGZ(context);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogUtil.d(TAG, "用户点击打开了通知");

                Intent intent2;
                String myturnPath = (String) DataCache.getInstance().get("TURNPATH");
                // This local variable shadows the eventId field.
                String eventId = (String) DataCache.getInstance().get("EVENTID2");

                // The id moves from the staging key EVENTID2 to EVENTID, and the staging key is
                // then cleared, so an empty or missing id leaves any earlier EVENTID in place.
                if (!TextUtils.isEmpty(eventId)) {
                    DataCache.getInstance().put("EVENTID", eventId);
                    DataCache.getInstance().remove("EVENTID2");
                }

                //  判断是否需要埋点
                String eventString = (String) DataCache.getInstance().get("EVENMSG");
                // Unlike TURNPATH, EVENMSG is not removed after opening, so it stays until the
                // next received push overwrites or clears it.
                if (needBuriedPoint(eventString)) {
                    // 诸葛埋点
                    ZhuGeUtil.track(context, "极光推送-点击" + eventString + "通知");
                }

                // 前台时发广播，否则启动欢迎页
                if (CommonUtils.isAppForeground(context)) {
                    // The foreground case broadcasts turnaction instead of starting an activity,
                    // and truePath is null when no path was cached.
                    intent2 = new Intent("turnaction");
                    intent2.putExtra("truePath", myturnPath);
                    intent2.putExtra("isNotification", true);
                    context.sendBroadcast(intent2);
                } else {
                    intent2 = new Intent(context, WelcomeActivity.class);
                    intent2.putExtra("isNotification", true);
                    intent2.putExtra("truePath", myturnPath);
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                }

                // The path is cleared after routing so that a later tap without a new push carries
                // no stale path.
                DataCache.getInstance().remove("TURNPATH");
            } else {
                LogUtil.d(TAG, "Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //接收通知
    private void receivingNotification(Context context, Bundle bundle) {
        // This method only logs the notification title, alert text and extras read from the
        // bundle.
        LogUtil.d(TAG, " title : " + bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
        LogUtil.d(TAG, "message : " + bundle.getString("cn.jpush.android.ALERT"));
        LogUtil.d(TAG, "extras : " + bundle.getString("cn.jpush.android.EXTRA"));
    }


    /**
     * 请求后台未读消息
     */
    private void getNoReadCounts_KHGZ(final Context context) {
        PubURL mPubURL = new PubURL();
        // itcode is the saved login name, or an empty string when none was saved.
        String itcode = PreferenceUtils.getInstance().getString("save_name", "");

        mPubURL.setRequestType("GET");
        // The request asks for page 1 with 10 items, statusId 10014 and the saved itcode.
        mPubURL.setUrl(RequestConfig.GetNoReadCounts_KHGZ.url.getValue() + "?"
                + "pageNum=1" + "&"
                + "pageSize=10" + "&"
                + "statusId=10014" + "&"
                + "itcode=" + itcode
        );
        RequestTask mRequestTask = new RequestTask(context, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject object) {
                // A null response leaves the badge unchanged.
                if (object != null) {
                    //角标
                    BadgeUtil.setBadge(context, Integer.parseInt(object.optString("result", "0")), msg, false);
                }
            }

            @Override
            public void responseException(String obj) {
                Log.e("failue", "" + obj.toString());
            }

        }, false, "请稍候", "bubble");
        mRequestTask.execute(mPubURL);
    }

    /**
     * Calling equals on each constant makes a null push type return false, and only these six
     * types are tracked.
     */
    private boolean needBuriedPoint(String eventString) {
        return OPPORTUNITY_OVERDUE.equals(eventString)                   //  商机超期
                || COLLECTION_ERROR.equals(eventString)             // 回款纠错
                || DISCARD_DOC_APPROVAL.equals(eventString)         // 弃单审批
                || PROSPECTING_SOON.equals(eventString)             // 即将踏勘
                || PAYMENT_COLLECTED.equals(eventString)            //即将回款
                || UNIVERSAL_BUSINESS_OPPORTUNITY.equals(eventString);   //泛能商机创建
    }
}
