/*
 * Shows a date/time picker for "setKndTime" and returns the chosen value to the page. Colons in
 * the page's format and time bounds are turned into dashes before being handed to
 * MyDateTimePickerDialog. When the user confirms, each field is zero-padded, getDateType picks
 * which fields to join based on format, and the string is sent with the caller's tagID as
 * {"result", "tagID"}.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.selvono.xinao.dianfen.widget.MyDateTimePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPlugin extends Plugin {
    public CalendarPlugin(){
        this.name="calendarPlugin";
    }
    @Override
    public void doMethod(String methodName, final JSONObject jsonObj, final WasWebview wasWebview) {
        if ("setKndTime".equals(methodName)){
            final String tagID = jsonObj.optString("tagID");
            // The colon-to-dash rewrite lets "HH:mm" reach getDateType as "HH-mm" and match type
            // 4; the output still uses ":" between hour and minute.
            final String format = jsonObj.optString("format").replaceAll(":", "-");
            String initDTime = jsonObj.optString("initDTime").replaceAll(":", "-");
            String kndMaxTime = jsonObj.optString("kndMaxTime").replaceAll(":", "-");
            String kndMinTime = jsonObj.optString("kndMinTime").replaceAll(":", "-");
            // Defaults to 0 when minInterval is absent or not numeric.
            final int minInterval = jsonObj.optInt("minInterval",0);
            MyDateTimePickerDialog myDateTimePickerDialog = new MyDateTimePickerDialog(wasWebview.getContext(),format,initDTime, kndMaxTime, kndMinTime, minInterval, new MyDateTimePickerDialog.OnDateTimeSetListener() {
                @Override
                public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
                    String dateStr ="";
                    String yearStr = year+"";
                    String monthStr ="";
                    // Values below 10 get a leading zero, so 3 becomes "03" and 12 stays "12"; the
                    // year is never padded.
                    if (monthOfYear<10){
                        monthStr="0"+monthOfYear;
                    }else{
                        monthStr=monthOfYear+"";
                    }
                    String dayStr ="";
                    if (dayOfMonth<10){
                        dayStr="0"+dayOfMonth;
                    }else{
                        dayStr=dayOfMonth+"";
                    }
                    String hourStr ="";
                    if (hourOfDay<10){
                        hourStr="0"+hourOfDay;
                    }else{
                        hourStr=hourOfDay+"";
                    }
                    String minStr ="";
                    if (minute<10){
                        minStr="0"+minute;
                    }else{
                        minStr=minute+"";
                    }
                    // For example, format "HH:mm" with hour 9 and minute 5 gives type 4 and the
                    // result "09:05".
                    int type = getDateType(format);
                    switch (type){
                        case 0:
                            dateStr=yearStr+"-"+monthStr+"-"+dayStr+" "+hourStr+":"+minStr;
                            break;
                        case 1:
                            dateStr=yearStr+"-"+monthStr+"-"+dayStr;
                            break;
                        case 2:
                            dateStr=yearStr+"-"+monthStr;
                            break;
                        case 3:
                            dateStr=monthStr+"-"+dayStr;
                            break;
                        case 4:
                            dateStr=hourStr+":"+minStr;
                            break;
                        case 5:
                            dateStr=yearStr;
                            break;
                    }
                    JSONObject object = new JSONObject();
                    try {
                        object.put("result",dateStr);
                        // tagID is echoed back unchanged so the page can tell which field
                        // requested the value.
                        object.put("tagID",tagID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResult(jsonObj,object.toString(),wasWebview);
                }
            });
            myDateTimePickerDialog.show();
        }
    }

    /**
     * Matching ignores case, so "YYYY-mm-DD" also gives 1. Any format not listed here, including a
     * missing one, falls to 0, the full "yyyy-MM-dd HH:mm" layout.
     */
    private int getDateType(String format) {
        if ("yyyy-MM-dd".equalsIgnoreCase(format)) {
            return 1;
        } else if ("yyyy-MM".equalsIgnoreCase(format)) {
            return 2;
        } else if ("MM-dd".equalsIgnoreCase(format)) {
            return 3;
        } else if ("HH-mm".equalsIgnoreCase(format)) {
            return 4;
        } else if ("yyyy".equalsIgnoreCase(format)) {
            return 5;
        } else {
            return 0;
        }
    }
}
