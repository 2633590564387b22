// Stand-in for the iFlytek speech SDK's InitListener (com.iflytek.cloud): told the recogniser's
// set-up result, 0 for success.
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
