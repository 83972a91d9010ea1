/*
 * Checked exception that pairs a message with a numeric error code, read back through
 * getErrorCode.
 */
package com.quanetia.android.biometric.core.exception;

/**
 * 传输层（USB、串口）错误
 */
public class BiometricTransportException extends Exception {

    private final int errorCode;

    public BiometricTransportException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
