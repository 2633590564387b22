// Stand-in for the iFlytek speech SDK's RecognizerResult (com.iflytek.cloud): one piece of a
// dictation result, as the SDK's JSON text.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
