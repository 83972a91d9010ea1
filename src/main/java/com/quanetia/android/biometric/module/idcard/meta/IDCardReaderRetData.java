/*
 * Parses a SAM reply, with or without the five-byte preamble, keeping LEN through CHK so the
 * getters can read fixed offsets: SW3 at 4, DATA from 5, CHK last. The preGet methods give the
 * whole frame size from its first bytes, so a caller can keep reading until the full frame has
 * arrived.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.util.Arrays;

/**
 * SAM 应答帧：AA AA AA 96 69 | LEN(2, 大端) | SW1 SW2 SW3 | DATA | CHK。
 * LEN 计 SW1 至 CHK。解包只检查帧结构，校验和由调用者比较。
 */
public class IDCardReaderRetData {

	private byte[] frame = null;	// LEN 至 CHK

	private static boolean hasPreamble(byte[] in) {
		if (in.length < IDCardReaderSendData.PREAMBLE.length) {
			return false;
		}
		for (int i = 0; i < IDCardReaderSendData.PREAMBLE.length; i++) {
			if (in[i] != IDCardReaderSendData.PREAMBLE[i]) {
				return false;
			}
		}
		return true;
	}

	private static int lenAt(byte[] in, int offset) {
		if (in.length < offset + 2) {
			return -1;
		}
		return ((in[offset] & 0xFF) << 8) | (in[offset + 1] & 0xFF);
	}

	private boolean unPacketAt(byte[] in, int offset) {
		frame = null;
		int len = lenAt(in, offset);
		// A LEN below 4 cannot hold the three status bytes and CHK; LEN 4 means the frame has no
		// data.
		if (len < 4 || offset + 2 + len > in.length) {
			return false;
		}
		frame = Arrays.copyOfRange(in, offset, offset + 2 + len);
		return true;
	}

	public boolean unPacket(byte[] in) {
		frame = null;
		return hasPreamble(in) && unPacketAt(in, IDCardReaderSendData.PREAMBLE.length);
	}

	public boolean unPacketHID(byte[] in) {
		return unPacketAt(in, 0);
	}

	public int preGetDataLen(byte[] in) {
		if (!hasPreamble(in)) {
			return -1;
		}
		int len = lenAt(in, IDCardReaderSendData.PREAMBLE.length);
		// For example, LEN 0x0104 (260) gives 5 + 2 + 260 = 267 bytes.
		return len < 0 ? -1 : IDCardReaderSendData.PREAMBLE.length + 2 + len;
	}

	public int preGetHIDDataLen(byte[] in) {
		int len = lenAt(in, 0);
		return len < 0 ? -1 : 2 + len;
	}

	public byte getSw3() {
		return null == frame ? 0 : frame[4];
	}

	public int getDataLen() {
		// Subtracts the two LEN bytes, the three status bytes and CHK.
		return null == frame ? 0 : frame.length - 6;
	}

	public void getData(byte[] out) {
		// Copies at most out.length bytes, so a short buffer truncates the data.
		System.arraycopy(frame, 5, out, 0, Math.min(out.length, getDataLen()));
	}

	public byte calcCheckSum() {
		byte chk = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			chk ^= frame[i];
		}
		return chk;
	}

	public byte getChecksum() {
		return frame[frame.length - 1];
	}

	public void free() {
		frame = null;
	}
}
