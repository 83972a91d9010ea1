package com.quanetia.android.biometric;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a resident ID card through the Android USB host API, from a simulated reader on
 * Robolectric's USB bus. Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIDCardExample {

    private static final int VID = 0x0400;
    private static final int PID = 0xc35a;

    // The card text: 128 UTF-16LE characters, each field at its fixed place, padded with spaces.
    private static byte[] residentCardText() {
        char[] text = new char[128];
        Arrays.fill(text, ' ');
        String[] fields = { "张三", "1", "01", "19900101", "北京市东城区景山前街4号", "11010119900101123X",
                "北京市公安局东城分局", "2015010120250101" };
        int[] places = { 0, 15, 16, 18, 26, 61, 79, 94 };
        for (int i = 0; i < fields.length; i++) {
            fields[i].getChars(0, fields[i].length(), text, places[i]);
        }
        return new String(text).getBytes(StandardCharsets.UTF_16LE);
    }

    @Test
    public void readIDCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 1. A reader holding a resident ID card, plugged into the USB bus.
        SimulatedReader device = new SimulatedReader();
        device.samId = new byte[] { 5, 0, 12, 0, (byte) 0xCC, (byte) 0xB3, 0x34, 0x01, 0x40, (byte) 0xE2, 0x01, 0, 0x15, 0x03, 0, 0 };
        device.idText = residentCardText();
        device.photo = new byte[1024];
        ShadowReaderConnection.plugIn(context, device, VID, PID, false);

        // 2. Open it as an app does.
        Map<String, Object> params = new HashMap<>();
        params.put("VID", VID);
        params.put("PID", PID);
        IDCardReader reader = new IDCardReader(context, TransportType.USB, params);
        reader.open(0);

        // 3. Find, select and read the card.
        reader.findCard(0);
        reader.selectCard(0);
        int cardType = reader.readCardEx(0, 0);

        // 4. Print what was read.
        IDCardInfo info = reader.getLastIDCardInfo();
        System.out.println("card type: " + cardType);
        System.out.println("name:      " + info.getName());
        System.out.println("sex:       " + info.getSex());
        System.out.println("nation:    " + info.getNation());
        System.out.println("birth:     " + info.getBirth());
        System.out.println("address:   " + info.getAddress());
        System.out.println("id number: " + info.getId());
        System.out.println("issued by: " + info.getDepart());
        System.out.println("validity:  " + info.getValidityTime());
        System.out.println("SAM ID:    " + reader.getSAMID(0));

        reader.close(0);
        reader.destroy();
    }
}
