// Stand-in for the iFlytek speech SDK's SpeechError (com.iflytek.cloud): an error code and its
// description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    @Override
    public String toString() {
        return getMessage() + "(错误码:" + code + ")";
    }
}
