/*
 * Gathers static helpers for the app: percentage text, version lookup, avatar loading, phone-call,
 * update, permission-guide, logout and cache-clearing dialogs, phone and email validation, and Web
 * Mercator conversion. Several methods read the logged-in user cached in DataCache under
 * "user_info_object", so that entry must exist before they run. A call request goes from
 * selectCallPhone to goCallPhone to showCallDialog, which asks for the call permission only when
 * it is missing. The logout dialog's confirm button either exits the app directly or goes through
 * logOut, which posts to the server before exiting. The logout and clear-cache dialogs share the
 * static dialogFragment field.
 */
package com.selvono.xinao.dianfen.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.maps.model.LatLng;
import com.blankj.utilcode.util.PhoneUtils;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.Mercator;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.widget.EcswCustomDialog;
import com.selvono.xinao.icrm.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.AsyImageLoader;
import com.evterio.network.manager.RequestTask;
import com.kongzue.dialog.v3.TipDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.view.listener.OnCreateBodyViewListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Util {
    /**
     * Returns done/total as a whole percentage, e.g. total=3, done=2 gives 66.67, cut to "66%"
     * (rounded, then truncated, not 67). Returns "" unless 0 <= done <= total. With total=0 the
     * division throws and only "%" is returned.
     */
    public static String getPercentText(int total, int done) {
        String percent = "";
        if (total >= 0 && done >= 0 && total >= done) {
            try {
                // Building the BigDecimal from the text of done*100.0 (e.g. "200.0") keeps the
                // decimal value exact instead of taking the double's binary expansion.
                BigDecimal b1 = new BigDecimal(done * 100.0 + "");
                BigDecimal b2 = new BigDecimal(total + "");
                // Scale 2 with HALF_UP gives e.g. 200.0/3 = 66.67; the truncation below then drops
                // the fraction.
                percent = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).toString();
                if (percent.indexOf(".") > 0) {
                    percent = percent.substring(0, percent.indexOf("."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            percent = percent + "%";
        }
        return percent;
    }

    /**
     * Fixed 160x160 target size passed to the image loader for the avatar.
     */
    private static Point mPoint = new Point(160, 160);

    //设置头像信息
    public static void initMyIcon(Context context, final ImageView head) {
        // If no user is cached, userInfo is null and the imageAddress read below throws
        // NullPointerException.
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
        // The image URL is the app host followed by the user's image path; the default drawable
        // stays in place until the callback delivers a bitmap.
        AsyImageLoader.setImage(head, R.drawable.ic_people_default, AppContext.getInstance().getAppHost() + userInfo.imageAddress, mPoint, new AsyImageLoader.NetImgCallBack() {
            @Override
            public void resultImgCall(Bitmap result, String path) {
                // The loader may deliver a null bitmap, in which case the placeholder is kept.
                if (head != null && result != null) {
                    head.setImageBitmap(result);
                }
            }
        });
    }

    //获取App版本
    public static String getSoftVersion() {
        PackageManager pm = AppContext.getInstance().getPackageManager();
        PackageInfo packInfo;
        String version;
        try {
            // Flag 0 asks for no extra package details; only versionName of this app's own package
            // is read.
            packInfo = pm.getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to "1.0" when the package lookup fails.
            version = "1.0";
        }

        return version;
    }

    /**
     * Lists the given numbers; tapping one goes through goCallPhone, so the user still sees a
     * confirmation dialog before anything is dialled.
     */
    public static void selectCallPhone(Context context, final String[] phone) {
        TextView title = new TextView(context);
        new AlertDialog.Builder(context)
                .setCustomTitle(title)
                .setItems(phone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = phone[which];
                        goCallPhone(context, number);
                        dialog.dismiss();
                    }
                }).setTitle(context.getString(R.string.select_phone_app)).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void goCallPhone(Context context, final String phone) {
        // A null or empty number opens nothing.
        if (!TextUtils.isEmpty(phone)) {
            showCallDialog(context, phone);
        }
    }


    /**
     * Shows a dialog that can't be dismissed by Back or an outside tap, only through its two
     * buttons.
     */
    public static void showCallDialog(Context mContext, final String phone) {
        final EcswCustomDialog dialog = new EcswCustomDialog(mContext, R.style.MyLoadDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_call_phone, null);
        TextView sure, content, cancel;
        sure = (TextView) view.findViewById(R.id.tv_sure);
        content = (TextView) view.findViewById(R.id.tv_content);
        cancel = (TextView) view.findViewById(R.id.tv_cancel);
        content.setText("" + phone);

        sure.setOnClickListener(v -> {
            // With CALL_PHONE already held it dials at once; otherwise it requests the permission,
            // dials when granted and shows a hint toast when denied.
            if (XXPermissions.isHasPermission(mContext, "android.permission.CALL_PHONE")) {
                PhoneUtils.call(phone);
            } else {
                // The request is made against the activity that ActivityUtil reports as current,
                // not against mContext.
                XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity()).permission("android.permission.CALL_PHONE").request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        PhoneUtils.call(phone);
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                    }

                });
            }
            // The dialog closes as soon as the request starts; the permission callback still dials
            // afterwards.
            dialog.dismiss();
        });

        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Same dialog with no cancel callback.
     */
    public static void showUpdateDialog(final Context context, final String uri, final String vesion, final String explain, final int show_mode, final boolean isFinish) {
        showUpdateDialog(context, uri, vesion, explain, show_mode, isFinish, null);
    }

    /**
     * Only show_mode 0 makes the update optional by showing the ignore button; every other value
     * forces the update with just the update button.
     */
    public static void showUpdateDialog(final Context context, final String uri, final String vesion, final String explain, final int show_mode, final boolean isFinish, UpdateDialogCancel cancel) {
        boolean isCancel = false;
        switch (show_mode) {
            case 0:
                isCancel = true;
                break;
            default:
                break;
        }
        final EcswCustomDialog dialog = new EcswCustomDialog(context, R.style.MyLoadDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_new, null);
        TextView versionName, updateInfo, update, ignoreUpdate;
        versionName = (TextView) view.findViewById(R.id.tv_version);
        updateInfo = (TextView) view.findViewById(R.id.tv_content);
        update = (TextView) view.findViewById(R.id.tv_sure);
        ignoreUpdate = (TextView) view.findViewById(R.id.tv_cancel);

        if (!TextUtils.isEmpty(vesion)) {
            // A version of "2.3.1" is shown as "v2.3.1"; an empty version hides the label.
            versionName.setText("v" + vesion);
        } else {
            versionName.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(explain)) {
            updateInfo.setText(explain);
        } else {
            // An empty explanation falls back to the default update prompt text.
            updateInfo.setText(context.getString(R.string.soft_update_prompt));
        }

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The uri is relative and appended to the app host.
                    String url = AppContext.getInstance().getAppHost() + uri;
                    String apkName = "";
                    // The file name is the text after the last '/', e.g. ".../apk/app.apk" gives
                    // "app.apk"; when no '/' appears after position 0 the download starts with an
                    // empty name.
                    if (url.indexOf("/") > 0) {
                        apkName = url.substring(url.lastIndexOf("/") + 1, url.length());
                        NotifiDownLoadManager.getInstance(context).startNotiUpdateTask(url, apkName);
                    } else {
                        NotifiDownLoadManager.getInstance(context).startNotiUpdateTask(url, apkName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With isFinish set, context must be an Activity or the cast throws
                // ClassCastException.
                if (isFinish) {
                    ((Activity) context).finish();
                }
            }
        });

        if (isCancel) {
            ignoreUpdate.setVisibility(View.VISIBLE);
            ignoreUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignoring stores the version under "version_name" and sets a true flag keyed
                    // by the version text itself.
                    PreferenceUtils.getInstance().putString("version_name",vesion);
                    PreferenceUtils.getInstance().putBoolen(vesion, true);
                    // The optional callback runs before the activity finishes and the dialog is
                    // dismissed.
                    if (cancel != null) {
                        cancel.onCancel();
                    }
                    if (isFinish) ((Activity) context).finish();
                    dialog.dismiss();
                }
            });
        } else {
            ignoreUpdate.setVisibility(View.GONE);
        }

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Non-cancelable dialog whose confirm button opens a fixed web page without a title bar
     * through RouterUtil and records an analytics event.
     */
    public static void showPermissionGuideDialog(Activity activity) {
        final EcswCustomDialog dialog = new EcswCustomDialog(activity, R.style.MyLoadDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_permiss_guide, null);
        TextView sure = (TextView) view.findViewById(R.id.tv_sure);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        sure.setOnClickListener(v -> {
            String APPLY_PERMISS_URL = "http://portal.example/#/addApply?from=appCenter&Source=nDialog";
            RouterUtil.toWebNoTitle(activity, APPLY_PERMISS_URL);
            ZhuGeUtil.trackEvent(activity, "iCRM_权限管理_原生", "来源", "弹窗");
            dialog.dismiss();
        });

        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when nothing does.
     */
    public static void startSystemWebClent(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        //启动浏览器
        context.startActivity(intent);
    }

    /**
     * Reassigned each time the logout or clear-cache dialog is created; the cancel buttons dismiss
     * whatever it currently holds.
     */
    static DialogFragment dialogFragment;

    /**
     * Called when the user ignores an optional update.
     */
    public interface UpdateDialogCancel {
        void onCancel();
    }
    
    /**
     * context must be an AppCompatActivity, since the dialog is shown through its support fragment
     * manager.
     */
    public static void showLogOutDialog(Context context, boolean isContainLogin) {
        dialogFragment = new CircleDialog.Builder()
                .setBodyView(R.layout.dialog_logout, new OnCreateBodyViewListener() {
                    @Override
                    public void onCreateBodyView(View v) {
                        v.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Removing the push alias needs a numeric user id; a missing user
                                // or non-numeric id throws, but the catch lets the exit steps
                                // below still run.
                                try {
                                    UserInfo user = (UserInfo) DataCache.getInstance().get("user_info_object");
                                    String id = user.id;
                                    JPushInterface.deleteAlias(context, Integer.parseInt(id));
                                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (null != manager)
                                        manager.cancelAll();
                                    ZhuGeUtil.trackEvent(context, "iCRM_首页", "我的按钮名称", "退出登录");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // When IS_CRASH_EXIT is set, the app exits without calling the
                                // server logout.
                                if (PreferenceUtils.getInstance().getBoolean(AppContext.IS_CRASH_EXIT, false)) {
                                    AppManager.getAppManager().AppExit(context, true);
                                } else {
                                    Util.logOut(context, isContainLogin);
                                }
                            }
                        });
                        v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogFragment.dismiss();
                            }
                        });
                    }
                }).setRadius(100)
                .create();
        dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "SettingActivity");
    }

    public static void showClearCacheDialog(Context context, TextView tvCacheSize) {
        dialogFragment = new CircleDialog.Builder()
                .setBodyView(R.layout.dialog_clear_cache, new OnCreateBodyViewListener() {
                    @Override
                    public void onCreateBodyView(View v) {
                        v.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clears the cache, broadcasts the "clearCache" action, and sets
                                // the label to "0M" without measuring the cache again.
                                DataCleanManagerUtils.clearAllCache(context);
                                context.sendBroadcast(new Intent("clearCache"));
                                tvCacheSize.setText("0M");
                                dialogFragment.dismiss();
                                TipDialog.show(((AppCompatActivity) context), "清除成功", R.mipmap.clear_success);
                            }
                        });
                        v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogFragment.dismiss();
                            }
                        });
                    }
                }).setRadius(100)
                .create();
        dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "SettingActivity");
    }

    /**
     * Posts the device id as the token field plus the platform value to the logout endpoint.
     */
    private static void logOut(Context context, boolean isContainLogin) {
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.Util_logOut.url.getValue());
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.Util_logOut.token.toString(), AndroidUtil.getDevId(context));
        postData.put(RequestConfig.Util_logOut.plat.toString(), RequestConfig.Util_logOut.plat.getValue());
        url.setPostData(postData);

        new RequestTask(context, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                // On success it drops the login flag, clears the version status and exits, passing
                // isContainLogin through to AppExit.
                PreferenceUtils.getInstance().remove("is_login_key");
                   AppManager.getAppManager().cleanVersionStatus();
                AppManager.getAppManager().AppExit(context, isContainLogin);
            }

            @Override
            public void responseException(String exception) {
                // On failure the session is left as it is; the error is logged, tracked and shown
                // as a toast.
                LogUtil.d("whq", "退出登录失败" + exception);
                ZhuGeUtil.track(context, "退出登录失败", exception);
                ToastUtil.showToast(context, R.string.login_out_fail);
            }
        }, true, "正在退出", "logout").execute(url);
    }


    /**
     * Copies the cached UserInfo fields into a new People; it throws NullPointerException if no
     * user is cached.
     */
    public static People getLoginPeople() {
        UserInfo user = (UserInfo) DataCache.getInstance().get("user_info_object");
        People people = new People();
        people.setId(user.id);
        people.setLoginName(user.loginName);
        people.setUserName(user.userName);
        people.setEmail(user.email);
        people.setImageAddress(user.imageAddress);
        people.setAddress(user.address);
        people.setSex(user.sex);
        people.setPhone(user.phone);
        people.setTelephone(user.telephone);
        people.setSignature(user.signature);
        people.setOrgName(user.orgName);
        people.setPost(user.post);
        people.setUserId(user.userId);
        people.setParentOrgName(user.parentOrgName);
        people.setUserSystem(user.userSystem);
        people.setUserType(user.userType);
        return people;
    }

    public static String getPhone(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phone = "";
        // Either permission lets it try; newer systems refuse the phone-state one alone, and the
        // number may come back empty.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                phone = phoneMgr.getLine1Number();
            } catch (SecurityException ignored) {
            }
        }
        // When the SIM lookup is empty or denied it falls back to the stored "phone_number", and
        // returns "" if that is absent too.
        if (TextUtils.isEmpty(phone)) {
            phone = PreferenceUtils.getInstance().getString("phone_number", "");
        }
        return phone;
    }


    /***
     * @param phoneNum
     * @return
     * @Description :对电话号码进行校验
     */
    public static boolean isMobile(String phoneNum) {
        // Eleven digits starting with 1 and then 3 to 9, e.g. "13812345678" matches; a null
        // argument throws NullPointerException.
        Pattern p = Pattern.compile("^[1][3-9][0-9]{9}$"); // 验证手机号
        Matcher m = p.matcher(phoneNum);
        return m.matches();
    }

    public static boolean isPhone(String number) {
        Pattern p1 = null, p2 = null;
        Matcher m = null;
        boolean b = false;
        p1 = Pattern.compile("^[0][1-9]{2,3}-[0-9]{5,10}$");  // 验证带区号的
        p2 = Pattern.compile("^[1-9]{1}[0-9]{5,8}$");         // 验证没有区号的
        // Input longer than 9 characters must match the area-code form, e.g. "0571-8888888";
        // shorter input must be 6 to 9 digits with no leading zero, e.g. "87654321". A 10-digit
        // number with no dash matches neither pattern.
        if (number.length() > 9) {
            m = p1.matcher(number);
            b = m.matches();
        } else {
            m = p2.matcher(number);
            b = m.matches();
        }
        return b;
    }

    /**
     * 功能：检测是否为邮箱
     */
    public static boolean isEmail(String val) {
        boolean result = false;
        try {
            // The local part is alphanumeric runs, each optionally followed by '-', '|', '_' or
            // '.', and ends in an alphanumeric; the domain is dot-separated labels ending in at
            // least two letters.
            String regEx1 = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern p = Pattern.compile(regEx1);
            Matcher m = p.matcher(val);
            result = m.matches();
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 将WGS84经纬度转换为Mercator
     *
     * @param p WGS84经纬度
     * @return p经WGS84转换后的Mercator。
     */
    public static Mercator lonLat2Mercator(LatLng p) {
        Mercator mercator = new Mercator();
        // 20037508.342789 is half the Web Mercator circumference, so longitude scales linearly,
        // e.g. 90° gives about 10018754.17.
        double x = p.longitude * 20037508.342789 / 180;
        // y is ln(tan(45° + lat/2)) converted to degrees and then scaled like x, so latitude 0
        // gives 0; values near ±90° grow without bound.
        double y = Math.log(Math.tan((90 + p.latitude) * Math.PI / 360)) / (Math.PI / 180);
        y = y * 20037508.342789 / 180;
        mercator.setxNum(formatFloatNumber(x));
        mercator.setyNum(formatFloatNumber(y));
        return mercator;
    }

    /**
     * 将Mercator坐标转换为WGS84
     *
     * @param merc Mercator坐标
     * @return lat经WGS84转换后的坐标。
     */
    public static LatLng Mercator2lonLat(Mercator merc) {
        // Parses the stored strings back and inverts the projection with lat = 2·atan(e^y) − 90°,
        // working in degrees.
        double lng = Double.valueOf(merc.getxNum()) / 20037508.342789 * 180;
        double y = Double.valueOf(merc.getyNum()) / 20037508.342789 * 180;
        double lat = 180 / Math.PI * (2 * Math.atan(Math.exp(y * Math.PI / 180)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }

    /**
     * @param paramDouble:要保留小数位数的double类型的数字
     * @return
     * @Description: 保留小数位数
     */
    public static String formatFloatNumber(double paramDouble) {
        // Zero returns the literal; other values get six rounded decimals with no grouping, e.g.
        // 12.3456789 gives "12.345679" and 0.5 gives ".500000".
        if (paramDouble != 0) {
            DecimalFormat df = new DecimalFormat("########.000000");
            return df.format(paramDouble);
        }
        return "0.000000";
    }
}
