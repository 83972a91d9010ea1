/*
 * Base for reader classes; its constructor builds the TransportDevice that subclasses talk
 * through.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import java.util.Map;

/**
 * 经由 TransportDevice 通信的设备
 */
public abstract class BiometricDevice {

    protected TransportDevice transportDevice;

    public BiometricDevice(Context context, TransportType transportType, Map<String, Object> parameters) {
        transportDevice = new TransportDevice(context, transportType, parameters);
    }

    // libusb 方式使用：不经由 usbhostapi 打开设备
    public BiometricDevice() {
        // With a null context, the USB service's init fails with its no-device error.
        this(null, TransportType.USB, null);
    }
}
