package com.quanetia.android.biometric.module.idcard.meta;

/**
 * SAM 命令帧：AA AA AA 96 69 | LEN(2, 大端) | CMD | PARA | DATA | CHK。
 * LEN 计 CMD 至 CHK，CHK 为 LEN 至 DATA 末尾各字节的异或。USBHID 下不带 5 字节帧头。
 */
public class IDCardReaderSendData {

	static final byte[] PREAMBLE = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };

	private byte cmd = 0;
	private byte para = 0;
	private byte[] data = new byte[0];

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setPara(byte para) {
		this.para = para;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void free() {
		cmd = 0;
		para = 0;
		data = new byte[0];
	}

	public int getHIDPacketLen() {
		return 2 + 3 + data.length;
	}

	public int getPacketLen() {
		return PREAMBLE.length + getHIDPacketLen();
	}

	// 从 offset 起写入 LEN 至 CHK
	private void fill(byte[] out, int offset) {
		int len = 3 + data.length;
		int pos = offset;
		out[pos++] = (byte) (len >> 8);
		out[pos++] = (byte) len;
		out[pos++] = cmd;
		out[pos++] = para;
		System.arraycopy(data, 0, out, pos, data.length);
		pos += data.length;
		byte chk = 0;
		for (int i = offset; i < pos; i++) {
			chk ^= out[i];
		}
		out[pos] = chk;
	}

	public boolean packetHID(byte[] out) {
		if (out.length < getHIDPacketLen()) {
			return false;
		}
		fill(out, 0);
		return true;
	}

	public boolean packet(byte[] out) {
		if (out.length < getPacketLen()) {
			return false;
		}
		System.arraycopy(PREAMBLE, 0, out, 0, PREAMBLE.length);
		fill(out, PREAMBLE.length);
		return true;
	}
}
