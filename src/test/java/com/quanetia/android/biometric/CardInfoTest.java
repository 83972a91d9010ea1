/*
 * Unit tests for IDCardInfo and IDPRPCardInfo that build base-info records by hand, with record
 * adding the length header to text built by Cards.text. They check nation names, long-term
 * validity, the type that CheckType and CheckTypeEx return for each header shape, and how the
 * relate code decides whether an old id is reported.
 */
package com.quanetia.android.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class CardInfoTest {

    /** A base-info record: text and photo lengths, then the text and the photo. */
    private static byte[] record(byte[] text, int photoLength) {
        // Four header bytes hold the big-endian text and photo lengths, and the photo stays
        // zero-filled; for example, a 256-byte text gives the header 01 00 00 00.
        byte[] r = new byte[4 + text.length + photoLength];
        r[0] = (byte) (text.length >> 8);
        r[1] = (byte) text.length;
        r[2] = (byte) (photoLength >> 8);
        r[3] = (byte) photoLength;
        System.arraycopy(text, 0, r, 4, text.length);
        return r;
    }

    private static IDCardInfo resident(byte[] text) {
        IDCardInfo info = new IDCardInfo();
        byte[] r = record(text, 0);
        info.unPacket(r, r.length);
        return info;
    }

    private static IDPRPCardInfo permit(byte[] text) {
        IDPRPCardInfo info = new IDPRPCardInfo();
        byte[] r = record(text, 0);
        info.unPacket(r, r.length);
        return info;
    }

    @Test
    public void nationCodes() {
        // Code 57 and a blank code are both expected to give an empty nation.
        Map<String, String> nations = Map.of("59", "穿青人", "60", "亻革家人", "95", "摩梭人", "97", "其他",
                "98", "外籍人士", "56", "基诺", "57", "", "  ", "");
        // The code doubles as the assertion message, so a failure names the code.
        nations.forEach((code, name) -> assertEquals(code, name,
                resident(Cards.text(0, "王五", 15, "2", 16, code, 18, "20000101", 94, "2020010120300101")).getNation()));
    }

    @Test
    public void longTermValidity() {
        assertEquals("2019.01.01-长期", resident(Cards.text(18, "19500101", 94, "20190101长期")).getValidityTime());
    }

    @Test
    public void checkType() {
        byte[] resident = record(Cards.RESIDENT, 0);
        // Expects -1 for 3 bytes, which is shorter than the header, and -2 when the record is one
        // byte short of its declared lengths.
        assertEquals(-1, IDPRPCardInfo.CheckType(resident, 3));
        assertEquals(-2, IDPRPCardInfo.CheckType(resident, resident.length - 1));
        byte[] shortText = record(new byte[248], 0);
        // A 248-byte text yields -3 even though its lengths match.
        assertEquals(-3, IDPRPCardInfo.CheckType(shortText, shortText.length));
        assertEquals(1, IDPRPCardInfo.CheckType(resident, resident.length));
        byte[] i = record(Cards.FOREIGNER_I, 0);
        assertEquals(2, IDPRPCardInfo.CheckType(i, i.length));
        // No type letter and no nation: an id from 810000, 820000 or 830000 marks a residence permit.
        byte[] hmtWithoutLetter = record(Cards.text(0, "李四", 15, "2", 18, "19850505", 61, "820000198505050021"), 0);
        assertEquals(3, IDPRPCardInfo.CheckType(hmtWithoutLetter, hmtWithoutLetter.length));
    }

    @Test
    public void checkTypeEx() {
        byte[] y = new byte[6 + 256 + 4];
        // The six-byte header reads 01 00, 00 00, 00 04, declaring 256 text bytes, none, then 4,
        // so the record is 6 + 256 + 4 = 266 bytes.
        y[0] = 1;
        y[5] = 4;
        System.arraycopy(Cards.FOREIGNER_Y, 0, y, 6, 256);
        // 5 bytes is shorter than the header, hence -1.
        assertEquals(-1, IDPRPCardInfo.CheckTypeEx(y, 5));
        assertEquals(-2, IDPRPCardInfo.CheckTypeEx(y, y.length - 1));
        assertEquals(4, IDPRPCardInfo.CheckTypeEx(y, y.length));
        byte[] shortText = Arrays.copyOf(new byte[] { 0, (byte) 248 }, 6 + 248);
        assertEquals(-3, IDPRPCardInfo.CheckTypeEx(shortText, shortText.length));
        byte[] noLetterNoNation = Arrays.copyOf(new byte[] { 1, 0 }, 6 + 256);
        System.arraycopy(Cards.text(61, "820000198505050021"), 0, noLetterNoNation, 6, 256);
        // The same letterless 820000 id that CheckType reports as 3 gives 1 here.
        assertEquals(1, IDPRPCardInfo.CheckTypeEx(noLetterNoNation, noLetterNoNation.length));
    }

    @Test
    public void oldIdNeedsAFullRelateCode() {
        // The relate code at 125 has only two characters, and the old id stays empty.
        IDPRPCardInfo shortRelate = permit(Cards.text(18, "19800101", 61, "931240198001010011", 94, "2023120120331201",
                121, "CAN", 124, "Y", 125, "12"));
        assertEquals("12", shortRelate.getRelateCode());
        assertEquals("", shortRelate.getOldId());
        IDPRPCardInfo noRelate = permit(Cards.text(18, "19800101", 61, "931240198001010011", 94, "2023120120331201",
                121, "CAN", 124, "Y"));
        assertEquals("", noRelate.getRelateCode());
        assertEquals("", noRelate.getOldId());
        // With type letter X and no id field, getId is expected to be null.
        assertNull(permit(Cards.text(18, "19800101", 94, "2023120120331201", 124, "X")).getId());
    }
}
