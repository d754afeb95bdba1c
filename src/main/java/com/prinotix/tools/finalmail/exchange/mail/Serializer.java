package com.prinotix.tools.finalmail.exchange.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a WBXML document for EAS. Tag ids are page << 6 | token. A start tag is held back until
 * its first content, so that a start followed directly by end() becomes an empty tag.
 */
public class Serializer {
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	private int mPage = 0;
	private int mPendingTag = -1;
	private int mDepth = 0;

	public Serializer() {
		// Version 1.3, public id unknown, UTF-8, empty string table
		mOut.write(0x03);
		mOut.write(0x01);
		mOut.write(0x6A);
		mOut.write(0x00);
	}

	public Serializer start(int tag) throws IOException {
		writePending(true);
		mPendingTag = tag;
		mDepth++;
		return this;
	}

	public Serializer end() throws IOException {
		if (mPendingTag >= 0) {
			writePending(false);
		} else {
			mOut.write(0x01);
		}
		mDepth--;
		return this;
	}

	public Serializer data(int tag, String value) throws IOException {
		start(tag);
		writePending(true);
		mOut.write(0x03);
		mOut.write(value.getBytes("UTF-8"));
		mOut.write(0x00);
		return end();
	}

	/**
	 * Checks that every start has its end.
	 */
	public void done() throws IOException {
		if (mDepth != 0) {
			throw new IOException("Unclosed tags: " + mDepth);
		}
	}

	public byte[] toByteArray() {
		return mOut.toByteArray();
	}

	private void writePending(boolean hasContent) {
		if (mPendingTag < 0) {
			return;
		}
		int page = mPendingTag >> 6;
		if (page != mPage) {
			mOut.write(0x00);
			mOut.write(page);
			mPage = page;
		}
		mOut.write((mPendingTag & 0x3F) | (hasContent ? 0x40 : 0));
		mPendingTag = -1;
	}
}
