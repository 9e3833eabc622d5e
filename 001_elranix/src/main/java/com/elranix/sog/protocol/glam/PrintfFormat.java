package com.elranix.sog.protocol.glam;

/**
 * A printf style format kept for reuse, e.g. new PrintfFormat("%08X").sprintf(serial).
 */
public class PrintfFormat {
	private final String m_Format;

	public PrintfFormat(String format) {
		m_Format = format;
	}

	public String sprintf(int value) {
		return String.format(m_Format, value);
	}
}
