/*
 * Declares read access to a sequence of bytes: single bytes, bulk copies into caller arrays, the
 * length, and conversions to arrays or strings from an offset.
 */
package com.norvabex.io;

import java.io.UnsupportedEncodingException;

/**
 * A readable sequence of bytes.
 */
public interface IByteSequence {

	public int get(byte[] result);

	public byte get(int index);

	public int get(int startIndex, int len, byte[] result, int resultOffset);

	public int length();

	public byte[] toByteArray(int offset);

	public String toString(int offset);

	public String toString(String charsetName, int offset) throws UnsupportedEncodingException;

}
