/*
 * Helpers for pausing the thread and for turning bytes into hex text.
 */
package com.quanetia.android.biometric.core.utils;

/**
 * 通用工具
 */
public class ToolUtils {

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // 每个字节两个大写十六进制字符
    public static String bytesToHexString(byte[] src, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // Reads length bytes of src starting at offset; for example, {0x0A, (byte) 0xFF} gives
        // "0AFF".
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }
}
