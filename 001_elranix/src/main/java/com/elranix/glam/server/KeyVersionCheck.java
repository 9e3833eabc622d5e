/*
 * Parses a version string such as "13.x.x" into a key type and a packed number. The type goes into
 * bits 16 and up, major into bits 8–15 and minor into bits 0–7, and an x fills its field with
 * 0xFF.
 */
package com.elranix.glam.server;

public class KeyVersionCheck {
	private static final int IDX_KEY_TYPE = 0;
	private static final int IDX_MAJOR    = 1;
	private static final int IDX_MINOR    = 2;
	
	private int keyType = 0;
	private int keyVersion = 0;
	
	public KeyVersionCheck() {}

	/**
	 * "13.x.x" gives keyType 13 and version 0xDFFFF. Parts that fail to parse are skipped, parts
	 * after the third are ignored, and bits are ORed into the current value.
	 */
	public void init(String version) {
		if (version != null) {
			String[] details = version.split("\\.");

			for (int i = 0; i < details.length; i++) {
				switch (i) {
					case IDX_KEY_TYPE:
						try {
							int value = Integer.parseInt(details[i]);
							keyType = value;
							keyVersion |= (value << 16);
						} catch (NumberFormatException e) {
						}
						break;

					case IDX_MAJOR:
						try {
							if (details[i].equals("x"))
								keyVersion |= 0xFF00;
							else {
								int value = Integer.parseInt(details[i]);
								keyVersion |= (value << 8);
							}
						} catch (NumberFormatException e) {
						}
						break;

					case IDX_MINOR:
						try {
							if (details[i].equals("x"))
								keyVersion |= 0xFF;
							else {
								int value = Integer.parseInt(details[i]);
								keyVersion |= value;
							}
						} catch (NumberFormatException e) {
						}
						break;
				}
			}
		}
	}
	
	public boolean appliesTo(KeyVersionCheck other) {
		return keyType == other.keyType;
	}
	
	public int getVersion() {
		return keyVersion;
	}
	
	public int getKeyType() {
		return keyType;
	}
}
