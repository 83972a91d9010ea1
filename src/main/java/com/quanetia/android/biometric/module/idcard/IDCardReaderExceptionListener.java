/*
 * Callback with no arguments, so listeners learn only that a failure occurred.
 */
package com.quanetia.android.biometric.module.idcard;

/**
 * 设备通信异常（如读卡器被拔出）时回调
 */
public interface IDCardReaderExceptionListener {
    void OnException();
}
