package com.quanetia.android.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.checkResult.CheckAttribResult;
import com.quanetia.android.biometric.module.idcard.checkResult.IDChkCodeData;
import com.quanetia.android.biometric.module.idcard.checkResult.IDChkCodeFPData;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {

    static final int VID = 0x0400;
    static final int PID = 0xc35a;
    static final String SAM_ID = "0512202311160000123456789";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SimulatedReader device = Cards.reader(Cards.RESIDENT);
    private IDCardReader reader;

    interface Call {
        void run() throws Exception;
    }

    static int errorCode(Call call) {
        try {
            call.run();
        } catch (IDCardReaderException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no IDCardReaderException");
    }

    /** A reader over the given transport, to the device plugged in there, not yet opened. */
    IDCardReader reader(TransportType type) {
        Map<String, Object> params = new HashMap<>();
        if (TransportType.SERIALPORT == type) {
            device.attach("/dev/ttyS1");
            params.put("SerialName", "/dev/ttyS1");
            params.put("BaudRate", 115200);
        } else {
            ShadowReaderConnection.plugIn(context, device, VID, PID, TransportType.USBHID == type);
            params.put("VID", VID);
            params.put("PID", PID);
        }
        reader = new IDCardReader(context, type, params);
        return reader;
    }

    IDCardReader opened(TransportType type) throws IDCardReaderException {
        reader(type).open(0);
        return reader;
    }

    @After
    public void tearDown() {
        device.detach();
        if (null != reader) {
            reader.destroy();
        }
    }

    @Test
    public void openAndCloseOverUsb() throws Exception {
        opened(TransportType.USB);
        assertTrue(reader.getStatus(0));
        reader.close(0);
        assertEquals(-20001, errorCode(() -> reader.getStatus(0)));
    }

    @Test
    public void eachOtherTransportReadsTheSamId() throws Exception {
        for (TransportType type : new TransportType[] { TransportType.SERIALPORT, TransportType.USBHID, TransportType.USBMCU }) {
            assertEquals(type.name(), SAM_ID, opened(type).getSAMID(0));
            reader.close(0);
            reader.destroy();
            device.detach();
        }
    }

    @Test
    public void exceptionListenerFiresWhenTheReaderIsUnplugged() throws Exception {
        opened(TransportType.USB);
        new SimulatedReader() {
            @Override
            public synchronized void write(byte[] buf, int len) {
                detach();   // unplugged once the request is out: no answer comes
            }
        }.attach(String.format("%04x:%04x", VID, PID));
        boolean[] fired = { false };
        reader.setIdCardReaderExceptionListener(() -> fired[0] = true);
        assertEquals(-20012, errorCode(() -> reader.findCard(0)));
        assertTrue(fired[0]);
        fired[0] = false;
        assertEquals(-20006, errorCode(() -> reader.getStatus(0)));
        assertTrue(fired[0]);
    }

    @Test
    public void reset() throws Exception {
        assertTrue(opened(TransportType.USB).reset(0));
    }

    @Test
    public void getStatus() throws Exception {
        assertTrue(opened(TransportType.USB).getStatus(0));
    }

    @Test
    public void samId() throws Exception {
        opened(TransportType.USB);
        assertEquals(SAM_ID, reader.getSAMID(0));
        assertArrayEquals(Cards.SAM_ID, reader.getSAMIDBuffer(0));
        assertEquals("0512202311160000123456", reader.getCheckSamidStr());
    }

    @Test
    public void findAndSelectCard() throws Exception {
        opened(TransportType.USB);
        assertTrue(reader.findCard(0));
        assertTrue(reader.selectCard(0));
        device.idText = null;
        assertEquals(-21000 - (byte) 0x80, errorCode(() -> reader.findCard(0)));
        assertEquals(-21000 - (byte) 0x81, errorCode(() -> reader.selectCard(0)));
    }

    @Test
    public void readResidentCard() throws Exception {
        opened(TransportType.USB);
        IDCardInfo info = new IDCardInfo();
        assertTrue(reader.readCard(0, 0, info));
        assertEquals("张三", info.getName());
        assertEquals("男", info.getSex());
        assertEquals("汉", info.getNation());
        assertEquals("1990年01月01日", info.getBirth());
        assertEquals("北京市东城区景山前街4号", info.getAddress());
        assertEquals("11010119900101123X", info.getId());
        assertEquals("北京市公安局东城分局", info.getDepart());
        assertEquals("2015.01.01-2025.01.01", info.getValidityTime());
        assertArrayEquals(device.photo, info.getPhoto());
        assertArrayEquals(Cards.RESIDENT, reader.getRawInfoText());
        assertEquals(1, reader.readCardEx(0, 0));
        assertEquals("张三", reader.getLastIDCardInfo().getName());
    }

    @Test
    public void readResidencePermits() throws Exception {
        opened(TransportType.USB);
        device.idText = Cards.HMT_RESIDENT;
        assertEquals(3, reader.readCardEx(0, 0));
        IDCardInfo hmt = reader.getLastIDCardInfo();
        assertEquals("李四", hmt.getName());
        assertEquals("H12345678", hmt.getPassNum());
        assertEquals(3, hmt.getVisaTimes());
        assertEquals("J", hmt.getLicType());
        assertNull(reader.getLastPRPIDCardInfo());

        device.idText = Cards.FOREIGNER_I;
        assertEquals(2, reader.readCardEx(0, 0));
        IDPRPCardInfo i = reader.getLastPRPIDCardInfo();
        assertEquals("SMITH JOHN", i.getEnName());
        assertEquals("史密斯", i.getCnName());
        assertEquals("USA310080010100", i.getId());
        assertEquals("美国", i.getCountry());
        assertEquals("1980年01月01日", i.getBirth());
        assertEquals("2020.01.01-2030.01.01", i.getValidityTime());
        assertEquals("1100", i.getDeptCode());
        assertArrayEquals(Cards.FOREIGNER_I, reader.getRawInfoText());

        device.idText = Cards.FOREIGNER_Y;
        assertEquals(4, reader.readCardEx(0, 0));
        IDPRPCardInfo y = reader.getLastPRPIDCardInfo();
        assertEquals("SMITH JOHN                         WILLIAM", y.getEnName());
        assertEquals("加拿大", y.getCountry());
        assertEquals(2, y.getVisaTimes());
        assertEquals("123", y.getRelateCode());
        assertEquals("CAN311280010139", y.getOldId());
        assertNull(reader.getLastIDCardInfo());
    }

    @Test
    public void readCardWithFingerprint() throws Exception {
        opened(TransportType.USB);
        assertEquals(1, reader.readCardEx(0, 1));
        assertArrayEquals(device.fingerprint, reader.getLastIDCardInfo().getFpdata());
        assertEquals("张三", reader.getLastIDCardInfo().getName());
    }

    @Test
    public void readCheckCodes() throws Exception {
        opened(TransportType.USB);
        byte[] random = Cards.bytes(3, 16);
        IDChkCodeData data = reader.readCheckCode(0, random);
        assertArrayEquals(Cards.RESIDENT, data.getContent());
        assertArrayEquals(device.photo, data.getPhoto());
        assertEquals(16, data.getChkCode().length);
        IDChkCodeFPData fp = reader.readCheckCodeFP(0, random);
        assertArrayEquals(device.fingerprint, fp.getFpdata());
        assertEquals(16, fp.getChkCode().length);
        assertFalse(Arrays.equals(data.getChkCode(), fp.getChkCode()));
        assertEquals(-1001, errorCode(() -> reader.readCheckCode(0, new byte[15])));
        assertEquals(-1001, errorCode(() -> reader.readCheckCodeFP(0, new byte[17])));
    }

    @Test
    public void checkGenderAndBornDate() throws Exception {
        opened(TransportType.USB);
        CheckAttribResult male = reader.readCheckGender(0, 1, null);
        assertEquals(1, male.getResult());
        assertEquals(16, male.getChkCode().length);
        assertEquals(0, reader.readCheckGender(0, 2, null).getResult());
        assertEquals(1, reader.readCheckBornDate(0, "19900101", Cards.bytes(0, 16)).getResult());
        assertEquals(0, reader.readCheckBornDate(0, "19900102", null).getResult());
        assertEquals(-1001, errorCode(() -> reader.readCheckBornDate(0, "1990AB01", null)));
    }

    @Test
    public void readCardManageNum() throws Exception {
        opened(TransportType.USB);
        byte[] icSerial = new byte[8];
        byte[] cardSerial = new byte[16];
        assertTrue(reader.readCardManageNum(0, icSerial, cardSerial));
        assertArrayEquals(Cards.bytes(40, 8), icSerial);
        assertArrayEquals(Cards.bytes(48, 16), cardSerial);
    }

    private void libusbJobs(IDCardReader r) throws Exception {
        r.open(0);
        assertTrue(r.reset(0));
        assertTrue(r.getStatus(0));
        assertEquals(SAM_ID, r.getSAMID(0));
        assertTrue(r.findCard(0));
        assertTrue(r.selectCard(0));
        assertEquals(1, r.readCardEx(0, 0));
        assertEquals("11010119900101123X", r.getLastIDCardInfo().getId());
        assertEquals(1, r.readCardEx(0, 1));
        assertArrayEquals(device.fingerprint, r.getLastIDCardInfo().getFpdata());
        byte[] icSerial = new byte[8];
        assertTrue(r.readCardManageNum(0, icSerial, new byte[16]));
        assertArrayEquals(Cards.bytes(40, 8), icSerial);
        assertEquals(0, r.resetusb(0));
        r.close(0);
        assertEquals(-2, r.resetusb(0));
    }

    @Test
    public void libusbMode() throws Exception {
        IDCardReader direct = new IDCardReader();
        direct.setUsedHostAPI(false, VID, PID);
        device.attach(String.format("%04x:%04x", VID, PID));
        libusbJobs(direct);
        direct.destroy();

        device.detach();
        IDCardReader overUsb = reader(TransportType.USB);
        overUsb.setLibusbFlag(true);
        libusbJobs(overUsb);
    }

    @Test
    public void mifareWriteThenRead() throws Exception {
        reader(TransportType.USB).SetBaudRate(115200);
        reader.open(0);
        byte[] key = new byte[6];
        Arrays.fill(key, (byte) 0xFF);
        byte[] cardNum = new byte[4];
        byte[] written = Cards.bytes(60, 32);
        assertTrue(reader.MF_Write(0, (byte) 0x60, (byte) 2, (byte) 4, key, written, cardNum));
        assertArrayEquals(device.uid, cardNum);
        byte[] read = new byte[32];
        assertTrue(reader.MF_Read(0, (byte) 0x60, (byte) 2, (byte) 4, key, new byte[4], read));
        assertArrayEquals(written, read);
        assertEquals(-21002, errorCode(() -> reader.MF_Read(0, (byte) 0x60, (byte) 2, (byte) 4, new byte[6], cardNum, read)));
    }

    @Test
    public void icJobsOverUsbNeedTheBaudRate() throws Exception {
        opened(TransportType.USB);
        assertEquals(-20011, errorCode(() -> reader.MF_Read(0, (byte) 0x60, (byte) 1, (byte) 4, new byte[6], new byte[4], new byte[16])));
    }

    @Test
    public void cardSerialNumber() throws Exception {
        opened(TransportType.SERIALPORT);
        byte[] cardNum = new byte[4];
        assertTrue(reader.MF_GET_SNR(0, (byte) 0x52, (byte) 0, cardNum));
        assertArrayEquals(device.uid, cardNum);
        assertEquals("A1B2C3D4", reader.MF_GET_SNR_HEX(0, (byte) 0x52, (byte) 0));
    }

    @Test
    public void physicalCardNumber() throws Exception {
        byte[] number = new byte[8];
        assertTrue(opened(TransportType.SERIALPORT).MF_GET_NIDCardNum(0, (byte) 0x52, (byte) 0, number));
        assertArrayEquals(device.physicalNum, number);
    }

    @Test
    public void versionNumber() throws Exception {
        opened(TransportType.SERIALPORT);
        assertEquals("IC V1.2", reader.Get_VersionNum(0));
        byte[] version = new byte[7];
        assertTrue(reader.Get_VersionNum(0, version));
        assertEquals("IC V1.2", new String(version));
    }

    @Test
    public void iso14443aHalt() throws Exception {
        opened(TransportType.SERIALPORT);
        assertTrue(reader.ISO14443A_SetHalt(0, (byte) 'A'));
        assertFalse(reader.ISO14443A_SetHalt(0, (byte) 'B'));
    }

    @Test
    public void iso15693Inventory() throws Exception {
        device.uid = Cards.bytes(0xE0, 8);
        byte[] cardNum = new byte[8];
        assertTrue(opened(TransportType.SERIALPORT).ISO15693_Inventory(0, (byte) 0x26, (byte) 0, (byte) 0, null, cardNum));
        assertArrayEquals(device.uid, cardNum);
    }

    @Test
    public void dnCode() throws Exception {
        byte[] dnCode = new byte[16];
        assertTrue(opened(TransportType.SERIALPORT).GetDNCode(0, dnCode));
        assertArrayEquals(device.dnCode, dnCode);
    }

    @Test
    public void bankCardNumber() throws Exception {
        assertEquals("6222021234567890123", opened(TransportType.SERIALPORT).GetBankCardNum(0));
    }

    @Test
    public void apduCommands() throws Exception {
        opened(TransportType.SERIALPORT);
        byte[] response = new byte[16];
        byte[] challenge = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
        assertEquals(10, reader.SendAPDUCommand(0, challenge, (byte) challenge.length, response));
        assertArrayEquals(device.apdu.get("0084000008"), Arrays.copyOf(response, 10));
        assertEquals(2, reader.SendAPDUCommand(0, new byte[] { 0x00, 0x01, 0x00, 0x00 }, 4, response));
        assertArrayEquals(new byte[] { 0x6D, 0x00 }, Arrays.copyOf(response, 2));
    }

    @Test
    public void passThrough() throws Exception {
        opened(TransportType.USB);
        IDCardReaderSendData status = new IDCardReaderSendData();
        status.setCmd((byte) 0x11);
        status.setPara((byte) 0xFF);
        byte[] frame = new byte[status.getPacketLen()];
        status.packet(frame);
        assertEquals(frame.length, reader.passThroughWrite(0, frame, frame.length));
        byte[] answer = new byte[64];
        assertEquals(11, reader.passThroughRead(0, answer, answer.length));
        IDCardReaderRetData ret = new IDCardReaderRetData();
        assertTrue(ret.unPacket(answer));
        assertEquals((byte) 0x90, ret.getSw3());
    }

    @Test
    public void icFailures() throws Exception {
        opened(TransportType.SERIALPORT);
        assertEquals(-20017, errorCode(() -> reader.MF_GET_SNR(0, (byte) 0x52, (byte) 0, new byte[3])));
        assertEquals(-20017, errorCode(() -> reader.MF_GET_NIDCardNum(0, (byte) 0x52, (byte) 0, new byte[7])));
        assertEquals(-20017, errorCode(() -> reader.Get_VersionNum(0, new byte[6])));
        assertEquals(-20017, errorCode(() -> reader.GetDNCode(0, new byte[15])));
        assertEquals(-20017, errorCode(() -> reader.SendAPDUCommand(0, new byte[] { 0x00, 0x01 }, 2, new byte[1])));
        assertEquals(-20017, errorCode(() -> reader.MF_Read(0, (byte) 0x60, (byte) 2, (byte) 4, device.key, new byte[4], new byte[31])));
        device.uid = null;
        assertEquals(-21001, errorCode(() -> reader.MF_GET_SNR(0, (byte) 0x52, (byte) 0, new byte[4])));
        assertEquals(-21001, errorCode(() -> reader.ISO14443A_SetHalt(0, (byte) 'A')));
        assertEquals(-21001, errorCode(() -> reader.GetBankCardNum(0)));
        device.idText = null;
        assertEquals(-21001, errorCode(() -> reader.GetDNCode(0, new byte[16])));
    }

    @Test
    public void openWithoutReader() {
        reader = new IDCardReader(context, TransportType.USB, Map.of("VID", VID, "PID", PID));
        assertEquals(-20002, errorCode(() -> reader.open(0)));
    }
}
