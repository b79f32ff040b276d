/*
 * Prepares the Android side of a Titanium project for instrumentation. validate fills the project,
 * library and resource directories, reads the launch URL, and loads tiapp.xml into the shared
 * TiAppManifest. build then registers the URL scheme and copies the plugin, blacklist, module and
 * driver jars. It also adds the module, plugin, permission, service and version entries, and saves
 * with a backup. configure later reloads tiapp.xml to record the server app id, and cleanup puts
 * back the backed-up tiapp.xml.
 */
package com.dalnonex.makeapptouchtestable.f;

import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.common.localization.Branding;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import java.io.File;
import java.io.IOException;

/**
 * Instruments the Android side of a Titanium project. validate must run before build, because it
 * sets the directories and loads the manifest for instrumentation, which creates the module editor
 * used by registerUrlScheme.
 */
public class AndroidTiProject extends PlatformTarget {

    /**
     * Project root taken from the project option; tiapp.xml, the plugins folder and Resources are
     * resolved under it.
     */
    protected File projectDir;
    /**
     * The lib folder beside the running jar; copyDriverJars copies the driver and AspectJ jars
     * from here by name.
     */
    protected File libDir;
    /**
     * The titanium subfolder of the resourcedir option, or of the jar directory; installModule and
     * copyPluginFiles read the module zip, plugin script and hooks from here.
     */
    protected File resourceDir;

    
    private String appName;
    /**
     * Null until validate runs; build, configure, cleanup and getIconFile all dereference it.
     */
    private TiAppManifest manifest;
    
    /**
     * Written as the version attribute of the module node by addModuleNode.
     */
    protected String moduleVersion = "1.0";

    @Override
    public String getAppId() {
	return "Android_Ti";
    }

    @Override
    public boolean validate() throws Exception {
	
	projectDir = new File(getOption("project"));

	String jarPath = InstrumentationUtils.getJarDirectory();
	libDir = new File(jarPath + File.separator + "lib");

    // The resource directory defaults to the jar directory.
	String resourceDirString = getOption("resourcedir");
	if (resourceDirString == null) resourceDirString = jarPath;
	resourceDir = new File(resourceDirString + File.separator + "titanium");

	// Without a launchurl option, launchUrl stays null until build stores the scheme returned by
	// registerUrlScheme.
	launchUrl = getOption("launchurl");
	if (launchUrl != null) super.setLowercaseUrl(true);
	
	// Loading with forInstrumentation true also creates the manifest editor that
	// installModuleServices needs, not only registerUrlScheme.
	manifest = new TiAppManifest();
	manifest.load(projectDir, true);
	appName = manifest.getAppName();
	// When set, build copies no files into the project but still makes every tiapp.xml edit.
	doNotCopyJars = getOptionBoolean("donotcopyjars");
	
	return true;
    }

    @Override
    public void build() throws Exception {

	// Check for write permissions on the Android project(s).
	InstrumentationUtils.verifyReadWritePermissions(projectDir);
	// In a dry run no scheme is registered, so launchUrl keeps whatever validate read.
	if (!InstrumentationUtils.dryRun) {

	    // Register the launch url scheme
	    reporter.logInfo("Processing Titanium project ...");
	    String urlScheme = super.resolveLaunchUrl();
	    String actualUrlScheme = manifest.registerUrlScheme(urlScheme, forceUrl);
	    launchUrl = actualUrlScheme + "://";
	}

	// Copy the plugin files, the blacklist, the module and the driver jars
	// into the project, then add the module and plugin entries to tiapp.xml.

	if (! doNotCopyJars) {
	    manifest.copyPluginFiles(projectDir.getAbsolutePath(), resourceDir.getAbsolutePath(), TiAppManifest.androidPlatform);
	    manifest.writeBlacklist(projectDir.getAbsolutePath(), TiAppManifest.androidPlatform);
	    manifest.installModule(TiAppManifest.androidPlatform, resourceDir);
        
	    // Needs the plugins/<module id>.android folder that copyPluginFiles created, because
	    // copyDriverJars makes only its lib child with mkdir, which creates no parents.
	    copyDriverJars();
	}
	// These edits run whether or not files were copied.
	manifest.addModuleNode(TiAppManifest.androidPlatform, moduleVersion);
        manifest.addPluginModule(TiAppManifest.androidPlatform);
	
	// Relies on the manifest editor, which exists only when tiapp.xml enables Android.
	manifest.installModuleServices();
	
	manifest.setProperty("com-dalnonex-touchtest-version", Branding.getVersionNumber());
	// save takes a backup before writing, except in a dry run, so cleanup can restore the
	// original.
	manifest.save();
    }

    @Override
    public void configure(com.dalnonex.common.repository.webservice.Object app) throws Exception {
	// configure reloads from disk, so it sees only what build saved; saveTiapp(false) writes
	// without another backup.
	manifest.load(projectDir, true);
	manifest.setProperty("com-dalnonex-touchtest-android-appId", Long.toString(app.getId()));
	manifest.saveTiapp(false);	
    }

    private void copyDriverJars() throws IOException {

	if (InstrumentationUtils.dryRun) return;
	

	// Same folder copyPluginFiles fills, so the jars land in plugins/<module id>.android/lib.
	String pluginNamePH = manifest.getModuleId() + "." + TiAppManifest.androidPlatform; 
	File pluginDest = new File(projectDir, "plugins" + File.separator + pluginNamePH);
	
	File destDir = new File(pluginDest, "lib");
	if (!destDir.exists()) {
	    log.info("The " + destDir + " directory does not exist; creating it.");
	    destDir.mkdir();
	}

	// Four driver variants named from getDriverName plus the two AspectJ runtime jars.
	String[] jars =
	    {(manifest.getDriverName() + ".jar"), (manifest.getDriverName() + "-APIv11.jar"), 
		(manifest.getDriverName() + "-APIv12.jar"), (manifest.getDriverName() + "-Titanium.jar"),
		"aspectjrt.jar", "aspectjtools.jar"};

	for (String jar : jars) {
	    InstrumentationUtils.copyFileFromDir(libDir, jar, destDir);
	}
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
	// A null, empty or blank icon name returns null without touching the file system.
	if (iconName != null && iconName.trim().length() > 0) {
	    log.info("Found icone name: \"" + iconName + "\".");
	    // For icon appicon.png the path is <project>/Resources/android/appicon.png.
	    String iconPath =
		projectDir + File.separator + "Resources" + File.separator
			+ TiAppManifest.androidPlatform + File.separator + iconName;
	    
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
	
	// multiPlatform is inherited; when set, the descriptor lists both platforms.
	String supportedPlatform = multiPlatform ? "iOS,Android" : "Android";
	return com.dalnonex.common.app.descriptor.AppDescriptor.create(
		"", supportedPlatform,
		"", "", "", launchUrl, null);
    }

    @Override
    public void cleanup() {

	// Always attempt to remove any backup files created for manifest
	// modifications.
	try {
	    // Both calls share one try, so a failed restore skips deleteBackupDir; the exception is
	    // only logged.
	    manifest.restoreTiapp();
	    InstrumentationUtils.deleteBackupDir();
	} catch (Exception e) {

	    log.error("Received Exception while trying to revert all changes: ", e);
	}
    }

    @Override
    public void shutdown() throws Exception {
	// Android Titanium projects hold nothing to release.
    }
}
