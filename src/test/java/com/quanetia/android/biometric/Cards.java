package com.quanetia.android.biometric;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Card texts and a reader that holds them. */
final class Cards {

    // 05 00 | 0C 00 | 20231116 | 123456 | 789, little-endian.
    static final byte[] SAM_ID = { 5, 0, 12, 0, (byte) 0xCC, (byte) 0xB3, 0x34, 0x01, 0x40, (byte) 0xE2, 0x01, 0, 0x15, 0x03, 0, 0 };

    static final byte[] RESIDENT = text(0, "张三", 15, "1", 16, "01", 18, "19900101", 26, "北京市东城区景山前街4号",
            61, "11010119900101123X", 79, "北京市公安局东城分局", 94, "2015010120250101");
    static final byte[] HMT_RESIDENT = text(0, "李四", 15, "2", 18, "19850505", 26, "香港九龙弥敦道1号",
            61, "810000198505050021", 79, "深圳市公安局", 94, "20190101长期", 110, "H12345678", 119, "03", 124, "J");
    static final byte[] FOREIGNER_I = text(0, "SMITH JOHN", 60, "1", 61, "USA310080010100", 76, "USA", 79, "史密斯",
            94, "2020010120300101", 110, "19800101", 118, "01", 120, "1100", 124, "I");
    static final byte[] FOREIGNER_Y = text(0, "史密斯", 15, "1", 16, "02", 18, "19800101", 26, "SMITH JOHN",
            61, "931240198001010011", 94, "2023120120331201", 110, "WILLIAM", 121, "CAN", 124, "Y", 125, "123");

    /** A 128-character text of spaces but for each (position, value) pair, in UTF-16LE. */
    static byte[] text(Object... fields) {
        char[] chars = new char[128];
        Arrays.fill(chars, ' ');
        for (int i = 0; i < fields.length; i += 2) {
            String value = (String) fields[i + 1];
            value.getChars(0, value.length(), chars, (Integer) fields[i]);
        }
        return new String(chars).getBytes(StandardCharsets.UTF_16LE);
    }

    static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /** A reader holding an ID card with the given text and a Mifare card. */
    static SimulatedReader reader(byte[] text) {
        SimulatedReader r = new SimulatedReader();
        r.version = "IC V1.2";
        r.samId = SAM_ID;
        r.idText = text;
        r.photo = bytes(1, 1024);
        r.fingerprint = bytes(7, 1024);
        r.manageNum = bytes(40, 24);
        r.physicalNum = bytes(80, 8);
        r.dnCode = bytes(100, 16);
        r.uid = new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 };
        Arrays.fill(r.key, (byte) 0xFF);
        r.bankCardNum = "6222021234567890123";
        r.apdu.put("0084000008", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0 });
        return r;
    }
}
