package com.elranix.sog.utils;

import com.elranix.glam.server.KeyVersionCheck;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyUtils {

	private static final int MAX_TEXT_LENGTH = 24;

	private static final Logger logger = LoggerFactory
			.getLogger(KeyUtils.class);

	//
	// Key versions whose GPS data needs the rollover offset applied at the server.
	//
	private final static List<KeyVersionCheck>	offsetRequired = new ArrayList<KeyVersionCheck>();
	
	private final static List<KeyVersionCheck> fingerprintExemptVersions = new ArrayList<KeyVersionCheck>();
	
	/**
	 * values must not be null, since split throws on it. Earlier entries are cleared, so each call
	 * replaces the whole list.
	 */
	private static void populate(String values, List<KeyVersionCheck> list, String message)
	{
		list.clear();
		
		//
		// A semicolon or comma separated list of versions or key versions
		//
		String [] versionList = values.split(";");
		if(versionList.length == 1)
		{
			versionList = values.split(",");
		}

		// Every entry, empty ones included, is parsed and kept in its given order.
		for(String versionListItem: versionList)
		{
		    if(logger.isDebugEnabled())
		    {
		        logger.debug("{} for version {}", message, versionListItem);
		    }
			KeyVersionCheck keyVersionCheck = new KeyVersionCheck();
			keyVersionCheck.init(versionListItem);
			list.add(keyVersionCheck);
		}
	}

	/**
	 * Sets the key versions for which the GPS rollover offset is applied.
	 * Entries are separated by semicolons or commas.
	 */
	public static void init(String offsetRequiredVersions)
	{
		populate(offsetRequiredVersions, offsetRequired, "Apply GPS rollover");
	}
	
	/**
	 * Sets the key versions that may exist with no fingerprint.
	 */
	public static void initFingerprintExemptVersions(String versionList) {
		populate(versionList, fingerprintExemptVersions, "Allow no fingerprint");
	}
	
	private static KeyVersionCheck findForKey(KeyVersionCheck check, List<KeyVersionCheck> list)
	{
		for(KeyVersionCheck keyVersionCheck: list)
		{
			// The first matching entry wins, so the order of the configured list matters.
			if(check.appliesTo(keyVersionCheck))
			{
				return keyVersionCheck;
			}
		}
		return null;
	}
	
	/**
	 * Need GPS rollovers by default
	 * @param version key version string
	 * @return true if the GPS rollover offset must be applied for this version
	 */
	public static boolean needsGPSOffset(String version)
	{
		// A version that is not given gets the offset by default.
		if(version == null)
		{
			return true;
		}
		
		KeyVersionCheck keyVersionCheck = new KeyVersionCheck();
		keyVersionCheck.init(version);

		KeyVersionCheck offsetVersion = findForKey(keyVersionCheck, offsetRequired);
		// A match alone is not enough: the key's version must be at or below the listed one. With
		// 5 listed, key 3 gives true and key 6 gives false.
		if((offsetVersion != null) &&
				(keyVersionCheck.getVersion() <= offsetVersion.getVersion()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * @param version key version string
	 * @return true to allow this version to exist with no fingerprint
	 */
	public static boolean allowNoFingerprint(String version) {
		// Without a version there is no exemption, so a fingerprint is required.
		if(version == null)
		{
			return false;
		}
		
		KeyVersionCheck keyVersionCheck = new KeyVersionCheck();
		keyVersionCheck.init(version);
		KeyVersionCheck exemptVersion = findForKey(keyVersionCheck, fingerprintExemptVersions);
		// Same rule as needsGPSOffset, applied to the exemption list.
		if((exemptVersion != null) &&
				(keyVersionCheck.getVersion() <= exemptVersion.getVersion())) {
			return true;
		}
		
		return false;
	}

	public static String clip(String text, int maxLength)
	{
	    if(text == null)
	    {
	        return "";
	    }
	    
	    // null gives an empty string. clipDefault caps at 24, so a 30-character text keeps its
	    // first 24.
	    return text.length()>maxLength?text.substring(0, maxLength):text;
	}

	public static String clipDefault(String text)
	{
	    return clip(text, MAX_TEXT_LENGTH);
	}

}
