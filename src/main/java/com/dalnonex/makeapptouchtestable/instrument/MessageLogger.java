package com.dalnonex.makeapptouchtestable.instrument;

import java.io.PrintStream;

/**
 * Abstract class responsible for logging messages corresponding to the
 * four levels - Verbose, Debug, Info, Warning.
 */
public abstract class MessageLogger {
	
	/**
	 * Subclasses print directly to this stream, so setStream redirects every message logged after
	 * the call.
	 */
	protected PrintStream stream;
	
	public MessageLogger(PrintStream stream)
	{
		this.stream = stream;
	}

	public PrintStream getStream() {
		return stream;
	}

	public void setStream(PrintStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Log a message at the VERBOSE "level"/priority.
	 */
	public abstract void logVerbose(String message);

	/**
	 * Log a message at the DEBUG "level"/priority.
	 */
	public abstract void logDebug(String message);

	/**
	 * Log a message at the INFO "level"/priority.
	 */
	public abstract void logInfo(String message);

	/**
	 * Log a message at the WARNING "level"/priority.
	 */
	public abstract void logWarning(String message);

}
