package com.quanetia.android.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    // A reader whose answers carry a wrong checksum: CHK ends a SAM frame, BCC comes before an IC frame's ETX.
    private final SimulatedReader corrupting = new SimulatedReader() {
        @Override
        public synchronized int read(byte[] buf, int len) {
            int n = super.read(buf, len);
            if (n > 0) {
                buf[0x02 == buf[0] ? n - 2 : n - 1] ^= 0x5A;
            }
            return n;
        }
    };

    @After
    public void tearDown() {
        corrupting.detach();
    }

    @Test
    public void wrongChecksumIsRefused() throws Exception {
        ShadowReaderConnection.plugIn(RuntimeEnvironment.getApplication(), corrupting, 0x0400, 0xc35a, false);
        IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication(), TransportType.USB,
                Map.of("VID", 0x0400, "PID", 0xc35a));
        reader.SetBaudRate(9600);
        reader.open(0);
        assertEquals(-20005, IDCardReaderTest.errorCode(() -> reader.getStatus(0)));
        assertEquals(-20005, IDCardReaderTest.errorCode(() -> reader.Get_VersionNum(0)));
        reader.destroy();
    }

    @Test
    public void samFrameNeedsPreambleAndRoom() {
        IDCardReaderSendData send = new IDCardReaderSendData();
        send.setCmd((byte) 0x11);
        send.setPara((byte) 0xFF);
        assertFalse(send.packet(new byte[send.getPacketLen() - 1]));
        assertFalse(send.packetHID(new byte[send.getHIDPacketLen() - 1]));

        IDCardReaderRetData ret = new IDCardReaderRetData();
        byte[] hid = { 0x00, 0x04, 0x00, 0x00, (byte) 0x90, (byte) 0x94 };
        assertFalse(ret.unPacket(hid));
        assertEquals(-1, ret.preGetDataLen(hid));
        byte[] truncated = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x08, 0x00, 0x00, (byte) 0x90, 0x01 };
        assertFalse(ret.unPacket(truncated));
        byte[] tooShortLen = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x00, 0x00, 0x03 };
        assertFalse(ret.unPacket(tooShortLen));
    }

    @Test
    public void icFrameNeedsStxEtxAndRoom() {
        ICCardReaderSendData send = new ICCardReaderSendData();
        send.setCmd((byte) 0x86);
        assertFalse(send.Packet(new byte[send.getPacketLen() - 1]));

        ICCardReaderRetData ret = new ICCardReaderRetData();
        byte[] noStx = { 0x00, 0x00, 0x01, 0x00, 0x00, 0x03 };
        assertFalse(ret.UnPacket(noStx));
        assertEquals(-1, ret.PreGetLen(noStx));
        assertFalse(ret.UnPacket(new byte[] { 0x02, 0x00, 0x01, 0x00, 0x00, 0x00 }));
        assertFalse(ret.UnPacket(new byte[] { 0x02, 0x00, 0x02, 0x00, 0x00 }));
    }
}
