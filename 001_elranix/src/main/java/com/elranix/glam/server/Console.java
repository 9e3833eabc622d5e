/*
 * Runs an interactive jline prompt on its own thread for operator commands against the session
 * manager. The constructor only creates the thread, and start launches run, which reads lines
 * until input ends. "reset" clears all sessions, "vm" prints JVM memory figures, and any other
 * line is ignored before the prompt is shown again.
 */
package com.elranix.glam.server;

import com.elranix.sog.session.GlamSessionManager;

import java.io.IOException;

import jline.ConsoleReader;
import jline.Terminal;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class Console implements Runnable {
	private GlamSessionManager m_SessionManager = null;
	private Thread m_ConsoleThread = null;
	private boolean m_Running = true;
	private static String CMD = "$ ";
	private Context m_Context;
	private Scriptable m_Scope;
	
	public Console( GlamSessionManager manager, Context ctx, Scriptable scope )
	{
		m_SessionManager = manager;
		m_Context = ctx;
		m_Scope = scope;

		// Created here; nothing reads input until start() is called.
		m_ConsoleThread = new Thread(this, "ConsoleThread");
	}
	
	public void start()
	{
		m_ConsoleThread.start();
	}
	
	/**
	 * Whole megabytes by integer division: 1610612736 bytes gives "1536 MB", and anything under 1
	 * MB gives "0 MB".
	 */
	private static String toMegabytes(long value)
	{
		return Long.toString(value / 1024 / 1024) + " MB";
	}
	
	public void run()
	{
		// After an IOException the terminal is set up again and reading starts over. End of input
		// ends the console.
		while(m_Running)
		{
				try {
					Terminal.setupTerminal();
					
					ConsoleReader reader = new ConsoleReader();

					String cmdLine = null;
					System.out.print(CMD);
					while( ( cmdLine = reader.readLine() ) != null )
					{
						// Commands are matched exactly, so a line with extra spaces or capitals is
						// treated as unknown.
						if( cmdLine.equals( "reset" ) )
							m_SessionManager.clearSessions();
						else if ( "vm".equals(cmdLine) )
						{
							Runtime rt = Runtime.getRuntime();
							System.out.println( "Max memory: " + toMegabytes( rt.maxMemory() ) );
							System.out.println( "Total memory: " + toMegabytes(rt.totalMemory()) );
							System.out.println( "Free memory: " + toMegabytes(rt.freeMemory()) );
						}
						
						System.out.print(CMD);
					}
					m_Running = false;
					
				} catch (IOException ex) {
					System.out.println(ex);
				}
			
		}
	}	
}
