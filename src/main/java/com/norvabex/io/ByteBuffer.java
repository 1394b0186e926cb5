/*
 * Stores appended bytes in a growing set of fixed-size blocks, so growing the buffer adds new
 * blocks instead of copying the bytes already stored. append reserves blocks through
 * ensureCapacity, then copies the input across block boundaries while advancing length. The get
 * methods find a byte by dividing its index by the block size to pick the block and using the
 * remainder as the offset inside it. toByteArray and the toString variants copy from an offset to
 * the end. Methods that touch the blocks synchronize on the instance.
 */
package com.norvabex.io;

import java.io.UnsupportedEncodingException;

public class ByteBuffer implements IByteSequence {

	public static final int DEFAULT_BLOCK_CAPACITY = 1024;
	/**
	 * Starts empty; only ensureCapacity replaces it, and each block it adds holds blockCapacity
	 * bytes.
	 */
	private byte[][] blocks = new byte[0][];
	private final int blockCapacity;
	/**
	 * Count of bytes written so far; bytes after it in the last block are unused.
	 */
	private int length = 0;

	public ByteBuffer() {
		this(DEFAULT_BLOCK_CAPACITY);
	}

	public ByteBuffer(int blockCapacity) {
		if (blockCapacity <= 0)
			throw new IllegalArgumentException("blockCapacity");
		this.blockCapacity = blockCapacity;
	}

	public ByteBuffer(int blockCapacity, int initialCapacity) {
		this(blockCapacity);
		if (initialCapacity < 0)
			throw new IllegalArgumentException("initialCapacity");
		ensureCapacity(initialCapacity);
	}

	public synchronized void append(byte[] bytes, int offset, int len) {
		if (len == 0)
			return;
		if (offset < 0)
			throw new ArrayIndexOutOfBoundsException(offset);
		if (len < 0)
			throw new ArrayIndexOutOfBoundsException();
		final int endIndex = offset + len;
		if (endIndex > bytes.length)
			throw new ArrayIndexOutOfBoundsException(endIndex);

		ensureCapacity(length + len);

		// Finds the next free byte. With length 1000 and block size 1024 this is block 0, offset
		// 1000, so appending 100 bytes copies 24 there and 76 into block 1.
		int blockIndex = length / blockCapacity;
		int inBlockOffset = length % blockCapacity;

		// Copy bytes into blocks
		while (offset < endIndex) {
			int copyLen = Math.min(endIndex - offset, blockCapacity - inBlockOffset);
			System.arraycopy(bytes, offset, blocks[blockIndex], inBlockOffset, copyLen);
			offset += copyLen;
			length += copyLen;

			blockIndex++;
			inBlockOffset = 0;
		}
	}

	private void ensureCapacity(int capacity) {
		if (capacity <= length)
			return;

		// Index of the last block needed: a capacity of 2048 with block size 1024 gives 1, meaning
		// two blocks. Subtracting one keeps an exact multiple from asking for an extra block.
		final int requiredBlockCount = (capacity - 1) / blockCapacity;

		// Nothing to extend?
		if (requiredBlockCount < blocks.length)
			return;

		// Extend
		byte[][] newBlocks = new byte[requiredBlockCount + 1][];
		// Existing blocks are carried over by reference, so stored bytes are not copied.
		System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
		for (int i = blocks.length; i <= requiredBlockCount; i++)
			newBlocks[i] = new byte[blockCapacity];
		blocks = newBlocks;
	}

	@Override
	public synchronized int get(byte[] result) {
		return get(0, length, result, 0);
	}

	@Override
	public synchronized byte get(int index) {
		return blocks[index / blockCapacity][index % blockCapacity];
	}

	@Override
	public synchronized int get(int startIndex, int len, byte[] result, int resultOffset) {
		if (len == 0)
			return 0;
		if (startIndex < 0 || startIndex >= length)
			throw new ArrayIndexOutOfBoundsException(startIndex);
		if (len < 0)
			throw new ArrayIndexOutOfBoundsException();
		if (resultOffset < 0)
			throw new ArrayIndexOutOfBoundsException(resultOffset);

		// Clamps the request to the stored bytes: start 10, len 50 and length 30 copies 20 bytes
		// and returns 20.
		int remain = Math.min(len, length - startIndex);
		final int endIndex = startIndex + remain;

		int blockIndex = startIndex / blockCapacity;
		int inBlockOffset = startIndex % blockCapacity;
		// Copy bytes out of blocks
		while (startIndex < endIndex) {
			int copyLen = Math.min(endIndex - startIndex, blockCapacity - inBlockOffset);
			System.arraycopy(blocks[blockIndex], inBlockOffset, result, resultOffset, copyLen);
			startIndex += copyLen;
			resultOffset += copyLen;

			blockIndex++;
			inBlockOffset = 0;
		}

		return remain;
	}

	@Override
	public synchronized int length() {
		return length;
	}

	@Override
	public synchronized byte[] toByteArray(int offset) {
		if (offset < 0 || offset > length)
			throw new IllegalArgumentException("offset out of range.");
		final int len = length - offset;
		final byte[] result = new byte[len];
		get(offset, len, result, 0);
		return result;
	}

	@Override
	public String toString() {
		// Decodes with the platform default charset.
		return new String(toByteArray(0));
	}

	@Override
	public String toString(int offset) {
		return new String(toByteArray(offset));
	}

	@Override
	public String toString(String charsetName, int offset) throws UnsupportedEncodingException {
		return new String(toByteArray(offset), charsetName);
	}
}
