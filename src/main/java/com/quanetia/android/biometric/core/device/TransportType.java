/*
 * Serial kinds select the serial service; the others select USB host.
 */
package com.quanetia.android.biometric.core.device;

/**
 * 设备连接方式
 */
public enum TransportType {
    USB, USBHID, USBMCU, SERIALPORT, HHSERIALPORT
}
