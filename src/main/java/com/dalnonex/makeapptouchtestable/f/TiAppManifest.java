/*
 * Reads a Titanium tiapp.xml into memory, edits it, and writes it back. load parses the file and
 * caches the app id, name, icon, SDK version and platform flags. For an Android-enabled load for
 * instrumentation, it also adds a launch activity and wraps the same DOM in a ManifestEditor. The
 * edit methods for modules, plugins, properties, iOS URL schemes, and Android intents and services
 * change that one DOM through findOrCreateNode and appendNode, which insert newline and indent
 * text. load must run before any other method, and saveTiapp writes the DOM, after a backup when
 * asked, that restoreTiapp can put back.
 */
package com.dalnonex.makeapptouchtestable.f;

import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.common.misc.ZipUtils;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNamespaceList;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlUtilities;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.manifest.ManifestEditor;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TiAppManifest {

    /**
     * Set by load; installModule and saveTiapp use it as the target and backup root.
     */
    private File projectDir;
    private File tiappFile;
    /**
     * Parsed tiapp.xml; every edit changes this DOM, and saveTiapp writes it out whole.
     */
    private XmlDocument tiappDocument;
    /**
     * The /app element from which modules, plugins, properties and the android and ios sections
     * are found or created.
     */
    private XmlNode appNode;
    /**
     * Wraps tiappDocument itself, so its Android edits land in the document that saveTiapp writes.
     */
    private ManifestEditor manifestEditor;
    /**
     * Used as the CFBundleURLName string when addUrlTypes builds a URL types entry.
     */
    private String appId;
    private String appName;
    private String iconName;
    private String sdkVersion;
    private boolean iphoneEnabled;
    private boolean ipadEnabled;
    private boolean androidEnabled;
    
    /**
     * Platform names used in module zip, plugin and module folder names and in the module platform
     * attribute.
     */
    static public String iphonePlatform = "iphone";
    static public String androidPlatform = "android";
    static public String testPlatform = "test";
    static public String developmentPlatform = "development";
    
    /**
     * Used only in the module zip name; addModuleNode takes its version from the caller.
     */
    private static String moduleVersion = "1.0";
    /**
     * Passed to InstrumentationUtils.writeBlacklist for the plugin's blacklist file.
     */
    private static final String blacklistHeader =
	    "# Blacklist a module from being processed by adding the name of the\n" +
	    "# module to this list.  One module name per line.  Enable blacklisted\n" +
	    "# modules by commenting it out with a '#' sign.  Use the module\n" +
	    "# name you see in the Modules section of the tiapp.xml, displayed in the\n" +
	    "# Module column. For example: com.dalnonex.testblacklist\n";
    private Log log = LogFactory.getLog(getClass());

    public String getProductName() {
	return "TouchTest";
    }

    public String getDriverName() {
	return "TouchTestDriver";
    }

    public String getModuleId() {
	return "com.dalnonex.touchtest";
    }
    
    public String getBlacklistHeader() {
    	return blacklistHeader;
    }
    
    /**
     * Reads projectDir/tiapp.xml. A platform flag is true only when its deployment-targets text
     * equals "true", ignoring case. The launch activity is added, and manifestEditor created, only
     * for Android-enabled projects loaded for instrumentation.
     */
    public void load(File projectDir, boolean forInstrumentation) throws Exception {
    	this.projectDir = projectDir;
		tiappFile = new File(projectDir, "tiapp.xml");
		InstrumentationUtils.verifyReadWritePermissions(tiappFile);
		Document domDocument = XmlUtilities.getXMLDocumentFromFile(tiappFile);
		tiappDocument = new XmlDocument(domDocument);
		// Namespaces declared in the document are handed to the /app query.
		XmlNamespaceList namespaces = new XmlNamespaceList();
		namespaces.addNamespacesFromDocument(tiappDocument);
		appNode = tiappDocument.selectSingleNode("/app", namespaces);
		appId = tiappDocument.selectString("//id");
		appName = tiappDocument.selectString("//name");
		iconName = tiappDocument.selectString("//icon");
		sdkVersion = tiappDocument.selectString("//sdk-version");
		iphoneEnabled = tiappDocument.selectString("//deployment-targets/target[@device='iphone']")
			.equalsIgnoreCase("true");
		ipadEnabled = tiappDocument.selectString("//deployment-targets/target[@device='ipad']")
			.equalsIgnoreCase("true");
		androidEnabled =
			tiappDocument.selectString("//deployment-targets/target[@device='android']")
				.equalsIgnoreCase("true");
		
		// manifestEditor is assigned only in addLaunchActivity, so registerUrlScheme and
		// installModuleServices need this branch to have run.
		if (androidEnabled && forInstrumentation) {
		    addLaunchActivity();
		}
    }

    /**
     * The permission check runs even in a dry run. For platform "android" the archive is
     * "com.dalnonex.touchtest-android-1.0.zip". It is copied into projectDir, unzipped there and
     * then deleted.
     */
    public void installModule(String platform, File sourceDir) throws Exception {
	InstrumentationUtils.verifyReadWritePermissions(projectDir);
	if (InstrumentationUtils.dryRun) return;
	
	log.info(
		"Copying over Titanium " + getDriverName() + " module into Project directory: " + projectDir);
	InstrumentationUtils.copyFileFromDir(
		sourceDir,
		"com.dalnonex." + getProductName().toLowerCase() + "-" + platform
			+ "-" + moduleVersion + ".zip", projectDir);
	
	File zip =
		new File(
			projectDir,
			"com.dalnonex." + getProductName().toLowerCase() + "-" + platform + "-"
				+ moduleVersion + ".zip");
	// Any earlier unzipped module under modules/<platform>/<module id> is deleted first, so old
	// files are not mixed with the new ones.
	File moduleDir = new File(projectDir, "modules/" + platform + "/" + getModuleId());
	if (moduleDir.exists()) {
	    FileOperations.deleteDirectory(moduleDir);
	}
	log.info("Unzipping Titanium " + getDriverName() + " module.");
	ZipUtils.unzip(zip.getAbsolutePath(), projectDir.getAbsolutePath());
	// Only the copy in projectDir is removed; the zip in sourceDir is kept.
	zip.delete();
    }
    
    /**
     * The projectDir parameter is a path string and hides the field. Files land in
     * plugins/com.dalnonex.touchtest.<platform>. For example, "touchtest-android-plugin.py" becomes
     * plugin.py, and the hooks directory is copied beside it.
     */
    public void copyPluginFiles(String projectDir, String resourceDir, String platform) throws Exception {
        
    	// A dry run creates no folder and copies nothing.
    	if (InstrumentationUtils.dryRun) return;

    	String pluginNamePH = getModuleId() + "." + platform; 
    	File pluginDest = new File(projectDir, "plugins" + File.separator + pluginNamePH);
    	FileOperations.forceMkdir(pluginDest);
    	
    	log.info("Copying over " + getDriverName() + " " + platform + "plugin into Project directory: " + projectDir);
    	
    	File src = new File(resourceDir, getProductName().toLowerCase() + "-" + platform + "-" + "plugin.py");
    	File dst = new File(pluginDest, "plugin.py"); 
    	
    	log.debug("Copying " + src + " to " + pluginDest);
    	FileOperations.copyFile(src, dst);
    	
    	src = new File(resourceDir, "hooks");
    	dst = new File(pluginDest, "hooks");
    	
    	log.debug("Copying " + src + " to " + dst);
    	
    	FileOperations.copyDirectory(src, dst);
    }
    
    public void writeBlacklist(String projectDir, String platform) throws Exception {
    	if (InstrumentationUtils.dryRun) return;

    	String pluginNamePH = getModuleId() + "." + platform; 
    	// The relative folder ends in a separator, for example plugins/<module id>.android/ on
    	// Unix.
    	InstrumentationUtils.writeBlacklist(projectDir, "plugins" + File.separator + pluginNamePH + File.separator, blacklistHeader);
    }

    /**
     * Indent levels rise one per depth: 0 for android, 1 for manifest, 2 for application, 3 for
     * activity, 4 for intent-filter and 5 for action and category.
     */
    protected void addLaunchActivity() throws Exception {
	XmlNode android = findOrCreateNode("android", appNode, 0);
	int indent = 1;
	XmlNode manifest = findOrCreateNode("manifest", android, indent);
	indent++;
	XmlNode application = findOrCreateNode("application", manifest, indent);

	// Only add the launch activity if one has not already been added.
	String path = "//activity/intent-filter/action[@name='android.intent.action.MAIN']";
	// A second instrumenting load of the same file finds this action and adds no second activity.
	if (application.selectSingleNode(path) == null) {
	    // Add a main launcher activity.
	    XmlNode activity = new XmlNode(tiappDocument.createElement("activity"));
	    String activityName = InstrumentationUtils.toIdentifier(appName);
	    // If toIdentifier turns the app name into MyApp, the activity is named .MyAppActivity.
	    activity.setAttribute("android:name", "." + activityName + "Activity");
	    activity.setAttribute("android:label", appName);
	    activity.setAttribute("android:theme", "@style/Theme.Titanium");
	    activity.setAttribute("android:configChanges", "keyboardHidden|orientation");
	    indent++;
	    appendNode(application, activity, indent);
	    XmlNode activityChild = findOrCreateNode("intent-filter", activity, indent + 1);
	    XmlNode actionChild = findOrCreateNode("action", activityChild, indent + 2);
	    actionChild.setAttribute("android:name", "android.intent.action.MAIN");
	    XmlNode categoryChild = findOrCreateNode("category", activityChild, indent + 2);
	    categoryChild.setAttribute("android:name", "android.intent.category.LAUNCHER");
	}
	// Created even when the activity already existed, so every Android-enabled instrumenting load
	// has an editor.
	manifestEditor = new ManifestEditor(true);
	manifestEditor.setDocument(tiappDocument, true);
    }

    public String getAppName() {
	return appName;
    }

    public String getIconName() {
	return iconName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public boolean isIosEnabled() {
	return iphoneEnabled || ipadEnabled;
    }

    public boolean isIphoneEnabled() {
	return iphoneEnabled;
    }

		public boolean isIpadEnabled() {
		    return ipadEnabled;
		}

    public boolean isAndroidEnabled() {
	return androidEnabled;
    }

    // Add the plugin node for the given platform.
    public void addPluginModule(String platform) throws Exception {
        
        String plugin = getModuleId() + "." + platform;
	addPluginNode(plugin);
    }
    
    public void addPluginNode(String pluginName) throws Exception {
	XmlNode plugins = findOrCreateNode("plugins", appNode, 0);

	// Matches an element with a plugin child of this text, such as the plugins element itself, so
	// an existing entry prevents a duplicate.
	String path = "//*[plugin='" + pluginName + "']";
	XmlNode pluginNode = plugins.selectSingleNode(path);
	if (pluginNode == null) {
	    // If the plugin entry doesn't exist in the tiapp, add it.
	    pluginNode = new XmlNode(tiappDocument.createElement("plugin"));
	    pluginNode.setInnerText(pluginName);
	    appendNode(plugins, pluginNode, 1);
	} else {
	    log.debug("The plugin element \"" + pluginName + "\" has already been added; skipping.");
	}
    }
    
    /**
     * Replaces rather than adds: module elements whose text and platform match, ignoring case, are
     * removed with their trailing whitespace, then one new element with the given version is
     * appended.
     */
    public void addModuleNode(String platform, String version) throws Exception {

	log.info("Adding TouchTest module node in tiapp.xml for platform: " + platform);
	XmlNode modulesNode = findOrCreateNode("modules", appNode, 0);
	NodeList modules = modulesNode.getChildNodes();

	for (int i = 0; i < modules.getLength(); i++) {
	    XmlNode currentModule = new XmlNode(modules.item(i));
	    if (currentModule.getInnerText().equalsIgnoreCase(getModuleId())
		    && currentModule.getAttribute("platform").equalsIgnoreCase(platform)) {
		// Need to remove both the node and the line break.
		String next = (currentModule.getNextSibling()).getNodeName();
		// When the next sibling is the #text whitespace after the match, that text node is removed
		// too; when it is another module element, only the match is removed.
		if ((currentModule.getPreviousSibling() == null) || next.contains("module")) {
		    modulesNode.removeChild(currentModule);
		} else {
		    modulesNode.removeChild(currentModule.getNextSibling());
		    modulesNode.removeChild(currentModule);
		}
	    }
	}
	addModuleElement(platform, version, modulesNode);
    }

    private void addModuleElement(String platform, String version, XmlNode modulesNode) {
	XmlNode moduleNode = new XmlNode(tiappDocument.createElement("module"));
	moduleNode.setInnerText(getModuleId());
	moduleNode.setAttribute("platform", platform);
	moduleNode.setAttribute("version", version);
	appendNode(modulesNode, moduleNode, 1);
    }

    /**
     * Updates or adds a property under app, found by its name attribute; an existing node keeps
     * its type and only gets new text, and a new node gets type string.
     */
    public void setProperty(String name, String value) throws Exception {
	if (name == null) throw new NullPointerException();
	if (value == null) throw new NullPointerException();

	XmlNode propertyNode = appNode.findChildNodeWithName("property", new String[] { "name" },
		new String[] { name });
	if (propertyNode != null) {
	    log.info("Updating the property \"" + name + "\"");
	} else {
	    log.info("Adding the property \"" + name + "\"");
	    propertyNode = new XmlNode(tiappDocument.createElement("property"));
	    propertyNode.setAttribute("name", name);
	    propertyNode.setAttribute("type", "string");
	    appendNode(appNode, propertyNode, 1);
	}
	propertyNode.setTextContent(value);
    }
    
    /**
     * Works in app/ios/plist/dict, creating each level as needed. With neither key present, it
     * adds a full URL types entry. With CFBundleURLTypes but no CFBundleURLSchemes, it throws. An
     * existing schemes array gets the scheme appended, unless a match or a touchtest- scheme is
     * already there.
     */
    public String addUrlScheme(String urlScheme, boolean force) throws Exception {
	
	int indent = 0;
	XmlNode ios = findOrCreateNode("ios", appNode, indent);
	indent++;
	XmlNode plist = findOrCreateNode("plist", ios, indent);
	indent++;
	XmlNode dict = findOrCreateNode("dict", plist, indent);
	indent++;

	// Looks for any element with a key child whose text is CFBundleURLSchemes.
	String path = "//*[key='CFBundleURLSchemes']";
	XmlNode cfBundeUrlSchemesNode = dict.selectSingleNode(path);
	if (cfBundeUrlSchemesNode == null) {
	    path = "//*[key='CFBundleURLTypes']";
	    cfBundeUrlSchemesNode = dict.selectSingleNode(path);
	    if (cfBundeUrlSchemesNode == null) {
		addUrlTypes(urlScheme, dict);
		return urlScheme;
	    } else {
		throw new InstrumentationException("InstrumentationException.InvalidPlistFormat");
	    }
	} else {
	    path = "//plist//dict/array/dict[key='CFBundleURLSchemes']/array";
	    XmlNode schemesArray = ios.selectSingleNode(path);

	    // Make sure that it contains something before checking for changes to
	    // it.
	    NodeList children = schemesArray.getChildNodes();
	    if (children.getLength() == 0) {
		addUrlSchemeString(urlScheme, schemesArray);
		return urlScheme;
	    } else {
		// Whitespace text children never match. For an array holding touchtest-abc and a request
		// for touchtest-xyz, no force returns touchtest-abc unchanged, while force rewrites it to
		// touchtest-xyz; an exact match, ignoring case, returns before that check.
		for (int i = 0; i < children.getLength(); i++) {
		    XmlNode currentChild = new XmlNode(children.item(i));
		    String urlStr = currentChild.getInnerText();
		    if (urlStr.equalsIgnoreCase(urlScheme)) {
			log.debug("The url scheme \"" + urlScheme + "\" has already been added; skipping.");
			return urlScheme;
		    } else if (urlStr.contains("touchtest-")) {
			// Replace the URL scheme with the new value.
			if (force) {
			    currentChild.setInnerText(urlScheme);
			    return urlScheme;
			} else {
			    log.debug("The url scheme \"" + urlStr + "\" has already been added; skipping.");
			    return urlStr;
			}
		    }
		}
		addUrlSchemeString(urlScheme, schemesArray);
		return urlScheme;
	    }
	}
    }

    /**
     * Indent starts at 3 because dict sits at level 2 under app. The new dict holds role Editor,
     * URL name appId and a schemes array with the one scheme.
     */
    private void addUrlTypes(String urlScheme, XmlNode dict) {
	int indent = 3;
	XmlNode key = new XmlNode(tiappDocument.createElement("key"));
	key.setInnerText("CFBundleURLTypes");
	appendNode(dict, key, indent);
	XmlNode array = new XmlNode(tiappDocument.createElement("array"));
	appendNode(dict, array, indent);
	indent++;
	XmlNode dict2 = new XmlNode(tiappDocument.createElement("dict"));
	appendNode(array, dict2, indent);
	indent++;
	XmlNode key2 = new XmlNode(tiappDocument.createElement("key"));
	key2.setInnerText("CFBundleTypeRole");
	appendNode(dict2, key2, indent);
	XmlNode string = new XmlNode(tiappDocument.createElement("string"));
	string.setInnerText("Editor");
	appendNode(dict2, string, indent);
	XmlNode key3 = new XmlNode(tiappDocument.createElement("key"));
	key3.setInnerText("CFBundleURLName");
	appendNode(dict2, key3, indent);
	XmlNode string2 = new XmlNode(tiappDocument.createElement("string"));
	string2.setInnerText(appId);
	appendNode(dict2, string2, indent);
	XmlNode key4 = new XmlNode(tiappDocument.createElement("key"));
	key4.setInnerText("CFBundleURLSchemes");
	appendNode(dict2, key4, indent);
	XmlNode array2 = new XmlNode(tiappDocument.createElement("array"));
	appendNode(dict2, array2, indent);
	
	addUrlSchemeString(urlScheme, array2);
    }

    private void addUrlSchemeString(String urlScheme, XmlNode schemesArray) {
	// Level 6 is the depth of a string inside the schemes array that addUrlTypes builds, which
	// itself sits at level 5.
	int indent = 6;
	XmlNode schemeString = new XmlNode(tiappDocument.createElement("string"));
	schemeString.setInnerText(urlScheme);
	appendNode(schemesArray, schemeString, indent);
    }
    
    /**
     * indentation is the level the new node gets; an existing node is returned untouched.
     */
    private XmlNode findOrCreateNode(String nodeName, XmlNode parent, int indentation) throws Exception {
	// Only a child of parent counts, so an element of this name elsewhere in the document is left
	// alone.
	XmlNode node = parent.selectSingleNode(nodeName);
	if (node == null) {
	    node = new XmlNode(tiappDocument.createElement(nodeName));
	    appendNode(parent, node, indentation);
	}
	return node;
    }
    
    /**
     * For an empty parent it first writes a newline and indentation + 1 indent levels. For a
     * non-empty parent it writes appendIndent instead, after the newline and indentation levels
     * the previous append left.
     */
    private void appendNode(XmlNode parentNode, XmlNode childNode, int indentation) {
	if (parentNode.getChildNodes().getLength() == 0) {
	    InstrumentationUtils.appendNewline(tiappDocument, parentNode);
	    InstrumentationUtils.appendIndentLevel(tiappDocument, parentNode, indentation + 1);
	} else {
	    InstrumentationUtils.appendIndent(tiappDocument, parentNode);
	}
	parentNode.appendChild(childNode);
	InstrumentationUtils.appendNewline(tiappDocument, parentNode);
	InstrumentationUtils.appendIndentLevel(tiappDocument, parentNode, indentation);
    }
    
    /**
     * Needs manifestEditor, which exists only after an instrumenting load of an Android-enabled
     * project.
     */
    public String registerUrlScheme(String urlScheme, boolean overwriteExisting) throws Exception {
	return manifestEditor.addIntent(urlScheme, overwriteExisting, 5);
    }

    /**
     * Adds each permission from getUserPermissions at indent 2, then the service at indent 3; like
     * registerUrlScheme it needs manifestEditor.
     */
    public void installModuleServices() throws Exception {
	for (String permission : manifestEditor.getUserPermissions()) {
	    manifestEditor.addPermission(permission, 2);
	}
	manifestEditor.addServiceWithIndent("com.dalnonex.android.touchtest.TouchTestService", false, 3);
    }

    public void verifyTiappPermissions() {
	InstrumentationUtils.verifyReadWritePermissions(tiappFile);
    }
    
    public void save() throws Exception {
    	// The build path always asks for a backup before writing.
    	saveTiapp(true);
    }
    
    public void saveTiapp(boolean shouldBackup) throws Exception {
	
	// In a dry run nothing is backed up or written, and the edits stay only in memory.
	if (! InstrumentationUtils.dryRun) {
	    if (shouldBackup) InstrumentationUtils.backup(
		    projectDir.getAbsolutePath(),
		    tiappFile.getAbsolutePath(), false);
	    // Writes the whole DOM as UTF-8, replacing tiapp.xml.
	    FileOperations.writeStringToFile(tiappFile, tiappDocument.getOuterXml(), "UTF-8");
	}
    }
    
    public void restoreTiapp() throws Exception {
	// Restores tiapp.xml by its path; within this class only save asks for a backup.
	InstrumentationUtils.restore(tiappFile.getAbsolutePath());
    }
}
