/*
 * Opens and closes the soft keyboard for a view through InputMethodManager, printing and
 * swallowing any exception.
 */
package com.selvono.xinao.dianfen.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 键盘工具类
 */
public class KeyBoardUtils {
    /**
     * 打开软键盘
     *
     * @param mEditText 输入框
     * @param mContext  上下文
     */
    public static void openKeybord(View mEditText, Context mContext) {
        try {
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Acts only while the input method is active and the view is non-null.
            if (imm.isActive()){
                if (null != mEditText){
                    mEditText.requestFocus();
                    // If showSoftInput refuses, the keyboard is forced open with toggleSoftInput.
                    if (!imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭软键盘
     *
     * @param mEditText 输入框
     * @param mContext  上下文
     */
    public static void closeKeybord(View mEditText, Context mContext) {
        try {
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()){
                if (null != mEditText){
                    // Hiding needs the view's window token, which is null until the view is
                    // attached, so nothing is done then.
                    if (null != mEditText.getWindowToken()){
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
