/*
 * Builds 24-character hex ids from three longs set when the object is created: the current time in
 * seconds, the process id, and a number taken from the en0 ether line that ifconfig prints. Each
 * nextId call adds one to the seconds value before formatting it.
 */
package com.dalnonex.makeapptouchtestable.xcodeproj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;

public class IdGenerator
{
	private long[] idState = null;
	
    public IdGenerator() throws IOException
    {
    	this.initState();
    }

    private void initState() throws IOException
    {
    	long secs = System.currentTimeMillis() / 1000;
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		long pid = Long.parseLong(runtimeName.substring(0, runtimeName.indexOf('@')));  		
		long mac = 0;

		String etherLine = "";
		String line = "";
		String macAddr = "";

		String[] command = { "ifconfig", "en0", "ether" };
		Process run = Runtime.getRuntime().exec(command);
		BufferedReader lnRdr = new BufferedReader(new InputStreamReader(run.getInputStream()));
		while ((line = lnRdr.readLine()) != null)
		{
			if (line.contains("ether"))
			{
				etherLine = line.trim();
			}
		}

		lnRdr.close();
		if (!etherLine.isEmpty())
		{
			String[] tmpAddr = etherLine.split(" ");
			// Only a trimmed line that splits into exactly two space-separated parts is used;
			// otherwise mac stays 0.
			if (tmpAddr.length == 2)
			{
				macAddr = tmpAddr[1];
				macAddr = macAddr.replaceAll(":", "");
				mac = new BigInteger(macAddr.getBytes("UTF-8")).longValue();
			}
		}
		
		idState = new long[] { secs, pid, mac };
    }
    
    public String nextId() throws IOException
    {
	if ( idState == null ){
		initState();
	}

	++idState[0];
	
    	String idStr =  String.format("%08X%04X%012X", idState[0], idState[1], idState[2]);

        // The widths 8+4+12 give at least 24 digits, and %.24s cuts any longer result down to its
        // first 24 characters.
        return String.format("%.24s", idStr);
    }
}
