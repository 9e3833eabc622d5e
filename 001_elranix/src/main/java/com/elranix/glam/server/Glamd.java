/*
 * Starts the server process. main passes the arguments to startApp, which logs a banner, chooses
 * the configuration file and the terminal flag, and calls initConfiguration. That method enters a
 * Rhino context on the calling thread, loads the configuration, runs an optional onInitialized
 * script function, and then blocks until the remote service answers a ping. Only after that does
 * it build the session manager, bind the UDP endpoint to the configured port, optionally start the
 * console, and run the endpoint loop on the calling thread, ending the process if that loop
 * throws.
 */
package com.elranix.glam.server;

import com.elranix.glam.api.ServerStatus;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.SystemService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.endpoint.ServerEndpoint;
import com.elranix.sog.endpoint.UDPEndpoint;
import com.elranix.sog.session.GlamSessionManager;
import com.elranix.sog.utils.KeyUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Calendar;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Glamd {
	private static final Logger logger = LoggerFactory.getLogger(Glamd.class);
	private static final String APP_NAME = "glamd";
	private static final String DEFAULT_CFG_FILE = "glamd.js";
	private Context m_GlamContext;
	private Scriptable m_GlamScope;
	
	public Glamd()
	{
	}
	
	private static final String ON_INITIALIZED = "onInitialized";
	
	/**
	 * An IOException thrown here, such as one for a missing configuration file, reaches startApp,
	 * which logs it and returns, so nothing is served.
	 */
	public void initConfiguration(String configFile, boolean enableTerminal) throws IOException
	{
		m_GlamContext = Context.enter();
		m_GlamScope   = m_GlamContext.initStandardObjects();
		
		try {
			Configuration.load( configFile, m_GlamContext, m_GlamScope );
		} catch (EvaluatorException ex) {
			System.err.println( "Could not evaluate configuration file. " + ex );
			// A Rhino EvaluatorException while loading the file ends the process with status -1
			// before any later step runs.
			System.exit(-1);
		}
		
		Object obj = m_GlamScope.get(ON_INITIALIZED, m_GlamScope);
		if (obj == Scriptable.NOT_FOUND) {
			if (logger.isDebugEnabled())
				logger.debug("onInitialized not defined.");
		} else {
			// onInitialized must be a function. It is called with no arguments and with the global
			// scope as this, before this method reads any setting, so it can still change the
			// service and general objects.
			Function func = (Function)obj;

			func.call(m_GlamContext, m_GlamScope, m_GlamScope, Context.emptyArgs);
		}
		
		
		// Test connectivity.
		String serverUrl = Configuration.getUrl();
		GlamConfig cfg = new GlamConfig(serverUrl, Configuration.getUsername(), Configuration.getPassword(), false);
		GlamSession.GlamSessionFactory.initialize(cfg);
		GlamSession s = GlamSession.GlamSessionFactory.createSession();
		SystemService sysService = new SystemService(s);
		
		boolean connectivity = false;
		
		// Retries once a second with no limit. Connection errors, HTTP error responses, I/O errors
		// and a null status all lead to another attempt, and an interrupt is only logged before
		// the loop continues.
		while(!connectivity)
		{
			ServerStatus status = null;
			
			try {
				status = sysService.ping();

				if (status != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Server VM: " + status.getFreeMemory() + "/" + status.getTotalMemory());
					}
					connectivity = true;
				}
			} catch(ClientHandlerException ex) {
				logger.error("Could not connect to server URL: " + serverUrl + ".\n" + ex);
			} catch(UniformInterfaceException ex) {
				logger.error("{}", ex);
			} catch(IOException ex) {
				logger.error("{}", ex);
			}

			if (!connectivity) {
				try {
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException ex) {
					logger.error("We were interrupted.");
				}
			}
		}
		
		KeyUtils.initFingerprintExemptVersions(Configuration.getFingerprintExemptions());		
		
		System.out.println( "mode: " + Configuration.operationMode());
		
		// The timeout is read from the scope once here and passed on as a plain int.
		GlamSessionManager manager = new GlamSessionManager(Configuration.getTimeout());
		
		ServerEndpoint ep = new UDPEndpoint(manager);
		ep.initialize( Configuration.getPort() );
		
		if( enableTerminal )
		{
			Console console = new Console( manager, m_GlamContext, m_GlamScope );
			console.start();
		}
		
		try {
			// ep.run blocks this thread for the life of the server, and any exception from it ends
			// the process with status -99.
			ep.run();
		} catch (IOException ex) {
			logger.error("IOException on main run loop. {}", ex);
			ex.printStackTrace(System.err);
			System.exit(-99);
		} catch (Exception ex) {
			logger.error("Exception on main run loop. {}", ex);
			ex.printStackTrace(System.err);
			System.exit(-99);
		}
	}
	
	/**
	 * Prints glamd help.
	 */
	private void printHelp()
	{
		System.out.println( "Glamd Help" );
		System.out.println( "" );
		System.out.println( "-c, --config <filename>\t Specify configuration file." );
		System.out.println( "-t, --terminal [off|no|false]\t Disable terminal." );
		System.out.println( "-h, --help\t Print help message." );
	}
	
	public void startApp(String[] args)
	{
		// Display a highly greppable startup banner.
		logger.info( "\n\n" );
		logger.info( "===========================================================" );
		logger.info( " \t\t\t" + APP_NAME + " " ); 
		logger.info( " Version: " + BuildInfo.BUILD_VERSION + " " );
		logger.info( " Starting @: " + Calendar.getInstance().getTime() + " " );
		logger.info( "===========================================================\n\n" );
		
		// Order of precedence: a valid -c/--config argument, then the glamd.config system
		// property, then glamd.js resolved against the working directory.
		String configFile = DEFAULT_CFG_FILE;
		boolean checkPropForConfig = true;
		boolean terminal = true;
		
		// Unrecognised arguments are skipped without a message, and a repeated -c replaces the
		// file named earlier.
		for( int i = 0; i < args.length; i++ )
		{
			String arg = args[i];
			if( "-c".equals(arg) || "--config".equals(arg) )
			{
				// A trailing -c with no value logs an error and leaves both the default file and
				// the system-property check in place.
				if( i + 1 >= args.length )
					logger.error( "Config file argument not specified.");
				else
				{
					configFile = args[++i];
					checkPropForConfig = false;
				}
			}
			else if( "-t".equals(arg) || "--terminal".equals(arg) )
			{
				// The value after -t is always consumed, but only off, no or false disable the
				// terminal, so "-t yes" or "-t 0" leaves it on.
				if( i + 1 >= args.length )
					logger.error( "No valid argument found, terminal still enabled.");
				else
				{
					String termEnabled = args[++i];
					if( "off".equals(termEnabled) || "no".equals(termEnabled) || "false".equals(termEnabled) )
						terminal = false;
				}
			}
			else if( "-h".equals(arg) || "--help".equals(arg) )
			{
				// Exits at once with status 0, so no configuration is loaded.
				printHelp();
				System.exit(0);
			}
		}
		
		if( checkPropForConfig )
		{
			// Check system property for alternate config file.
			String propCfg = System.getProperty("glamd.config");
			if( propCfg != null )
				configFile = propCfg;
		}
		
		try {
			initConfiguration(configFile, terminal);
		} catch (IOException ex) {
			logger.error("{}", ex);
		}
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws IOException
	{
		Glamd glam = new Glamd();
		glam.startApp(args);
	}
}
