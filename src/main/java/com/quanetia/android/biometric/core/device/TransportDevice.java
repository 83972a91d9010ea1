/*
 * Chooses the connection service once, in the constructor, from the transport type, and forwards
 * each later call to it. The serial types get SerialPortService, while USB, USBHID and USBMCU all
 * go through the USB host service. Only open passes the index on; every other call acts on the
 * single link the service already holds.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.serial.SerialPortService;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.Map;

/**
 * 按连接方式选出连接服务，并把调用交给它
 */
public class TransportDevice {

    private final TransportType type;
    private final ConnectionService connectionService;

    public TransportDevice(Context context, TransportType type, Map<String, Object> parameters) {
        this.type = type;
        if (type == TransportType.SERIALPORT || type == TransportType.HHSERIALPORT) {
            connectionService = new SerialPortService(parameters);
        } else {
            connectionService = new ZKUSBHOSTAPIService(context, parameters);
        }
    }

    public void init() throws BiometricTransportException {
        connectionService.init();
    }

    public void open(int index) throws BiometricTransportException {
        connectionService.open(index);
    }

    public void close(int index) throws BiometricTransportException {
        connectionService.close();
    }

    /**
     * Both free and close just close the link, so either one ends it.
     */
    public void free(int index) throws BiometricTransportException {
        connectionService.close();
    }

    public int read(int index, byte[] buf, int len, int timeout) throws BiometricTransportException {
        return connectionService.read(buf, len, timeout);
    }

    public void write(int index, byte[] buf, int len, int timeout) throws BiometricTransportException {
        connectionService.write(buf, len, timeout);
    }

    /**
     * Forwards to whichever service was chosen, the serial one included; the index is not used.
     */
    public void SetConfigUsb(int index, int baudRate) throws BiometricTransportException {
        connectionService.setBaudRate(baudRate);
    }

    public TransportType getType() {
        return type;
    }

    public ConnectionService getConnectionService() {
        return connectionService;
    }

    /**
     * Close errors are swallowed, so destroy can run during teardown without a try block.
     */
    public void destroy() {
        try {
            connectionService.close();
        } catch (BiometricTransportException e) {
        }
    }
}
