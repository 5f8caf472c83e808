/*
 * Converts an int to the four bytes of a big-endian length field and back, so
 * byte2int(int2byte(v)) returns v for every int.
 */
package com.jalterel.weichen.des;

/**
 * The .tmp4 format's 4-byte length field, big-endian.
 */
public class IntByte {
	public static byte[] int2byte(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
				(byte) value };
	}

	/**
	 * Masking each byte with 0xff stops sign extension: the bytes 0, 0, 1, 0x80 give 384.
	 */
	public static int byte2int(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}
}
