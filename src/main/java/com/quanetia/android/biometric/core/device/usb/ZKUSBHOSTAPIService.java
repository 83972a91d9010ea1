/*
 * Talks to a reader through Android's USB host API. init fetches the UsbManager. open finds the
 * device by VID, PID and index, claims interface 0 and keeps its bulk or interrupt endpoints.
 * read, write and setBaudRate then use that connection until close. Failures surface as
 * BiometricTransportException carrying one of the negative codes below.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.ConnectionService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.Map;

/**
 * 经由 Android USB host API 与读卡器通信（USB、USBHID、USBMCU）
 */
public class ZKUSBHOSTAPIService implements ConnectionService {

    private static final int ERROR_NOT_OPENED = -20001;
    private static final int ERROR_NO_DEVICE = -20002;
    private static final int ERROR_NO_PERMISSION = -20003;
    private static final int ERROR_TRANSFER = -20006;

    private final Context context;
    private final Map<String, Object> parameters;

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    public ZKUSBHOSTAPIService(Context context, Map<String, Object> parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public void init() throws BiometricTransportException {
        // A context is needed here; the no-argument BiometricDevice path supplies none and ends
        // with ERROR_NO_DEVICE.
        usbManager = (null == context) ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            throw new BiometricTransportException(ERROR_NO_DEVICE, "no usb service");
        }
    }

    @Override
    public void open(int index) throws BiometricTransportException {
        // parameters must map VID and PID to Integer values, and init must have run first or
        // usbManager is still null.
        int vid = (Integer) parameters.get("VID");
        int pid = (Integer) parameters.get("PID");
        UsbDevice device = null;
        int found = 0;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            // found counts only matching devices and is compared before it increments: with two
            // identical readers, index 0 takes the first one seen and index 1 the second.
            if (d.getVendorId() == vid && d.getProductId() == pid && found++ == index) {
                device = d;
                break;
            }
        }
        if (null == device) {
            throw new BiometricTransportException(ERROR_NO_DEVICE, "no usb device " + index);
        }
        // Permission is only checked here, not requested, so the app must already hold it.
        if (!usbManager.hasPermission(device)) {
            throw new BiometricTransportException(ERROR_NO_PERMISSION, "no permission for usb device");
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (null == conn) {
            throw new BiometricTransportException(ERROR_NO_DEVICE, "open usb device failed");
        }
        UsbInterface intf = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // If several endpoints share a direction, the last one listed wins; control and
        // isochronous endpoints are skipped.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                in = ep;
            } else {
                out = ep;
            }
        }
        // The connection is closed before throwing, so a failed open keeps no device handle.
        if (null == in || null == out || !conn.claimInterface(intf, true)) {
            conn.close();
            throw new BiometricTransportException(ERROR_NO_DEVICE, "claim usb interface failed");
        }
        // The fields change only after every step has succeeded, so a failed open leaves them as
        // they were.
        usbDevice = device;
        connection = conn;
        usbInterface = intf;
        inEndpoint = in;
        outEndpoint = out;
    }

    @Override
    public void close() throws BiometricTransportException {
        // A second call does nothing because connection is already null; usbDevice and the
        // endpoints keep their values.
        if (null != connection) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    private void checkOpened() throws BiometricTransportException {
        if (null == connection) {
            throw new BiometricTransportException(ERROR_NOT_OPENED, "usb device not opened");
        }
    }

    @Override
    public int read(byte[] buf, int len, int timeout) throws BiometricTransportException {
        checkOpened();
        // A negative result (a timeout or an error) becomes 0, which matches the interface rule
        // that no data returns 0.
        int ret = connection.bulkTransfer(inEndpoint, buf, len, timeout);
        return ret < 0 ? 0 : ret;
    }

    @Override
    public void write(byte[] buf, int len, int timeout) throws BiometricTransportException {
        checkOpened();
        if (connection.bulkTransfer(outEndpoint, buf, len, timeout) < 0) {
            throw new BiometricTransportException(ERROR_TRANSFER, "usb write failed");
        }
    }

    // CDC-ACM SET_LINE_CODING：波特率（小端）、1 位停止位、无校验、8 位数据位
    @Override
    public void setBaudRate(int baudRate) throws BiometricTransportException {
        checkOpened();
        // For example, 115200 is 0x0001C200, which gives the bytes 00 C2 01 00, followed by 0, 0
        // and 8.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), 0, 0, 8};
        // 0x21 is a host-to-device class request sent to an interface; wIndex 0 targets interface
        // 0, the one claimed in open.
        if (connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 1000) < 0) {
            throw new BiometricTransportException(ERROR_TRANSFER, "set baud rate failed");
        }
    }

    /**
     * These getters read usbDevice, so they need an open that has succeeded at least once.
     */
    public int getVendorID() {
        return usbDevice.getVendorId();
    }

    public int getProductID() {
        return usbDevice.getProductId();
    }

    // 设备名形如 /dev/bus/usb/BBB/DDD
    private int deviceNamePart(int fromEnd) {
        // For example, "/dev/bus/usb/001/005" splits so that fromEnd 2 gives 1 (the bus) and
        // fromEnd 1 gives 5 (the address).
        String[] parts = usbDevice.getDeviceName().split("/");
        return Integer.parseInt(parts[parts.length - fromEnd]);
    }

    public int getBusNum() {
        return deviceNamePart(2);
    }

    public int getDevAddr() {
        return deviceNamePart(1);
    }

    /**
     * Valid only while the connection is open.
     */
    public int getFD() {
        return connection.getFileDescriptor();
    }

    public int getInEndPointAddr() {
        return inEndpoint.getAddress();
    }

    public int getOutEndPointAddr() {
        return outEndpoint.getAddress();
    }
}
