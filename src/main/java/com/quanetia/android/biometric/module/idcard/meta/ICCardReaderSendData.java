/*
 * Builds an IC module command frame into a caller buffer sized by getPacketLen.
 */
package com.quanetia.android.biometric.module.idcard.meta;

/**
 * IC 模块命令帧：02 | LEN(2, 大端) | CMD | DATA | BCC | 03。
 * LEN 计 CMD 与 DATA，BCC 为 CMD 与 DATA 的异或。
 */
public class ICCardReaderSendData {

	static final byte STX = 0x02;
	static final byte ETX = 0x03;

	private byte cmd = 0;
	private byte[] data = new byte[0];

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void free() {
		cmd = 0;
		data = new byte[0];
	}

	public int getPacketLen() {
		// Five framing bytes plus CMD and DATA; for example, two data bytes need 8 bytes in total.
		return 5 + 1 + data.length;
	}

	public boolean Packet(byte[] out) {
		if (out.length < getPacketLen()) {
			return false;
		}
		int len = 1 + data.length;
		int pos = 0;
		out[pos++] = STX;
		// Only the low 16 bits of LEN are written.
		out[pos++] = (byte) (len >> 8);
		out[pos++] = (byte) len;
		out[pos++] = cmd;
		System.arraycopy(data, 0, out, pos, data.length);
		pos += data.length;
		byte bcc = 0;
		// Starting at index 3 skips STX and LEN.
		for (int i = 3; i < pos; i++) {
			bcc ^= out[i];
		}
		out[pos++] = bcc;
		out[pos] = ETX;
		return true;
	}
}
