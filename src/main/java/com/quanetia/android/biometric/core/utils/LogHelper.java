/*
 * Sends error and info messages to the Android log under one fixed tag.
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * SDK 日志输出
 */
public class LogHelper {

    private static final String TAG = "IDCardReader";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
