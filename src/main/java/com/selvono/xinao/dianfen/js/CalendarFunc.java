/*
 * Exposes setKndTime to JavaScript. It reads a format, an initial time, optional minimum and
 * maximum bounds, a minute step and a callback name from a JSON string, then shows
 * MyDateTimePickerDialog. When the user sets a value, it formats the value by the type that
 * getDateType returns and validates it. It then sends a JSON object with result and tagID to the
 * page by running the callback through the WebView. Impossible yyyy-MM-dd dates and values outside
 * the bounds are rejected with a toast, and the callback is not called. The tag and bounds live in
 * fields shared between the call and the later listener, so a newer call replaces them.
 */
package com.selvono.xinao.dianfen.js;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.widget.MyDateTimePickerDialog;
import com.selvono.xinao.icrm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFunc {

    private WebView mWebView = null;
    private Handler mHandler = null;
    private Context mContext = null;
    /**
     * Set on each setKndTime call and read when the listener fires, so the reply carries the tagID
     * of the most recent call.
     */
    private String mTagID = "";
    /**
     * Bounds kept in "-" form; an empty string means no limit on that side.
     */
    private String minTime, maxTime;

    public CalendarFunc(Context context, WebView webView, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        this.mWebView = webView;
    }

    @JavascriptInterface
    public void setKndTime(final String json) {
        // When CommonUtils.isFastDoubleClick returns true, the call is ignored and no dialog or
        // callback follows.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        try {
            final JSONObject jo = new JSONObject(json);
            mTagID = jo.optString("tagID");
            final String sCallback = jo.optString("sCallback");
            jo.optString("fCallback");
            // Every ':' becomes '-', so a format such as "HH:mm" arrives at getDateType as
            // "HH-mm".
            final String format = jo.optString("format").replace(":", "-");
            String initDTime = jo.optString("initDTime").replace(":", "-");
            maxTime = jo.optString("kndMaxTime").replace(":", "-");
            minTime = jo.optString("kndMinTime").replace(":", "-");
            int minInterval = jo.optInt("minInterval", 0);//分钟时间间隔
            // When both bounds are given and the maximum is below the minimum, both are dropped
            // and the picker runs without limits. Example: a minimum of "2021-06-01" gives
            // 20210601 and a maximum of "2021-01-01" gives 20210101, so both become empty.
            if (!TextUtils.isEmpty(maxTime) && !TextUtils.isEmpty(minTime)) {
                long maxValue = Long.valueOf(maxTime.replaceAll("[-\\s:]", ""));
                long minValue = Long.valueOf(minTime.replaceAll("[-\\s:]", ""));
                if (maxValue < minValue) {
                    maxTime = "";
                    minTime = "";
                    ToastUtil.showToast(mContext, "格式错误,时间最大值小于最小值,已取消最大最小限制!");
                }
            }

            new MyDateTimePickerDialog(mContext, format, initDTime, maxTime, minTime, minInterval, new MyDateTimePickerDialog.OnDateTimeSetListener() {

                @Override
                public void onDateTimeSet(int year, int month, int day, int hour, int minute) {

                    String y = year + "";
                    // Month, day, hour and minute are zero-padded to two digits (3 becomes "03"),
                    // so each field has a fixed width in the text and in the digit comparison
                    // below.
                    String mo = month < 10 ? "0" + month : month + "";
                    String d = day < 10 ? "0" + day : day + "";
                    String h = hour < 10 ? "0" + hour : hour + "";
                    String mi = minute < 10 ? "0" + minute : minute + "";
                    String time = "";

                    // An empty or unrecognised format gives 0, the full "yyyy-MM-dd HH:mm" form.
                    int flag = getDateType(format);
                    switch (flag) {
                        case 0:
                            time = y + "-" + mo + "-" + d + " " + h + ":" + mi;
                            break;
                        case 1:
                            time = y + "-" + mo + "-" + d;
                            break;
                        case 2:
                            time = y + "-" + mo;
                            break;
                        case 3:
                            time = mo + "-" + d;
                            break;
                        case 4:
                            time = h + ":" + mi;
                            break;
                        case 5:
                            time = y;
                            break;

                    }
                    // Only the day-level form is parsed. Lenient parsing is off, so a date such as
                    // 2021-02-30 fails instead of rolling into March.
                    if (flag == 1) {
                        // 具体到“天”的日期格式则校验
                        String formatDate = "yyyy-MM-dd";
                        SimpleDateFormat sdf = new SimpleDateFormat(formatDate, Locale.CHINA);
                        sdf.setLenient(false);
                        try {
                            sdf.parse(time);
                        } catch (ParseException e) {
                            ToastUtil.showToast(mContext, "日期不合法");
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Stripping '-', whitespace and ':' turns the text into a number for ordering.
                    // Example: "2021-03-05 09:30" becomes 202103050930. The bounds go through the
                    // same stripping, so they are expected in the same field layout as the result.
                    long longTime = Long.valueOf(time.replaceAll("[-\\s:]", ""));
                    // With one bound given, only that side is checked; with none, any value
                    // passes.
                    if (!TextUtils.isEmpty(maxTime) && !TextUtils.isEmpty(minTime)) {
                        long maxValue = Long.valueOf(maxTime.replaceAll("[-\\s:]", ""));
                        long minValue = Long.valueOf(minTime.replaceAll("[-\\s:]", ""));
                        if (longTime > maxValue || longTime < minValue) {
                            ToastUtil.showToast(mContext, "时间需在" + minTime + "到" + maxTime + "之间");
                            return;
                        }
                    } else if (!TextUtils.isEmpty(maxTime) && TextUtils.isEmpty(minTime)) {
                        long maxValue = Long.valueOf(maxTime.replaceAll("[-\\s:]", ""));
                        if (longTime > maxValue) {
                            ToastUtil.showToast(mContext, "时间不能大于" + maxTime);
                            return;
                        }
                    } else if (TextUtils.isEmpty(maxTime) && !TextUtils.isEmpty(minTime)) {
                        long minValue = Long.valueOf(minTime.replaceAll("[-\\s:]", ""));
                        if (longTime < minValue) {
                            ToastUtil.showToast(mContext, "时间不能小于" + minTime);
                            return;
                        }
                    }
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("result", time);
                        jo.put("tagID", mTagID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jo.toString());
                }
            }).show();

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    private void callBackHtml(final String callback, final String message) {
        // JavascriptInterface calls arrive on a separate thread and WebView methods must run on
        // the thread that owns it, so the call is posted to the Handler tied to that thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    // Turns any "\/" sequence in the JSON text back into a plain "/". The message
                    // is then passed as a single-quoted string, which the page has to parse
                    // itself.
                    String result = message.replaceAll("\\\\/", "/");
                    mWebView.loadUrl("javascript:" + callback + "('" + result + "')");
                }
            }
        });
    }

    /**
     * @return 各个类型flag区分, 未指定日期格式返回0,选择器默认状态
     */
    private int getDateType(String format) {
        // Comparisons ignore case. The time format is matched as "HH-mm" because setKndTime has
        // already replaced every ':' in the format with '-'.
        if ("yyyy-MM-dd".equalsIgnoreCase(format)) {
            return 1;
        }
        if ("yyyy-MM".equalsIgnoreCase(format)) {
            return 2;
        }
        if ("MM-dd".equalsIgnoreCase(format)) {
            return 3;
        }
        if ("HH-mm".equalsIgnoreCase(format)) {
            return 4;
        }
        if ("yyyy".equalsIgnoreCase(format)) {
            return 5;
        }
        return 0;
    }
}
