// Stand-in for the iFlytek speech SDK's SpeechUtility (com.iflytek.cloud). The SDK's optional
// local engine component (the separate speech app) is not installed here, so its queries answer
// with the SDK's "component not installed" code, 21001, and no download address.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;
    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public String getComponentUrl() {
        return null;
    }

    public String getParameter(String key) {
        return "{\"ret\":" + ERROR_COMPONENT_NOT_INSTALLED + "}";
    }

    public int openEngineSettings(String engine) {
        return ERROR_COMPONENT_NOT_INSTALLED;
    }
}
