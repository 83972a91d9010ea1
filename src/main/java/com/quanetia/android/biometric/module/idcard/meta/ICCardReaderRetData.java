/*
 * Unpacks an IC module reply into the bytes from STATUS to BCC; PreGetLen gives the full frame
 * size from the first three bytes. Comparing the checksum is left to the caller.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.util.Arrays;

/**
 * IC 模块应答帧：02 | LEN(2, 大端) | STATUS | DATA | BCC | 03。
 * STATUS 为 0 表示成功；失败时 DATA 为一个字节的原因。
 */
public class ICCardReaderRetData {

	private byte[] body = null;	// STATUS 至 BCC

	public int PreGetLen(byte[] in) {
		if (in.length < 3 || in[0] != ICCardReaderSendData.STX) {
			return -1;
		}
		// For example, LEN 00 02 means 7 bytes: STX, two LEN bytes, STATUS, one DATA byte, BCC and
		// ETX.
		return 5 + (((in[1] & 0xFF) << 8) | (in[2] & 0xFF));
	}

	public boolean UnPacket(byte[] in) {
		body = null;
		int total = PreGetLen(in);
		// Extra bytes past the frame are allowed.
		if (total < 0 || total > in.length || in[total - 1] != ICCardReaderSendData.ETX) {
			return false;
		}
		body = Arrays.copyOfRange(in, 3, total - 1);
		return true;
	}

	public int getStatus() {
		return body[0] & 0xFF;
	}

	public int getDataLen() {
		return null == body ? 0 : body.length - 1;
	}

	public byte[] getData() {
		return Arrays.copyOfRange(body, 1, body.length - 1);
	}

	public byte calcCheckSum() {
		byte bcc = 0;
		for (int i = 0; i < body.length - 1; i++) {
			bcc ^= body[i];
		}
		return bcc;
	}

	public byte getChecksum() {
		return body[body.length - 1];
	}

	public void free() {
		body = null;
	}
}
