// Stand-in for the AMap search SDK's AMapException (com.amap.api.services.core); the code only
// reads its success code. (The search stand-in itself reports success as 0.)
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
