/*
 * Thin wrapper over java.util.Base64 with the standard alphabet and padding. decode reports
 * malformed input as an IOException wrapping the IllegalArgumentException, so callers handle one
 * checked exception.
 */
package com.talbenor.utils;

import java.io.IOException;

public final class Base64
{
	public static String encodeBytes(final byte[] source){
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] encodeBytesToBytes(final byte[] source){
		return java.util.Base64.getEncoder().encode(source);
	}

	public static byte[] decode(final byte[] source) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(source);
		} catch (final IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
