/*
 * Reads a short report on the running JVM and its host behind a connected flag. getLocalMachine
 * returns a fresh, unconnected instance, connect must come before getDemographics or that call
 * throws IllegalStateException, and disconnect closes it again.
 */
package com.dalnonex.common.diagnostics.machine;

/**
 * A machine whose demographics can be read; only the local machine is supported.
 */
public class Machine
{
	private boolean connected;

	private Machine()
	{
	}

	public static Machine getLocalMachine()
	{
		return new Machine();
	}

	public void connect()
	{
		connected = true;
	}

	public void disconnect()
	{
		connected = false;
	}

	public MachineDiagnostics getDemographics()
	{
		if (!connected)
		{
			throw new IllegalStateException("Not connected to the machine.");
		}
		// Each line ends in CRLF, and the memory figures are this JVM's byte counts at the time of
		// the call, so two calls can differ.
		Runtime runtime = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		sb.append("Operating system: ").append(System.getProperty("os.name")).append(' ')
			.append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")\r\n");
		sb.append("Java: ").append(System.getProperty("java.version")).append(' ')
			.append(System.getProperty("java.vendor")).append("\r\n");
		sb.append("Processors: ").append(runtime.availableProcessors()).append("\r\n");
		sb.append("Memory: ").append(runtime.totalMemory()).append(" bytes total, ")
			.append(runtime.freeMemory()).append(" bytes free, ").append(runtime.maxMemory()).append(" bytes max\r\n");
		return new MachineDiagnostics(sb.toString());
	}
}
