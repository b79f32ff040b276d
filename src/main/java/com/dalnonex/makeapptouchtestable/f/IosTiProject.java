/*
 * Prepares the iOS side of a Titanium project through the same TiAppManifest, but edits the ios
 * plist section instead of an Android manifest. validate reads the project and resource
 * directories and the launch URL. It then takes a fresh manifest from createManifest and loads
 * tiapp.xml. build adds the CFBundleURLSchemes entry, installs the iphone module zip unless
 * donotcopyjars is set, adds the module node and version property, and saves with a backup.
 * configure later records the server app id, and cleanup restores tiapp.xml.
 */
package com.dalnonex.makeapptouchtestable.f;

import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.common.localization.Branding;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import java.io.File;

public class IosTiProject extends PlatformTarget {

    protected File projectDir;
    protected File resourceDir;
    
    private String appName;
    protected  TiAppManifest manifest;
    protected String moduleVersion = "1.0";
    protected File pluginDir;
    /**
     * Returned by getModuleId; it is the same id TiAppManifest.getModuleId gives.
     */
    private static final String MODULE_ID = "com.dalnonex.touchtest";
    
    /**
     * The manifest exists from construction but is unloaded until validate, which replaces it with
     * another from createManifest.
     */
    public IosTiProject() {
        manifest = createManifest();
    }
    
    /**
     * Overridable factory for the manifest; both the constructor and validate call it.
     */
    protected TiAppManifest createManifest() {
        return new TiAppManifest();
    }
    
    @Override
    public String getAppId() {
	return "iOS_Ti";
    }

    @Override
    public boolean validate() throws Exception {
	
	projectDir = new File(getOption("project"));

	String jarPath = InstrumentationUtils.getJarDirectory();

	String resourceDirString = getOption("resourcedir");
	if (resourceDirString == null) resourceDirString = jarPath;
	resourceDir = new File(resourceDirString + File.separator + "titanium");

	launchUrl = getOption("launchurl");
	if (launchUrl != null) super.setLowercaseUrl(true);
	
	// The iOS side needs no manifest editor, but load still builds one and adds the launch
	// activity when tiapp.xml enables Android.
	manifest = createManifest();
	manifest.load(projectDir, true);
	appName = manifest.getAppName();

	doNotCopyJars = getOptionBoolean("donotcopyjars");
	
	return true;
    }

    @Override
    public void build() throws Exception {
	
	// addUrlScheme returns the scheme left in the plist; without forceUrl an existing touchtest-
	// scheme is kept, so launchUrl can differ from the resolved scheme.
	if (! InstrumentationUtils.dryRun) {
	    String urlScheme = super.resolveLaunchUrl();
	    String actualUrlScheme = manifest.addUrlScheme(urlScheme, forceUrl);
	    launchUrl = actualUrlScheme + "://";
	}
	
	if (! doNotCopyJars) {
	    // Only the module zip is installed on iOS; no plugin files, blacklist or driver jars are
	    // copied.
	    manifest.installModule(manifest.iphonePlatform, resourceDir);
	}
	manifest.addModuleNode(TiAppManifest.iphonePlatform, moduleVersion);
	manifest.setProperty("com-dalnonex-touchtest-version", Branding.getVersionNumber());
	// save backs up tiapp.xml before writing, except in a dry run.
	manifest.save();
    }

    @Override
    public void configure(com.dalnonex.common.repository.webservice.Object app) throws Exception {
        // Reloads from disk and writes without a new backup.
        manifest.load(projectDir, true);
	manifest.setProperty("com-dalnonex-touchtest-ios-appId", Long.toString(app.getId()));
	manifest.saveTiapp(false);	
    }

    @Override
    public String getTargetName() {
	return appName;
    }

    @Override
    public String getLaunchUrl() {
	return launchUrl;
    }

    @Override
    public File getIconFile() throws Exception {
	String iconName = manifest.getIconName();
	if (iconName != null && iconName.trim().length() > 0) {
	    log.info("Found icone name: \"" + iconName + "\".");
	    // For icon appicon.png the path is <project>/Resources/iphone/appicon.png.
	    String iconPath =
		projectDir + File.separator + "Resources" + File.separator
			+ manifest.iphonePlatform + File.separator + iconName;
	    log.debug("Checking for file " + iconPath);
	    File iconFile = new File(iconPath);
	    if (iconFile.exists()) {
		return iconFile;
	    } else {
		log.warn("The icon value \"" + iconName + "\" could not be found.");
		return null;
	    }
	} else {
	    log.info("tiapp.xml does not contain an \"icon\" element.");
	    return null;
	}
    }

    @Override
    public String getAppDescriptor() throws Exception {
	
	String deviceFamily = "";
	// Both flags give Universal and iPhone alone gives iPhone; any other case, including neither
	// flag set, gives iPad.
	if (manifest.isIphoneEnabled() && manifest.isIpadEnabled()) deviceFamily = "Universal";
	else if (manifest.isIphoneEnabled()) deviceFamily = "iPhone";
	else deviceFamily = "iPad";

	// multiPlatform is inherited; when set, both platforms are listed.
	String supportedPlatform = multiPlatform ? "iOS,Android" : "iOS";
	return com.dalnonex.common.app.descriptor.AppDescriptor.create("", supportedPlatform, "", deviceFamily, "", launchUrl, null);
    }

    @Override
    public void cleanup() {

	// Always attempt to remove any backup files created for manifest
	// modifications.
	try {
	    // A failed restore skips the plugin restore and deleteBackupDir, since all share one try;
	    // the exception is only logged.
	    manifest.restoreTiapp();
	    // The iOS side installs no plugin, so pluginDir may be unset.
	    if (pluginDir != null) InstrumentationUtils.restore(pluginDir.getAbsolutePath());
	    InstrumentationUtils.deleteBackupDir();
	} catch (Exception e) {

	    log.error("Received Exception while trying to revert all changes: ", e);
	}
    }

    public String getModuleId() {
    	return MODULE_ID;
    }

    @Override
    public void shutdown() throws Exception {
	// Titanium iOS projects hold nothing to release.
    }
    
    /**
     * The system line separator, read once when the class loads.
     */
    public static final String lineSeparator = System.getProperty("line.separator");
}
