/*
 * App-bundle instrumenter that picks the standard or the touch-test-driver MPulse dylib from the
 * touchtestdrivermode option. It also marks outputs with an _MPulse suffix.
 */
package com.dalnonex.addmpulse.bundle;

import com.dalnonex.addmpulse.AddMPulseApp;
import com.dalnonex.makeapptouchtestable.appbundle.AppBundleInstrumenter;

public class DylibSelector extends AppBundleInstrumenter {

	private boolean touchDriverMode = false;
	private static String dylibName = "libMPulse.dylib";
	private static String ttdDylibName = "libMPulseTTD.dylib";
	
	@Override
	public boolean validate() throws Exception {
		
		// Read before super.validate, so the flag is set even when validation then fails.
		touchDriverMode = getOptionBoolean("touchtestdrivermode");

		if (!super.validate())
			return false;
		
		/* override default product output suffix */
		OUTPUT_SUFFIX = "_" + AddMPulseApp.mpulseName;
		
		return true;
	}

	@Override
	public String getDriverLibraryName() {
		// For example, with touchtestdrivermode true this gives "libMPulseTTD.dylib"; otherwise it
		// gives "libMPulse.dylib".
		return touchDriverMode ? ttdDylibName : dylibName;
	}

}
