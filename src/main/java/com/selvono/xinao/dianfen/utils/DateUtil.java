package com.selvono.xinao.dianfen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The current time as digits, e.g. "20240105093012123", used to name temporary files.
     */
    public static String CurTime2Str() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
    }
}
