/*
 * Rejects Titanium projects in an edition without Titanium support. validate reports and logs the
 * refusal and returns false. Every other method either does nothing or returns null, so no project
 * file is read or changed.
 */
package com.dalnonex.makeapptouchtestable.f;

import com.dalnonex.android.manifest.PlatformTarget;

import java.io.File;

public class LiteTiProject extends PlatformTarget{
    @Override
    public boolean validate() throws Exception {
    	reporter.logInfo("Titanium projects are not supported with CloudTest Lite edition.");
	log.error("Titanium projects are not supported with CloudTest Lite edition.");
	return false;
    }

    @Override
    public void build() throws Exception {
    }

    @Override
    public void cleanup() {
    }
    
    @Override
    public String getAppId() {
	return null;
    }

    @Override
    public String getLaunchUrl() {
	return null;
    }

    @Override
    public File getIconFile() throws Exception {
	return null;
    }

    @Override
    public String getAppDescriptor() throws Exception {
	return null;
    }

    @Override
    public String getTargetName() {
	return null;
    }
    
    @Override
    public void shutdown() throws Exception {
    }
}
