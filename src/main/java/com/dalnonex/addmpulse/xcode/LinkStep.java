/*
 * Xcode project configurator for MPulse that names the driver folder mPulse. It hands target
 * configuration to a FrameworkLinker and leaves schemes untouched.
 */
package com.dalnonex.addmpulse.xcode;

import com.dalnonex.addmpulse.xcode.linker.FrameworkLinker;
import com.dalnonex.makeapptouchtestable.ios.IosProjectConfigurator;

public class LinkStep extends IosProjectConfigurator {
	public static String folderName = "mPulse";
    /**
     * FrameworkLinker joins this to folderName for the driver library path, e.g.
     * "mPulse/libMPulse.a" where the separator is a slash.
     */
    public static String libraryFileName = "libMPulse.a";

	@Override
	public boolean validate() throws Exception {
		// Parent validation
		if (!super.validate())
			return false;

		return true;

	}

	@Override
	public String getDriverDirName() {
		return folderName;
	}

	@Override
	protected void configureTarget(String urlScheme) throws Exception {
		// The linker instruments the project before it is stored as targetConfigurator.
		// driverProjectDir is its only driver directory.
		FrameworkLinker linker = new FrameworkLinker(reporter, targetId, appName, urlScheme, forceUrl, projectDir,
				new String[] { driverProjectDir }, pbxprojPath, this);
		linker.instrument();
		targetConfigurator = linker;
	}
	
	@Override
	protected void updateSchemes() throws Exception {
		// nothing to do here		
	}

}
