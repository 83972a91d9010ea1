/*
 * Holds a decoded check reply; before decode runs, result is 0 and chkCode is null.
 */
package com.quanetia.android.biometric.module.idcard.checkResult;

import java.util.Arrays;

/**
 * 属性核验结果：首字节为结果（1 与卡内一致，0 不一致），其余为校验码
 */
public class CheckAttribResult {

    private int result = 0;
    private byte[] chkCode = null;

    public void decode(byte[] data) {
        // data needs at least one byte; a one-byte reply leaves an empty check code.
        result = data[0] & 0xFF;
        chkCode = Arrays.copyOfRange(data, 1, data.length);
    }

    public int getResult() {
        return result;
    }

    public byte[] getChkCode() {
        return chkCode;
    }
}
