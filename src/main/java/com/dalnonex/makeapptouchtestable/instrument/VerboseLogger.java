package com.dalnonex.makeapptouchtestable.instrument;

import java.io.PrintStream;

/**
 * Implements the methods from the base class.
 * Provides logging functionality for VERBOSE mode, 
 * i.e. log all the messages
 */
public class VerboseLogger extends MessageLogger {
	
	/**
	 * Every level prints the same way, one println per message with no level prefix.
	 */
	public VerboseLogger(PrintStream stream) {
		super(stream);		
	}

	@Override
	public void logVerbose(String message) {
		this.stream.println(message);		
	}

	@Override
	public void logDebug(String message) {
		this.stream.println(message);		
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
