/*
 * APK instrumenter for MPulse that takes its driver jars from driverDir and marks outputs with an
 * _MPulse suffix.
 */
package com.dalnonex.addmpulse.apk;

import com.dalnonex.addmpulse.AddMPulseApp;
import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.makeapptouchtestable.instrumentation.ApkInstrumenter;

import java.io.File;

public class IpaBuilder extends ApkInstrumenter {

	@Override
	public boolean validate() throws Exception {

		if (!super.validate())
			return false;
		
		/* override default product output suffix */
		outputSuffix = "_" + AddMPulseApp.mpulseName;

		return true;
	}

	@Override
	protected String[] getDriverJars() {
		return new String[] {
			  
			driverDir + File.separator + AddMPulseApp.mpulseName + ".jar",
			driverDir + File.separator + "aspectjrt.jar"
			  
		};
	}

	@Override
	protected String getDriverJarPath() {
		
		return driverDir + File.separator + AddMPulseApp.mpulseName + ".jar";
		
	}

	@Override
	protected String[] extractResourceAssets() throws Exception {
		// jar xf extracts into its working directory. Running it in tempDir unpacks the copied
		// MPulse.jar there before the two asset paths are returned.
		FileOperations.copyFileToDirectory(new File(driverDir + File.separator + AddMPulseApp.mpulseName + ".jar"), tempDir);
		runCommand(new String[] { "jar", "xf", new File(tempDir, AddMPulseApp.mpulseName + ".jar").getAbsolutePath() }, tempDir);

        return new String[] {
            webkitListenerPackage + "/TTAUTResourceLoader.bin",
            touchLocatorPackage + "/addButton@2x.png"
        };
	}

}
