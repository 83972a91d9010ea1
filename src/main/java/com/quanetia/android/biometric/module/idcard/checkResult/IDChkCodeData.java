/*
 * Decodes a length-prefixed reply into text, photo and check-code blocks, using splitBlocks, which
 * IDChkCodeFPData shares. A failed decode returns false and leaves the earlier fields as they
 * were.
 */
package com.quanetia.android.biometric.module.idcard.checkResult;

/**
 * 带校验码的身份证信息：文字、照片、校验码三个 16 位大端长度，其后依次为各数据块
 */
public class IDChkCodeData {

    private byte[] content = null;
    private byte[] photo = null;
    private byte[] chkCode = null;

    /**
     * 读出 count 个大端长度及其后的数据块；长度或数据块超出 data 时返回 null
     */
    static byte[][] splitBlocks(byte[] data, int count) {
        if (data.length < count * 2) {
            return null;
        }
        byte[][] blocks = new byte[count][];
        int pos = count * 2;
        for (int i = 0; i < count; i++) {
            // For example, count 3 with the header 00 04 00 00 00 02 gives blocks of 4, 0 and 2
            // bytes, read from byte 6 onward.
            int len = ((data[i * 2] & 0xFF) << 8) | (data[i * 2 + 1] & 0xFF);
            // Any bytes after the last block are ignored.
            if (pos + len > data.length) {
                return null;
            }
            blocks[i] = new byte[len];
            System.arraycopy(data, pos, blocks[i], 0, len);
            pos += len;
        }
        return blocks;
    }

    public boolean decode(byte[] data) {
        byte[][] blocks = splitBlocks(data, 3);
        if (null == blocks) {
            return false;
        }
        content = blocks[0];
        photo = blocks[1];
        chkCode = blocks[2];
        return true;
    }

    public byte[] getContent() {
        return content;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getChkCode() {
        return chkCode;
    }
}
