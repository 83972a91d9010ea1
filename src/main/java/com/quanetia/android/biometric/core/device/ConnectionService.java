/*
 * Contract for one device link: call init first, then open chooses a device by index, read and
 * write move raw bytes within a timeout, and close ends the link.
 */
package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * 与设备的一条连接
 */
public interface ConnectionService {

    void init() throws BiometricTransportException;

    void open(int index) throws BiometricTransportException;

    void close() throws BiometricTransportException;

    // 返回超时内收到的字节数，没有数据时返回 0
    int read(byte[] buf, int len, int timeout) throws BiometricTransportException;

    void write(byte[] buf, int len, int timeout) throws BiometricTransportException;

    void setBaudRate(int baudRate) throws BiometricTransportException;
}
