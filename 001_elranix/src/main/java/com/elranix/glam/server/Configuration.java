/*
 * Reads server settings from a JavaScript configuration file executed with Rhino. load compiles
 * and runs the file in the given scope, and the public getters then look up the global objects
 * named service and general in that scope and convert one of their properties to a string, int,
 * boolean or enum. load must run first, because the private typed readers throw
 * NullPointerException while no instance exists. A missing section or property is logged as an
 * error and the getter's built-in default is returned. Most general settings are read once and
 * cached in static fields, while port, timeout, tracking, logFailure and the service values are
 * looked up again on every call.
 */
package com.elranix.glam.server;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {

	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
	/**
	 * Single shared instance, replaced by each load call; null means load has not run yet.
	 */
	private static Configuration m_Configuration = null;
	private Context m_Context;
	private Scriptable m_Scope;

	private Configuration(Context ctx, Scriptable scope)
	{
		m_Context = ctx;
		m_Scope   = scope;
	}
	
	/**
	 * The instance is assigned before the file is opened, so when the file is missing the
	 * FileNotFoundException still propagates, but later getters no longer throw: they find no
	 * sections and return defaults. Loading again does not clear values the getters have already
	 * cached.
	 */
	public static void load(String fileName, Context ctx, Scriptable scope) throws FileNotFoundException, IOException
	{
		if (ctx == null || scope == null)
			throw new NullPointerException();
		
		m_Configuration = new Configuration(ctx, scope);
		
		try (Reader file = new FileReader(fileName)) {
			Script script = ctx.compileReader(file, null, 0, null);
			// Top-level declarations in the file become properties of scope, which is where every
			// reader looks for its section object.
			script.exec(ctx, scope);
		}
	}

	/**
	 * All four readers follow the same pattern: fetch the global named section, turn it into an
	 * object, then fetch property from it. Either lookup returning NOT_FOUND logs an error and
	 * keeps the default. Numbers come back in their JavaScript string form, so 8080 becomes
	 * "8080".
	 */
	private static String getString(String section, String property, String defaultValue)
	{
		if (m_Configuration == null)
			throw new NullPointerException("Configuration not loaded.");

		String value = defaultValue;
		
		Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
		if (sectionObj == Scriptable.NOT_FOUND)
			logger.error("Configuration section '" + section + "' NOT found!");
		else
		{
			// Context.toObject lets get be called even when the section value is not already a
			// Scriptable.
			Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
			Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);

			if (objProperty == Scriptable.NOT_FOUND)
				logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
			else
				value = Context.toString(objProperty);
		}

		// Logs the final value, whether it came from the file or from the default.
		if (logger.isDebugEnabled())
			logger.debug(section + "." + property + ": '" + value + "'");

		return value;
	}

	/**
	 * Uses JavaScript number conversion followed by a cast that truncates toward zero: 12.9 gives
	 * 12 and "250" gives 250. A non-numeric string converts to NaN, which the int cast turns into
	 * 0 rather than into defaultValue.
	 */
	private static int getInteger(String section, String property, int defaultValue)
	{
		if (m_Configuration == null)
			throw new NullPointerException("Configuration not loaded.");

		int value = defaultValue;
		
		Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
		if (sectionObj == Scriptable.NOT_FOUND)
			logger.error("Configuration section '" + section + "' NOT found!");
		else
		{
			Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
			Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);

			if (objProperty == Scriptable.NOT_FOUND)
				logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
			else
				value = (int)Context.toNumber(objProperty);
		}

		if (logger.isDebugEnabled())
			logger.debug(section + "." + property + ": '" + value + "'");

		return value;
	}
	
	/**
	 * Uses JavaScript truthiness, so 0, "" and null give false, while any non-empty string,
	 * including "false", gives true.
	 */
	private static boolean getBoolean(String section, String property, boolean defaultValue)
	{
		if (m_Configuration == null)
			throw new NullPointerException("Configuration not loaded.");

		boolean value = defaultValue;
		
		Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
		if (sectionObj == Scriptable.NOT_FOUND)
			logger.error("Configuration section '" + section + "' NOT found!");
		else
		{
			Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
			Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);

			if (objProperty == Scriptable.NOT_FOUND)
				logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
			else
				value = Context.toBoolean(objProperty);
		}

		if (logger.isDebugEnabled())
			logger.debug(section + "." + property + ": '" + value + "'");

		return value;
	}

	/**
	 * The property text must match a constant name exactly, case included: "MOBILE" selects
	 * MOBILE, but "mobile" logs an error and keeps defaultValue. Because enumClass is a raw Class,
	 * callers cast the result.
	 */
	private static Enum getEnum(String section, String property, Enum defaultValue, Class enumClass)
	{
		if (m_Configuration == null)
			throw new NullPointerException("Configuration not loaded.");

		Enum value = defaultValue;
		
		Object sectionObj = m_Configuration.m_Scope.get(section, m_Configuration.m_Scope);
		if (sectionObj == Scriptable.NOT_FOUND)
			logger.error("Configuration section '" + section + "' NOT found!");
		else
		{
			Scriptable objPropScript = Context.toObject(sectionObj, m_Configuration.m_Scope);
			Object objProperty = objPropScript.get(property, m_Configuration.m_Scope);

			if (objProperty == Scriptable.NOT_FOUND)
				logger.error("Configuration section '" + section + "' has no property '" + property + "'!");
			else
			{
				String temp = Context.toString(objProperty);
				try
				{
					value = Enum.valueOf(enumClass, temp);
				}
				catch(IllegalArgumentException ex)
				{
					logger.error("Enum for the specified property name does not exist! [" + temp + "]");
				}
			}
		}

		if (logger.isDebugEnabled())
			logger.debug(section + "." + property + ": '" + value + "'");

		return value;
	}	

	private static final String SECTION_SERVICE  = "service";
	private static final String SERVICE_USERNAME = "username";
	private static final String SERVICE_PASSWORD = "password";
	private static final String SERVICE_URL      = "url";
	
	/**
	 * The service credentials and URL are looked up again on each call and are empty strings when
	 * the property is absent.
	 */
	public static String getUsername()
	{
		return getString(SECTION_SERVICE, SERVICE_USERNAME, "");
	}
	
	public static String getPassword()
	{
		return getString(SECTION_SERVICE, SERVICE_PASSWORD, "");
	}
	
	public static String getUrl()
	{
		return getString(SECTION_SERVICE, SERVICE_URL, "http://localhost:8080/glamservice");
	}
	
	/**
	 * Values accepted for general.mode; UNKNOWN also serves as the not-yet-read marker in
	 * operationMode.
	 */
	public enum eScheduleMode
	{
		UNKNOWN,
		STATIC,
		MOBILE,
		COORDINATE_BASED
	}

	/**
	 * Every name below is read from the general section, including the names without the GENERAL_
	 * prefix.
	 */
	private static final String SECTION_GENERAL            = "general";
	private static final String GENERAL_PORT               = "port";
	private static final String GENERAL_POOL_QUEUE_SIZE    = "poolQueueSize";
	private static final String GENERAL_CORE_POOL_SIZE     = "corePoolSize";
	private static final String GENERAL_MAX_POOL_SIZE      = "maxPoolSize";
	private static final String GENERAL_POOL_TIMEOUT       = "poolTimeout";
	private static final String GENERAL_TIMEOUT            = "timeout";
	private static final String GENERAL_TRACKING           = "tracking";
	private static final String GENERAL_LOG_FAILURE        = "logFailure";
	private static final String GENERAL_MODE               = "mode";
	private static final String GENERAL_ENABLE_JOB_CARD    = "useJobCard";
	private static final String GENERAL_EXTEND_EXIT_HOURS  = "extendExitHours";
	private static final String GENERAL_ALWAYS_EXIT        = "allowAlwaysExit";
	private static final String GENERAL_TOGGLE_NO_EVENTS   = "toggleOnNoEvents";
	private static final String GENERAL_ADD_FAKE_LOGIC     = "addFakeLogic";
	private static final String ALLOW_SYNC_SITES           = "allowSyncSites";
	private static final String IGNORE_GPS_COORDINATES     = "ignoreGPSCoordinates";
	private static final String SEND_TRANSACTION_EXCEPTIONS = "sendTransactionExceptions";
	private static final String VERIFICATION_TIMEOUT       = "verificationTimeout";
	private static final String FINGERPRINT_EXEMPT_VERSIONS = "fingerprintExemptions";
	private static final String NOTIFICATIONS              = "notifications";
	private static final String DYNAMIC_INCLUDE_FINGERPRINTS = "dynamicIncludeFingerprints";

	/**
	 * Public and mutable: assigning it bypasses the file, and setting it back to UNKNOWN makes the
	 * next operationMode call read the file again.
	 */
	public static eScheduleMode m_OperationMode = eScheduleMode.UNKNOWN;
	/**
	 * Public cache for useJobCard; null means not yet read, so assigning null forces the next call
	 * to read the file again.
	 */
	public static Boolean m_SendJobCardNo = null;
	/**
	 * Lazy caches for the getters below. Each is null until its first call and then keeps its
	 * value for the life of the process, because nothing in this class resets it.
	 */
	private static Boolean m_AlwaysAllowExit = null;
	private static Integer m_ExitHours = null;
	private static Boolean m_ToggleNoEvents = null;
	private static Boolean m_AddFakeLogic = null;
	private static Boolean m_AllowSyncSites = null;
	private static Integer m_PoolQueueSize = null;
	private static Integer m_CorePoolSize = null;
	private static Integer m_MaxPoolSize = null;
	private static Integer m_PoolTimeout = null;
	private static Boolean m_IgnoreGPSCoordinates = null;
	private static Boolean m_SendTransactionException = null;
	private static Integer verificationTimeout = null; 
	private static String fingerprintExemptions = null;
	private static Boolean m_NotificationEnabled = null;
	private static Boolean m_DynamicIncludeFingerprints = null;

	public static int getExitHours()
	{
		if (m_ExitHours == null)
			m_ExitHours = getInteger(SECTION_GENERAL, GENERAL_EXTEND_EXIT_HOURS, 4);
		return m_ExitHours;
	}

	public static boolean allowAlwaysExit()
	{
		if (m_AlwaysAllowExit == null)
			m_AlwaysAllowExit = getBoolean(SECTION_GENERAL, GENERAL_ALWAYS_EXIT, false);
		return m_AlwaysAllowExit;
	}

	public static boolean toggleNoEvents()
	{
		if (m_ToggleNoEvents == null)
			m_ToggleNoEvents = getBoolean(SECTION_GENERAL, GENERAL_TOGGLE_NO_EVENTS, false);
		return m_ToggleNoEvents;
	}

	public static boolean addFakeLogic()
	{
		if (m_AddFakeLogic == null)
			m_AddFakeLogic = getBoolean(SECTION_GENERAL, GENERAL_ADD_FAKE_LOGIC, false);
		return m_AddFakeLogic;
	}
	
	public static boolean allowSyncSites()
	{
		if (m_AllowSyncSites == null)
			m_AllowSyncSites = getBoolean(SECTION_GENERAL, ALLOW_SYNC_SITES, false);
		return m_AllowSyncSites;
	}
	
	public static boolean ignoreGPSCoordinates()
	{
		if (m_IgnoreGPSCoordinates == null)
			m_IgnoreGPSCoordinates = getBoolean(SECTION_GENERAL, IGNORE_GPS_COORDINATES, true);
		// Defaults to true, unlike most of the flags here.
		return m_IgnoreGPSCoordinates;
	}
	
	/**
	 * The default is a semicolon-separated list of type.major.minor patterns, the same shape
	 * KeyVersionCheck.init parses, with x as a wildcard.
	 */
	public static String getFingerprintExemptions()
	{
		if(fingerprintExemptions == null)
			fingerprintExemptions = getString(SECTION_GENERAL, FINGERPRINT_EXEMPT_VERSIONS, "13.x.x;16.x.x;47.x.x");
		return fingerprintExemptions; 
	}
	
	/**
	 * Not cached, so a later load changes the result; Glamd reads it once when it binds the
	 * endpoint.
	 */
	public static int getPort()
	{
		return getInteger(SECTION_GENERAL, GENERAL_PORT, 7777);
	}
	
	public static int getTimeout()
	{
		return getInteger(SECTION_GENERAL, GENERAL_TIMEOUT, 12000);
	}
	
	/**
	 * Tracking and logFailure are not cached and are looked up again on every call.
	 */
	public static boolean trackingEnabled()
	{
		return getBoolean(SECTION_GENERAL, GENERAL_TRACKING, false);
	}
	
	public static boolean logKeySessionFailure()
	{
		return getBoolean(SECTION_GENERAL, GENERAL_LOG_FAILURE, true);
	}
	
	/**
	 * If the file sets mode to "UNKNOWN", the cache stays at the marker value, so every call
	 * repeats the lookup and the debug log.
	 */
	public static eScheduleMode operationMode()
	{
		if (m_OperationMode == eScheduleMode.UNKNOWN)
			m_OperationMode = (eScheduleMode)getEnum(SECTION_GENERAL, GENERAL_MODE, eScheduleMode.STATIC, eScheduleMode.class);
		return m_OperationMode;
	}
	
	public static boolean sendJobCardNo()
	{
		if (m_SendJobCardNo == null)
			m_SendJobCardNo = getBoolean(SECTION_GENERAL, GENERAL_ENABLE_JOB_CARD, false);
		return m_SendJobCardNo;
	}
	
	/**
	 * The pool settings default to a queue of 64, a core size of 16, a maximum of 32 and a timeout
	 * of 2000, and each is cached after its first read.
	 */
	public static int getPoolQueueSize()
	{
		if (m_PoolQueueSize == null)
			m_PoolQueueSize = getInteger(SECTION_GENERAL, GENERAL_POOL_QUEUE_SIZE, 64);
		return m_PoolQueueSize;
	}
	
	public static int getCorePoolSize()
	{
		if (m_CorePoolSize == null)
			m_CorePoolSize = getInteger(SECTION_GENERAL, GENERAL_CORE_POOL_SIZE, 16);
		return m_CorePoolSize;
	}
	
	public static int getMaxPoolSize()
	{
		if (m_MaxPoolSize == null)
			m_MaxPoolSize = getInteger(SECTION_GENERAL, GENERAL_MAX_POOL_SIZE, 32);
		return m_MaxPoolSize;
	}
	
	public static int getPoolTimeout()
	{
		if (m_PoolTimeout == null)
			m_PoolTimeout = getInteger(SECTION_GENERAL, GENERAL_POOL_TIMEOUT, 2000);
		return m_PoolTimeout;
	}
	
	public static int getVerificationTimeout()
	{
		if(verificationTimeout == null)
			verificationTimeout = getInteger(SECTION_GENERAL, VERIFICATION_TIMEOUT, 60);
		
		return verificationTimeout;
	}
	
	/**
	 * This flag and the notifications flag default to true when the property is absent.
	 */
	public static boolean sendTransactionException()
	{
		if (m_SendTransactionException == null)
			m_SendTransactionException = getBoolean(SECTION_GENERAL, SEND_TRANSACTION_EXCEPTIONS, true);
		return m_SendTransactionException;
	}

	public static boolean getNotificationEnabled()
	{
		if (m_NotificationEnabled == null)
			m_NotificationEnabled = getBoolean(SECTION_GENERAL, NOTIFICATIONS, true);
		return m_NotificationEnabled;
	}

	public static boolean dynamicIncludeFingerprints()
	{
		if (m_DynamicIncludeFingerprints == null)
			m_DynamicIncludeFingerprints = getBoolean(SECTION_GENERAL, DYNAMIC_INCLUDE_FINGERPRINTS, false);
		return m_DynamicIncludeFingerprints;
	}
}
