/*
 * Routes USB bulk transfers to the SimulatedReader that plugIn attached under the device's vendor
 * and product ids.
 */
package com.quanetia.android.biometric;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the card reader on Robolectric's USB bus. It replaces Robolectric's own
 * UsbDeviceConnection shadow, which sends IN transfers out too: OUT transfers go to the
 * SimulatedReader attached under "vvvv:pppp", and IN transfers come back from it.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private static String port(int vid, int pid) {
        return String.format("%04x:%04x", vid, pid);
    }

    /** Adds a reader with one interface (bulk endpoints, or interrupt ones when hid), with permission. */
    public static void plugIn(Context context, SimulatedReader reader, int vid, int pid, boolean hid) {
        int type = hid ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, type, 64, 0), new UsbEndpoint(0x01, type, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] { usbInterface });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, null, null, "1",
                new UsbConfiguration[] { config }, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        reader.attach(port(vid, pid));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always succeeds, unlike Android, where claiming an interface can fail and return false.
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        SimulatedReader reader = SimulatedReader.at(port(device.getVendorId(), device.getProductId()));
        if (null == reader) {
            return -1;
        }
        if (UsbConstants.USB_DIR_OUT == endpoint.getDirection()) {
            reader.write(buffer, length);
            return length;
        }
        int n = reader.read(buffer, length);
        return 0 == n ? -1 : n;
    }
}
