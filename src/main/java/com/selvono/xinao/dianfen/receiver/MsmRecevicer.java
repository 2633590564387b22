/*
 * Listens for incoming SMS broadcasts and saves each message's service-center number under the
 * preference key phone_number. Any failure, such as a missing pdus extra or an unreadable PDU, is
 * swallowed by the empty catch and nothing further is saved.
 */
package com.selvono.xinao.dianfen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.selvono.xinao.dianfen.data.PreferenceUtils;

/**
 * 短信广播接收者，保存短信中心号码
 */
public class MsmRecevicer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //获取传送的短信，pdus短信单位  内容可能过长被封装成多个
            Object[] objs = (Object[]) intent.getExtras().get("pdus");
            // A long message arrives as several PDUs, and each one overwrites the same key, so the
            // last PDU's service-center number is the one kept.
            for (Object obj : objs) {
                //把object封装成一个短信对象 短信  单位
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) obj);
                //获取对方的手机号
                String sendingPhone = sms.getDisplayOriginatingAddress();
                //短信中心的號碼
                String smsCenter = sms.getServiceCenterAddress();
                String text = sms.getMessageBody();
                PreferenceUtils.getInstance().putString("phone_number",smsCenter);
            }
        } catch (Exception e) {
        }
    }
}
