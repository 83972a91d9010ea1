/*
 * Uses the same length-prefixed layout as IDChkCodeData with a fingerprint block added; when
 * decode returns false, the previous blocks stay.
 */
package com.quanetia.android.biometric.module.idcard.checkResult;

/**
 * 带校验码的身份证信息和指纹：文字、照片、指纹、校验码四个 16 位大端长度，其后依次为各数据块
 */
public class IDChkCodeFPData {

    private byte[] content = null;
    private byte[] photo = null;
    private byte[] fpdata = null;
    private byte[] chkCode = null;

    public boolean decode(byte[] data) {
        // Four lengths take 8 bytes, so the first block starts at byte 8, and data shorter than 8
        // bytes returns false.
        byte[][] blocks = IDChkCodeData.splitBlocks(data, 4);
        if (null == blocks) {
            return false;
        }
        content = blocks[0];
        photo = blocks[1];
        fpdata = blocks[2];
        chkCode = blocks[3];
        return true;
    }

    public byte[] getContent() {
        return content;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getFpdata() {
        return fpdata;
    }

    public byte[] getChkCode() {
        return chkCode;
    }
}
