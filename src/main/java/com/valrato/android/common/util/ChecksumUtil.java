/*
 * Reads only the two leading and two trailing bytes of the first length bytes of data; nothing in
 * between is checked.
 */
package com.valrato.android.common.util;

/**
 * Integrity check for downloaded and cached photos. The photos are JPEG files, so a complete one
 * starts with the SOI marker FF D8 and ends with the EOI marker FF D9; a cut-off download or a
 * damaged cache file fails.
 */
public class ChecksumUtil {

	/**
	 * Checks the first length bytes of data, e.g. FF D8 ... FF D9 passes and FF D8 ... 00 00 does
	 * not.
	 */
	public static boolean verify(byte[] data, int length) {
		// Fewer than four bytes always fails, before any index is read.
		return length >= 4
				&& data[0] == (byte) 0xFF && data[1] == (byte) 0xD8
				&& data[length - 2] == (byte) 0xFF && data[length - 1] == (byte) 0xD9;
	}
}
