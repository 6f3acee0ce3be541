/*
 * ByteConverter: numbers to and from bytes, big-endian (Java's own order).
 */
package org.vallavik.util;

import java.nio.ByteBuffer;

/** Static conversions between primitives and big-endian bytes. */
public class ByteConverter {

	public static byte[] getBytes(short v) {
		return ByteBuffer.allocate(2).putShort(v).array();
	}

	public static byte[] getBytes(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	public static byte[] getBytes(float v) {
		return ByteBuffer.allocate(4).putFloat(v).array();
	}

	public static byte[] getBytes(double v) {
		return ByteBuffer.allocate(8).putDouble(v).array();
	}

	public static short getShort(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getShort(offset);
	}

	public static int getInt(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getInt(offset);
	}

	public static float getFloat(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getFloat(offset);
	}

	public static double getDouble(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getDouble(offset);
	}

	/** The value with its two bytes swapped. */
	public static short swapShort(short v) {
		return Short.reverseBytes(v);
	}
}
