package com.dalnonex.common.diagnostics.machine;

/**
 * Demographics of a machine: its operating system, Java runtime, processors and memory.
 */
public class MachineDiagnostics
{
	private final String text;

	MachineDiagnostics(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
