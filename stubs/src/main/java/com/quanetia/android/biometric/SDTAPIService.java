package com.quanetia.android.biometric;

import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the reader's native libusb driver, which can't be had here. It opens the
 * SimulatedReader attached under "vvvv:pppp" and sends it SAM frames. Each call returns SW3 as
 * 0..255, or 2 when the reader can't be reached and 3 when its answer is malformed.
 */
public class SDTAPIService {

    private static final Map<Long, String> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public static long OpenDeviceByFD(int vid, int pid, int busNum, int devAddr, int fd, int inEp, int outEp) {
        String port = String.format("%04x:%04x", vid, pid);
        if (null == SimulatedReader.at(port)) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, port);
        return handle;
    }

    public static void CloseDevice(long handle) {
        HANDLES.remove(handle);
    }

    public static int resetUSB(long handle) {
        return HANDLES.containsKey(handle) ? 0 : -1;
    }

    // Sends CMD PARA, copies DATA into out and, where there is a size, its length into size[0].
    private static int transact(long handle, int cmd, int para, byte[] out, int[] size) {
        String port = HANDLES.get(handle);
        SimulatedReader reader = null == port ? null : SimulatedReader.at(port);
        if (null == reader) {
            return 2;
        }
        IDCardReaderSendData sendData = new IDCardReaderSendData();
        sendData.setCmd((byte) cmd);
        sendData.setPara((byte) para);
        byte[] frame = new byte[sendData.getPacketLen()];
        sendData.packet(frame);
        reader.write(frame, frame.length);

        byte[] in = new byte[8192];
        reader.read(in, in.length);
        IDCardReaderRetData retData = new IDCardReaderRetData();
        if (!retData.unPacket(in) || retData.calcCheckSum() != retData.getChecksum()) {
            return 3;
        }
        retData.getData(out);
        if (null != size) {
            size[0] = Math.min(out.length, retData.getDataLen());
        }
        return retData.getSw3() & 0xFF;
    }

    public static int Reset(long handle) {
        return transact(handle, 0x10, 0xFF, new byte[0], null);
    }

    public static int Status(long handle) {
        return transact(handle, 0x11, 0xFF, new byte[0], null);
    }

    public static int FindIDCard(long handle, byte[] buffer) {
        return transact(handle, 0x20, 0x01, buffer, null);
    }

    public static int SelectIDCard(long handle, byte[] buffer) {
        return transact(handle, 0x20, 0x02, buffer, null);
    }

    public static int ReadCardManage(long handle, byte[] buffer) {
        return transact(handle, 0x30, 0x05, buffer, null);
    }

    public static int GetSAMIDBuffer(long handle, byte[] buffer, int[] size) {
        return transact(handle, 0x12, 0xFF, buffer, size);
    }

    // The SAM ID as IDCardReader.getSAMID formats it.
    public static int GetSAMIDStr(long handle, byte[] buffer, int[] size) {
        byte[] samId = new byte[16];
        int ret = GetSAMIDBuffer(handle, samId, new int[1]);
        if (0x90 != ret) {
            return ret;
        }
        ByteBuffer b = ByteBuffer.wrap(samId).order(ByteOrder.LITTLE_ENDIAN);
        byte[] text = String.format("%02d%02d%d%010d%d", b.getShort(0) & 0xFFFF, b.getShort(2) & 0xFFFF,
                b.getInt(4), b.getInt(8) & 0xFFFFFFFFL, b.getInt(12) & 0xFFFFFFFFL)
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, buffer, 0, text.length);
        size[0] = text.length;
        return ret;
    }

    public static int ReadBaseMsgBuffer(long handle, byte[] buffer, int[] size) {
        return transact(handle, 0x30, 0x01, buffer, size);
    }

    public static int ReadBaseFPMsgBuffer(long handle, byte[] buffer, int[] size) {
        return transact(handle, 0x30, 0x10, buffer, size);
    }
}
