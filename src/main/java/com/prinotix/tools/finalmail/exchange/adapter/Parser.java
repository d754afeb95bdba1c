package com.prinotix.tools.finalmail.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Pull parser for EAS WBXML. nextTag returns the id (page << 6 | token) of the next start tag, or
 * END when the element it waits for is closed. An element without content (no 0x40 bit) yields
 * a synthesized end tag.
 */
public abstract class Parser {
	public static final int END = 3;

	private static final int TOKEN_EOF = 0;
	private static final int TOKEN_START = 1;
	private static final int TOKEN_END = 2;
	private static final int TOKEN_TEXT = 3;

	/** The id of the last start tag read. */
	public int tag;

	private final InputStream mIn;
	private final ArrayList<Integer> mOpenTags = new ArrayList<Integer>();
	private byte[] mStringTable;
	private int mPage = 0;
	private boolean mPendingEnd = false;
	private String mText;

	public Parser(InputStream in) throws IOException {
		mIn = in;
		readByte(); // version
		if (readInt() == 0) {
			readInt(); // public id given as a string table index
		}
		readInt(); // charset, always UTF-8 for EAS
		mStringTable = IOUtils.readFully(mIn, readInt());
	}

	public abstract boolean parse() throws IOException;

	/**
	 * Returns the next start tag, or END. With endingTag 0 END means the end of the document, and
	 * end tags are passed over. If endingTag is open, END comes at its end tag; otherwise at the
	 * end of the element that is innermost now.
	 */
	public int nextTag(int endingTag) throws IOException {
		int depth = 0;
		if (endingTag != 0) {
			depth = mOpenTags.lastIndexOf(endingTag) + 1;
			if (depth == 0) {
				depth = mOpenTags.size();
			}
		}
		while (true) {
			switch (readToken()) {
				case TOKEN_START:
					return tag;
				case TOKEN_END:
					if (mOpenTags.size() < depth) {
						return END;
					}
					break;
				case TOKEN_EOF:
					if (depth == 0) {
						return END;
					}
					throw new EOFException();
				default:
					// Text outside a value is ignored
					break;
			}
		}
	}

	/**
	 * Reads the text of the current element and consumes its end tag. An empty element gives "".
	 */
	public String getValue() throws IOException {
		int depth = mOpenTags.size();
		StringBuilder sb = new StringBuilder();
		while (true) {
			int token = readToken();
			if (token == TOKEN_TEXT) {
				sb.append(mText);
			} else if (token == TOKEN_END && mOpenTags.size() < depth) {
				return sb.toString();
			} else if (token == TOKEN_EOF) {
				throw new EOFException();
			}
		}
	}

	public int getValueInt() throws IOException {
		String value = getValue().trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new EasParserException();
		}
	}

	/**
	 * Skips the current element with all of its children.
	 */
	public void skipTag() throws IOException {
		int depth = mOpenTags.size();
		while (true) {
			int token = readToken();
			if (token == TOKEN_END && mOpenTags.size() < depth) {
				return;
			} else if (token == TOKEN_EOF) {
				throw new EOFException();
			}
		}
	}

	private int readToken() throws IOException {
		if (mPendingEnd) {
			mPendingEnd = false;
			mOpenTags.remove(mOpenTags.size() - 1);
			return TOKEN_END;
		}
		while (true) {
			int b = mIn.read();
			switch (b) {
				case -1:
					return TOKEN_EOF;
				case 0x00: // SWITCH_PAGE
					mPage = readByte();
					break;
				case 0x01: // END
					if (mOpenTags.isEmpty()) {
						throw new EasParserException();
					}
					mOpenTags.remove(mOpenTags.size() - 1);
					return TOKEN_END;
				case 0x03: // STR_I
					mText = readInlineString();
					return TOKEN_TEXT;
				case 0x83: // STR_T
					mText = tableString(readInt());
					return TOKEN_TEXT;
				case 0xC3: // OPAQUE
					mText = new String(IOUtils.readFully(mIn, readInt()), "UTF-8");
					return TOKEN_TEXT;
				default:
					if ((b & 0x3F) < 5 || (b & 0x80) != 0) {
						// Other global tokens and attributes are not used by EAS
						throw new EasParserException();
					}
					tag = (mPage << 6) | (b & 0x3F);
					mOpenTags.add(tag);
					mPendingEnd = (b & 0x40) == 0;
					return TOKEN_START;
			}
		}
	}

	private int readByte() throws IOException {
		int b = mIn.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}

	/** Reads a WBXML mb_u_int32. */
	private int readInt() throws IOException {
		int result = 0;
		int b;
		do {
			b = readByte();
			result = (result << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return result;
	}

	private String readInlineString() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = readByte()) != 0) {
			out.write(b);
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	private String tableString(int offset) throws IOException {
		int end = offset;
		while (end < mStringTable.length && mStringTable[end] != 0) {
			end++;
		}
		if (offset > end) {
			throw new EasParserException();
		}
		return new String(mStringTable, offset, end - offset, "UTF-8");
	}
}
