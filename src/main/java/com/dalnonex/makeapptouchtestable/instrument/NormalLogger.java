package com.dalnonex.makeapptouchtestable.instrument;

import java.io.PrintStream;

/**
 * Implements the methods from the base class.
 * Provides logging functionality for NORMAL mode, 
 * i.e. log message only if the log level is INFO or higher.
 * The VERBOSE & DEBUG methods are empty,
 * so nothing is logged for them in this mode.
 */
public class NormalLogger extends MessageLogger {

	/**
	 * Info and warning print one line each. Verbose and debug calls are discarded without touching
	 * the stream.
	 */
	public NormalLogger(PrintStream stream) {
		super(stream);
	}

	@Override
	public void logVerbose(String message) {
		//There should be no logging for verbose message in normal mode.		
	}

	@Override
	public void logDebug(String message) {
		//There should be no logging for debug message in normal mode.		
	}

	@Override
	public void logInfo(String message) {
		this.stream.println(message);		
	}

	@Override
	public void logWarning(String message) {
		this.stream.println(message);
	}
}
