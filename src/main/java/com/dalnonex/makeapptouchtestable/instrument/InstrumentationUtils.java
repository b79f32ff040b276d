package com.dalnonex.makeapptouchtestable.instrument;

import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.common.exceptions.ConductorException;
import com.dalnonex.common.net.proxy.ProxyMode;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.makeapptouchtestable.MakeAppTouchTestableCommand;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Utility methods used during instrumentation.
 *
 */
public class InstrumentationUtils {

	// set by backup and used by other functions in this class
	private static String backupDir = null;
	/** The base directory where backups should be created */
	private static String backupBase = null;

	/** if true, do NOT create backups of any files that're modified. */
	public static boolean noBackup = false;

	/** if true, do not actually make changes to any files. */
	public static boolean dryRun = false;

	/** Name of the Application being instrumented */
	public static String appName = null;

	/** Name of the project being instrumented */
	public static String projectName = null;

	/** Device family of the app being instrumented */
	public static String toolAbbreviation = null;

	/** String to represent an universal application in Xcode */
	public static final String DEVICE_UNIVERSAL = "Universal";

	/** String to represent an iPhone application in Xcode */
	public static final String DEVICE_IPHONE = "iPhone";

	/** String to represent an iPad application in Xcode */
	public static final String DEVICE_IPAD = "iPad";

	/** Name of the blacklist file */
	public static final String BLACKLIST_FILE_NAME = "blacklist.txt";

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * The regex string to use when splitting a path on the path separator. Has to be fixed to work correctly on Windows
	 */
	private static final String PATH_SEPARATOR_REGEX = (File.separator.equals("\\")) ? "\\" + File.separator
			: File.separator;

	/** The number of spaces to write for one level of indenting */
	private static final int INDENT_WIDTH = 4;

	private static Log log = LogFactory.getLog(InstrumentationUtils.class);

	/**
	 * Static method to get the backup directory
	 * @return the backup directory
	 */
	public static String getBackupDir() {
		return backupDir;
	}

	/**
	 * Make a backup copy of a file
	 *
	 * @param path
	 *            The path to the file to be backed up.
	 * @throws IOException
	 */
	public static void backup(String dir, String path, boolean force) throws IOException {
		// force makes the backup even when noBackup is set.
		if (noBackup && !force) { // if noBackup is set
			log.info("No Backup flag is set. Utility will not create a backup for "+ path);
			// noBackup is set, don't backup
			return;
		}
		// Overwritten on every call, so copyBackupAndDelete uses whichever base was passed last.
		backupBase = dir;
		// One timestamped directory, base + "/" + appName + "_bak_" + timestamp, is reused for
		// every backup while it lies under the same base. A different base starts a new directory.
		if (backupDir == null || !backupDir.contains(backupBase)) {
			// if the backup directory wasn't already created
			String timestamp = createTimestamp(false);
			backupDir = backupBase + File.separator + appName + "_bak_" + timestamp;
			log.info("Creating "+ appName +" backup directory: " + backupDir);
			FileOperations.makeDirectories(new File(backupDir));
		}

		File f = new File(path);
		// Only the file branch adds a ".bak" suffix. A directory is handled as a whole.
		if (f.isDirectory()) {
			// The path is a directory
			FileOperations.copyToDirectory(f, new File(backupDir));
		} else {
			log.info("Creating backup of file: " + path);
			// The path is a file
			String[] split = path.split(PATH_SEPARATOR_REGEX);
			// split takes a regex, so on Windows the backslash separator is escaped. The last
			// segment is the file name, e.g. "src\Main.java" gives "Main.java". Backups are keyed
			// by file name alone.
			String bakName = split[split.length - 1];
			bakName = backupDir + File.separator + bakName + ".bak";

			// An existing .bak is kept, so the first backup of a name in this directory is the one
			// restore uses.
			if (!(new File(bakName).exists())) {
				FileOperations.copyFile(new File(path), new File(bakName));
			}
		}
	}

	/**
	 * removes illegal url characters from the specified string.
	 * @param urlStr - the string to remove illegal characters from.
	 * @return the string with illegal characters substituted.
	 */
	public static String sanitizeUrlComponent(String urlStr)
	{
		log.info("Launch URL before illegal characters were removed: " + urlStr);
		// "My App_1.0" becomes "My-App-1-0". Characters other than #, ., space, ~, _ and * pass
		// through unchanged.
		String resultStr = urlStr.replaceAll("#", "-").replaceAll("[.]", "-").replaceAll(" ", "-").replaceAll("~", "-").replaceAll("_", "-").replaceAll("\\*", "-");
		log.info("Launch URL after illegal characters were removed: " + resultStr);
		return resultStr;
	}

	/**
	 * Creates the custom URL to be used for the instrumented app. Choice of URL depends on the option provided by user.
	 *
	 * @param launchUrl a URL provided by user.
	 * @return - provided or generated launchUrl
	 */
	public static String buildLaunchUrl(String launchUrl)
	{
		String resultStr = null;
		if(launchUrl != null && !launchUrl.isEmpty())
		{
			resultStr = sanitizeUrlComponent(launchUrl);
			resultStr = "touchtest-" + resultStr + "://";
		}
		else
		{
			// If we do not have a launch URL, generate one
			UUID uuid = UUID.randomUUID();
			resultStr = "touchtest-" + uuid.toString() + "://";
		}
		log.info("Using launch URL " + resultStr);
		return resultStr;
	}

	/**
	 * Deletes the target file, then copies the specified intermediate file from the
	 * backup directory to the backup base directory and deletes the intermediate file.
	 * Does nothing if the target file is null.
	 * @param targetFile - the file to be removed
	 * @param removalFile - the name of the file in the backup directory to be moved
	 * @throws IOException
	 */
	public static void copyBackupAndDelete(String targetFile, String removalFile) throws IOException {
		// Relies on backupDir and backupBase having been set by backup.
		if(targetFile == null)
		{
			return;
		}
		File targetFileObj = new File(targetFile);
		if(targetFileObj.exists())
		{
			// The target is deleted whether or not the intermediate file exists.
			FileOperations.forceDelete(targetFileObj);
		}

		File removalFileObj = new File(backupDir + File.separator + removalFile);
		if(removalFileObj.exists())
		{
			File backupBaseDir = new File(backupBase);
			FileOperations.copyToDirectory(removalFileObj, backupBaseDir);
			// Delete the intermediate backup file that was just copied.
			FileOperations.forceDelete(removalFileObj);
		}
	}



	/**
	 * Restore the file from the backup directory
	 *
	 * @param path
	 *            path to the file to restore.
	 * @throws IOException
	 */
	public static void restore(String path) throws IOException {
		// Looks up the .bak by file name in the current backupDir. It returns silently unless both
		// the file and its .bak exist.
		if (noBackup) { // if noBackup is set
			log.info("No Backup flag is set. Utility will not restore "+ path);
			// noBackup is set, don't backup
			return;
		}

		String[] split = path.split(PATH_SEPARATOR_REGEX);
		String bakName = split[split.length - 1];
		bakName = backupDir + File.separator + bakName + ".bak";

		if ((new File(path).exists()) && (new File(bakName).exists())) {
			log.info("Restoring file \""+ path +"\" from backup.");
			// The order is: remove the current file, copy the backup back, then remove the .bak. A
			// second restore therefore finds no .bak and does nothing.
			FileOperations.forceDelete(new File(path));
			FileOperations.copyFile(new File(bakName), new File(path));
			FileOperations.forceDelete(new File(bakName));
		}
	}

	/**
	 * Delete the backup of the file
	 * @param path path to the file to delete.
	 * @throws IOException
	 */
	public static void deleteBackup(String path) throws IOException {
		if (noBackup) { // if noBackup is set
			log.info("No Backup flag is set. There is no backup to delete.");
			// noBackup is set, don't delete any back up just return.
			return;
		}
		// Uses the same name-only mapping as backup and restore.
		String[] split = path.split(PATH_SEPARATOR_REGEX);
		String bakName = split[split.length - 1];
		bakName = backupDir + File.separator + bakName + ".bak";
		log.info("Deleting backup file: " + bakName);
		FileOperations.forceDelete(new File(bakName));
	}

	/**
	 * Delete the backup directory and any files in it
	 *
	 * @throws IOException
	 */
	public static void deleteBackupDir() throws IOException {
		// Returns before any backup has been made.
		if (backupDir == null) { // if the backup directory wasn't created (perhaps because of the nobackup flag),
			return;
		}

		File f = new File(backupDir);
		if (f.exists()) {
			log.info("Deleting backup directory: "+ backupDir);
			FileOperations.forceDelete(f);
		}
	}

	/**
	 * Creates the blacklist file in the <b>current</b> directory.
	 *
	 * @param projectName
	 * 		the name used as the blacklist file prefix
	 * @param productId
	 * 		the product id written to the blacklist file
	 * @throws Exception
	 */
	public static void createBlacklist(String projectName, String productId) throws Exception {
		writeBlacklist(null, projectName, productId);
	}

	/**
	 * Method that creates a blacklist file in the specified directory.
	 *
	 * @param directory
	 * 		the directory (may be null for the current directory).
	 * @param projectName
	 * 		the name of the project which will be tested using the
	 * 		blacklist file. This name is used as the blacklist file prefix.
	 * @param productId
	 * 		the product id written to the blacklist file.
	 * @throws Exception
	 */
	public static void writeBlacklist(String directory, String projectName, String productId)
			throws Exception
	{
		// Interrupt processing if dry-run
		if (dryRun) {
			return;
		}

		// if there is an existing blacklist, stop processing
		File blacklistFile = new File(directory, projectName + BLACKLIST_FILE_NAME);
		// An existing blacklist is never overwritten, even if productId differs.
		if (blacklistFile.exists() ) {
			return;
		}

		// write the blacklist contents
		log.debug("Creating the blacklist file at " + blacklistFile.getAbsolutePath());
		FileOperations.writeStringToFile(blacklistFile, productId, "UTF-8");
	}

	/**
	 * Split up a url of the form protocol://server[:port]/context into its components.
	 *
	 * @param url the url to split up.
	 * @return an array with 3 elements.<br>
	 *         The first element is "http://" or "https://"<br>
	 *         The second element is the server, including the port if given<br>
	 *         The 3rd element is the first path segment (the context)
	 * @throws ConductorException
	 *             - The URL is invalid.
	 */
	public static String[] splitUrl(String url) throws ConductorException {
		String protocolStr = null;
		String serverStr = null;
		String contextStr = null;
		if (url.startsWith("http://")) {
			protocolStr = "http://";
		}
		if (url.startsWith("https://")) {
			protocolStr = "https://";
		}
		if (protocolStr == null) {
			throw new ConductorException("ConductorException.InvalidUrlForInstall");
		}
		// Remove the protocol
		String remainingUrl = url.substring(protocolStr.length());
		// Get the endPos of the server
		int endPos = remainingUrl.indexOf("/");
		if (endPos == -1) {
			serverStr = remainingUrl;
			contextStr = "";
		} else {
			serverStr = remainingUrl.substring(0, endPos);
			contextStr = remainingUrl.substring(endPos + 1);
		}
		// Get the endPos of the context
		endPos = contextStr.indexOf("/");
		if (endPos == -1) {
			if (contextStr.length() == 0) {
				contextStr = "";
			}
		} else {
			contextStr = contextStr.substring(0, endPos);
		}
		String result[] = new String[3];
		result[0] = protocolStr;
		result[1] = serverStr;
		result[2] = contextStr;
		return result;
	}

	/**
	 * Given a URL, let's tack the given suffix onto the end.
	 *
	 * @param urlStr
	 * @param suffix
	 * @return
	 */
	public static String rebuildUrl(String urlStr, String suffix) {
		String protocolStr = null;
		String serverStr = null;
		String contextStr = null;
		String urlParts[] = splitUrl(urlStr);
		protocolStr = urlParts[0];
		serverStr = urlParts[1];
		contextStr = urlParts[2];
		if (!contextStr.isEmpty()) {
			contextStr = "/" + contextStr;
		}
		return protocolStr + serverStr + contextStr + suffix;
	}

	/**
	 * Apply the proxy settings based on the proxy mode
	 *
	 * @param proxyMode
	 *            the desired proxy mode
	 * @param proxyServer
	 *            The proxy server url.
	 * @param proxyPort
	 *            proxy port.
	 * @param proxyUser
	 *            proxy user.
	 * @param proxyPassword
	 *            proxy password.
	 * @param nonProxyHosts
	 *            proxy bypass list
	 */
	public static void applyProxySettings(ProxyMode proxyMode, String proxyServer, int proxyPort,
			String proxyUser, String proxyPassword, String nonProxyHosts) {
		// These are JVM-wide system properties, so they affect every later connection in the
		// process. Unlisted modes leave current settings as they are. A null mode throws
		// NullPointerException.
		switch (proxyMode) {
		case DO_NOT_USE_PROXY:
			// clear java.net proxy settings
			log.debug("Clearing java.net proxy settings.");
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.proxyUser");
			System.clearProperty("http.proxyPassword");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("https.proxyUser");
			System.clearProperty("https.proxyPassword");
			break;
		case USE_SPECIFIC_HTTP_PROXY:
			/*
			 * set java.net system properties for the HTTP proxy.
			 */
			log.info("Using HTTP proxy server " + proxyServer + " (port " + proxyPort + ")");
			// convert the nonProxyHosts string into a java.net-style bypass string:
			// 1. Split on commas, which trims off the commas
			// 2. Strip leading and trailing whitespace off each part
			// 3. Join the parts together with pipes between them.
			// 4. If there are no bypass hosts specified, make sure to set it to an
			// empty string.
			String nonProxyHostsTmp = "";
			// " a.com , *.b.com" becomes "a.com|*.b.com". A null or empty list still sets the
			// property, to "".
			if (nonProxyHosts != null && nonProxyHosts.length() > 0) {
				String hosts[] = nonProxyHosts.split(",");
				// join the entries together with a "|" separating them
				for (int loopCounter = 0; loopCounter < hosts.length; loopCounter++) {
					// add a separator begining with the second iteration
					if (loopCounter > 0) {
						nonProxyHostsTmp += "|";
					}
					// anything that's not whitespace is appended to the bypass string
					nonProxyHostsTmp += hosts[loopCounter].trim();
				}
			}

			// System.setProperty rejects null values, so proxyServer must be non-null in this
			// mode.
			System.setProperty("http.proxyHost", proxyServer);
			System.setProperty("http.proxyPort", Integer.toString(proxyPort));
			System.setProperty("http.nonProxyHosts", nonProxyHostsTmp);
			System.setProperty("https.proxyHost", proxyServer);
			System.setProperty("https.proxyPort", Integer.toString(proxyPort));
			System.setProperty("https.nonProxyHosts", nonProxyHostsTmp);
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");

			// The password is set only together with a user. A null user leaves any earlier user
			// and password properties in place.
			if (proxyUser != null) {
				System.setProperty("http.proxyUser", proxyUser);
				System.setProperty("https.proxyUser", proxyUser);
				if (proxyPassword != null) {
					System.setProperty("http.proxyPassword", proxyPassword);
					System.setProperty("https.proxyPassword", proxyPassword);
				}
			}

			break;
		default:
			// do nothing
			break;
		}
	}

	/**
	 * Helper function to join array elements and returns them as a String seperated by a given separator string.
	 *
	 * @param array
	 * @param separator
	 * @return
	 */
	public static String join(String[] array, String separator) {
		String result;
		// {"a","b","c"} joined with "," gives "a,b,c".
		if (array.length == 0) {
			result = "";
		} else if (array.length == 1) {
			result = array[0];
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(array[0]);
			for (int i = 1; i < array.length; i++) {
				sb.append(separator).append(array[i]);
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Returns the last file found by findFiles for the given name filter, or null if none is found.
	 */
	public static String findLast(String baseDirectoryName, String nameFilter) throws IOException {
		// Returns the last line printed by find, which follows directory traversal order rather
		// than sorted order.
		List<String> fileList = findFiles(baseDirectoryName, nameFilter, false, false);
		if (fileList.size() > 0) {
			return fileList.get(fileList.size() - 1);
		}
		return null;
	}

	/**
	 * Finds a list of files relative to the specified directory that matches the give name.
	 *
	 * @param baseDirectoryName
	 *            the directory to search
	 * @param fileNameFilter
	 *            a string which may contain wildcards (*) describing the name of the file to search for.
	 * @param maxDepth
	 *            if true, constrain the search to the top level of the base directory
	 * @param invertSearch
	 *            if true, return files that do not match the filter
	 * @return
	 * @throws IOException
	 */
	public static List<String> findFiles(String baseDirectoryName, String fileNameFilter,
			boolean maxDepth, boolean invertSearch) throws IOException {

		// build the command to execute
		List<String> commandList = new ArrayList<String>();
		// Runs the external find command, so a Unix-like find must be on the PATH. The filter is
		// passed as its own argument, so the "*" wildcard reaches find and is not expanded by a
		// shell. "!" negates only the -name test.
		commandList.add("find");
		commandList.add(baseDirectoryName);
		if (invertSearch)
			commandList.add("!");
		commandList.add("-name");
		commandList.add(fileNameFilter);
		if (maxDepth){
			commandList.add("-maxdepth");
			commandList.add("1");
		}
		commandList.add("-print");
		String[] command = commandList.toArray(new String[commandList.size()]);

		// execute the find; its error output is discarded so it cannot fill a pipe nobody reads
		Process proc = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();

		List<String> resultList = new ArrayList<String>();
		// collect the filename results
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String findLine;
		// Returns whatever find printed. The exit status is not read, so a failed search yields a
		// partial or empty list.
		while ((findLine = stdInput.readLine()) != null) {
			resultList.add(findLine);
		}
		stdInput.close();
		proc.getOutputStream().close();
		return resultList;
	}

	public static String getJarDirectory() throws UnsupportedEncodingException {
		// Decoding turns escapes such as %20 back into characters. On Windows, "/C:/tools/x.jar"
		// gives "C:\tools".
		String jarLocation = URLDecoder.decode(MakeAppTouchTestableCommand.class
				.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");

	    	if(isWindows() && jarLocation.startsWith("/")) {
			// On Windows, drop the leading slash before the drive letter.
			jarLocation = jarLocation.substring(1);
	    	}

		String jarDirectoryName = jarLocation.substring(0, jarLocation.lastIndexOf("/"))
				.replace("/", File.separator);
		return jarDirectoryName;
	}

	/**
	 * Checks whether we have read/write permissions on the given file, exists etc.
	 * @throws InstrumentationException if something does not seem right and we need to error out
	 */
	public static void verifyReadWritePermissions(File file) {

		// Checks run in this order: null, existence, read, write. Directories and files report
		// different message keys.
		if (file == null) {
			log.error("Null file object received in verifyReadWritePermissions method. Will cause NPE.");
			throw new InstrumentationException("InstrumentationException.NullFileObject");
		}

		if (!file.exists()) {
			throw new InstrumentationException("InstrumentationException.FileNotFound", new String[] { file.getAbsolutePath() });

		} else if (file.isDirectory()) {

			if (!file.canRead()) {
				throw new InstrumentationException("InstrumentationException.NoDirReadPermission", new String[] { file.getAbsolutePath() });
			} else if (!file.canWrite()) {
				throw new InstrumentationException("InstrumentationException.NoDirWritePermission", new String[] { file.getAbsolutePath() });
			}

		} else if (!file.canRead()) {
			throw new InstrumentationException("InstrumentationException.NoFileReadPermission", new String[] { file.getAbsolutePath() });
		} else if (!file.canWrite()) {
			throw new InstrumentationException("InstrumentationException.NoFileWritePermission", new String[] { file.getAbsolutePath() });
		}

	}

	/**
	 * Helper function to determine whether it is a MAC OS X.
	 *
	 * @return
	 */
	public static boolean isMacOs() {
		String osnameString = System.getProperty("os.name");
		return osnameString.startsWith("Mac OS X");
	}

	/**
	 * Helper function to determine whether it is Windows
	 *
	 * @return true if we discover that Windows is running.
	 */
	public static boolean isWindows() {
		String osnameString = System.getProperty("os.name");
		return osnameString.contains("Windows");
	}

	/**
	 * Helper function to determine whether it is Linux
	 *
	 * @return true if we discover that Linux is running.
	 */
	public static boolean isLinux() {
		String osnameString = System.getProperty("os.name");
		return osnameString.contains("Linux");
	}

	/**
	 * Helper method that builds and returns the name of the scheme file to be added.
	 *
	 * @return
	 */
	public static String buildSchemeFileName(String appName, boolean forCI) {
		String prefix = null;
		// Check if app name contains TouchTest then we will add TT to the scheme
		// name just so it can be differentiated.
		if (appName.toLowerCase().contains("touchtest")) {
			prefix = "TT";
		} else {
			prefix = "TouchTest";
		}
		// Make the name of the scheme file differentiable if it is for testing
		// using command line with CI.
		String suffix = "-" + prefix + (forCI ? "-CI" : "");
		return appName + suffix + ".xcscheme";

	}

	/**
	 * Utility method for filling in the part of the template file that
	 * we might want to customize.
	 *
	 * @param appName
	 *            the name of the application being instrumented.
	 * @param uuid
	 *            the value of the uuid to use in the project file.
	 * @param exitApplication
	 *            if true, exit the application when testing is complete.
	 * @param templateFile
	 *            the name of the template file to use.
	 * @param projectName
	 *            the name of the Xcode project.
	 * @param urlStr
	 *            the URL string to use in the template file.
	 * @return the filled-in template.
	 * @throws IOException
	 */
	public static String fillTemplate(String appName, String uuid, boolean exitApplication, File templateFile,
									  String projectName, String urlStr) throws IOException {
		// Every occurrence is replaced. %APPNAME% gets ".app" appended, while %TARGETNAME% gets
		// the bare name.
		String retVal = FileOperations.readFileToString(templateFile, "UTF-8").replace("%APPNAME%", appName + ".app")
				.replace("%PROJECT%", projectName).replace("%TARGETNAME%", appName)
				.replace("%URL%", urlStr);
		if (exitApplication) {
			retVal = retVal.replace("%EXITAPP%", "YES");
		} else {
			retVal = retVal.replace("%EXITAPP%", "NO");
		}
		return retVal.replace("%UUID%", uuid);
	}

	/**
	 * Converts provided string to Target Name. Target name must not contain white space. The capitilisation should be consistent like in name for other targets i.e.
	 * camel case.
	 *
	 * @param name
	 * @return
	 */
	public static String toIdentifier(String name)
	{
		// "my cool-app 2" gives "MyCoolApp2" and "HELLO" gives "Hello". Characters other than
		// letters, digits and underscores are dropped. An empty name returns "".
		StringBuilder b = new StringBuilder();

		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (isIdentifierChar(chars[i]) == false) {
				continue;
			}

			// If the starting character is numeric then the name cannot be a numeric. So add "_" to the front.
			if (i == 0 && (chars[i] >= '0' && chars[i] <= '9')) {
				b.append("_");
			}

			// Camel case the string for each of the word after removing any white space..
			if (i == 0 || i > 0 && !isIdentifierChar(chars[i - 1])) {
				b.append(Character.toUpperCase(chars[i]));
			} else {
				b.append(Character.toLowerCase(chars[i]));
			}
		}

		return b.toString();
	}

	/**
	 * Helper method that is used by toIdentifier function to check whether the given character is a letter, a digit or an underscore.
	 * @param c
	 * @return
	 */
	private static boolean isIdentifierChar(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
				|| c == '_';
	}

	/**
	 * Copies the specified file to the provided destination
	 * @param sourceDir
	 * @param sourceFile
	 * @param destFile
	 * @throws IOException
	 */
	public static void copyFileFromDir(File sourceDir, String sourceFile, File destFile) throws IOException {
		// Do nothing if dryRun is set to true.
		if(dryRun) {
			return;
		} else {
			// find the source file
			File source = new File(sourceDir, sourceFile);
			log.debug("Copying " + source + " to " + destFile);
			FileOperations.copyFileToDirectory(source, destFile);
		}
	}

	/**
	 * Copies sourceFile to destFile
	 * @param sourceFile - source file
	 * @param destFile - destination file
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		// Do nothing if dryRun is set to true.
		if(dryRun) {
			return;
		} else {
			log.debug("Copying " + sourceFile + " to " + destFile);
			FileOperations.copyFile(sourceFile, destFile);
		}
	}

	/**
	 * Appends one level of indent as whitespace.
	 */
	public static void appendIndent(XmlDocument doc, Node node) {
		appendIndentLevel(doc, node, 1);
	}

	/**
	 * Appends the level number of indents as whitespace.
	 * Each level increases the indent by INDENT_WIDTH. This method
	 * is useful when preserving the formatting of existing XML
	 * documents.
	 * @param doc the file with the node to be modified
	 * @param node the node to be modified
	 * @param level the level to indent
	 */
	public static void appendIndentLevel(XmlDocument doc, Node node, int level) {
		StringBuilder indent = new StringBuilder();
		// Level 2 gives 8 spaces. A level of zero or less still appends an empty text node.
		for (int i = 0; i < level * INDENT_WIDTH; i++) {
			indent.append(' ');
		}
		node.appendChild(doc.createTextNode(indent.toString()));
	}

	/**
	 * Appends a newline.
	 */
	public static void appendNewline(XmlDocument doc, Node node) {
		node.appendChild(doc.createTextNode(LINE_SEPARATOR));
	}

	/**
	 * Create a formatted timestamp using yyyy-MM-dd_HHmmss format. If unique = true, then add unique ID to end of timestamp.
	 *
	 * @param unique
	 *            - if true, generate a unique identifier for the timestamp.
	 * @return the formatted timestamp
	 */
	public static String createTimestamp(boolean unique) {
		// Uses the local time zone with one-second resolution. Two calls in the same second return
		// equal values unless unique is true.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
		if (unique) {
			timestamp += "_" + UUID.randomUUID().toString();
		}

		return timestamp;
	}

	/**
	 * Extract a file from a ZIP archive to another location on disk
	 *
	 * @param fileName
	 *            the filename to extract
	 * @param archiveFile
	 *            the archive to extract from
	 * @param target
	 *            the target to save the extracted file to
	 * @throws Exception
	 */
	public static void extractFromArchive(String fileName, File archiveFile, File target)
			throws Exception {
		boolean found = false;
		ZipInputStream inputStream;
		inputStream = new ZipInputStream(new FileInputStream(archiveFile));
		try {
			ZipEntry entry = null;
			while ((entry = inputStream.getNextEntry()) != null) {

				// The comparison ignores case and covers the entry's full path. The output uses
				// the requested spelling under target, and a later matching entry overwrites an
				// earlier one.
				if (entry.getName().equalsIgnoreCase(fileName)) {
					found = true;
					FileOutputStream outputStream = new FileOutputStream(new File(target, fileName));
					try {
						int size = 0;
						byte buffer[] = new byte[1024];
						// read the entry and write it
						while ((size = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, size);
						}
					} finally {
						// close the output stream.
						outputStream.close();
					}
				}

			}
		} finally {
			inputStream.close();
		}
		// Thrown only after the archive stream has been closed.
		if (!found) {
			throw new InstrumentationException("InstrumentationException.FileNotFoundInArchive", new String[] { fileName, archiveFile.getName() });
		}

	}

	/**
	 * Function which removes the substring from the beginning of a string and returns the result.
	 *
	 * @param originalString
	 *            the original string.
	 * @param subString
	 *            the substring to remove.
	 * @return the string with substring removed.
	 */
	public static String stripPrefix(String originalString, String subString) {
		String returnString = originalString;
		// ("abcd", "ab") gives "cd". A string equal to the prefix is returned unchanged rather
		// than as "".
		if (originalString.startsWith(subString)) {
			if(originalString.length() > subString.length()) {
				returnString = originalString.substring(subString.length());
			}
		}
		return returnString;
	}

	/**
	 * Finds files whose names start with one of the target names and returns the first one
	 * holding a high resolution icon. If there is none, the first one holding a low resolution
	 * icon is returned, and failing that the first file found for the first target name.
	 *
	 * @param targetNames - the name prefixes of the icon files to find
	 * @param projectDir - the directory to search
	 * @return the file containing the correct resolution of the icon or null if no files meet the criteria.
	 * @throws IOException
	 */
	public static File findIconFile(String targetNames[], String projectDir) throws IOException {
		// Three passes in priority order: any high-resolution match, then any low-resolution
		// match, then the first file found for the first name. Each pass searches recursively for
		// files named name + "*".
		for (String targetName : targetNames) {
			List<String> iconList = findFiles(projectDir, targetName + "*", false, false);
			for (String iconFile : iconList) {
				// check to see if it meets the criteria of being "highest" resolution icon.
				if (hasIconSize(iconFile, true)) {
					return new File(iconFile);
				}
			}
		}
		for (String targetName : targetNames) {
			List<String> iconList = findFiles(projectDir, targetName + "*", false, false);
			for (String iconFile : iconList) {
				// check to see if it meets the criteria of being at least a low resolution icon.
				if (hasIconSize(iconFile, false)) {
					return new File(iconFile);
				}
			}
		}

		// At this point none of the files had the correct icon size, we will just return the first one
		// found even if it doesn't have the right size.
		if (targetNames.length > 0) {
			List<String> iconList = findFiles(projectDir, targetNames[0] + "*", false, false);
			if (iconList.size() > 0) {
				return new File(iconList.get(0));
			}
		}

		// Apparently no files exist (this would be an odd case to get here)
		return null;
	}

	/**
	 * Determines whether a given file contains an icon of a specific
	 * resolution.
	 * @param fileName - the file to be checked.
	 * @param useHighResolution use high res file or not.
	 * @return true if the icon in the file contains the indicated resolution
	 *         false otherwise.
	 */
	private static boolean hasIconSize(String fileName, boolean useHighResolution) throws IOException {
		if (fileName != null && !fileName.isEmpty()){
			// An image qualifies only if both sides reach the threshold: at least 114x114 for
			// high, 72x72 for low. A 100x120 image fails high and passes low.
			int lowWidth = 72;
			int lowHeight = 72;
			int minWidth;
			int minHeight;
			if(useHighResolution) {
				minWidth = 114;
				minHeight = 114;
			} else {
				minWidth = 72;
				minHeight = 72;
			}
			// determine whether the file exists
			if (fileName != null && (new File(fileName)).exists()) {
				BufferedImage bitmap = null;
				// try to read the icon file as an image
				try {
					bitmap = ImageIO.read(new File(fileName));
					// Files that cannot be read as images count as not matching, so they never
					// stop the search.
					if(bitmap == null) {
						return false;
					}
				}
				catch (Exception e) {
					// Interpret a bad image file as one which does not meet
					// the criteria for a high resolution icon.
					log.error("Caught exception reading Icon file: " + fileName,  e);
					return false;
				}

				int height = bitmap.getHeight();
				int width = bitmap.getWidth();
				// check the size of the icons to see if it represents the desired resolution
				if ((height >= minHeight) && (width >= minWidth)) {
					return true;
				}
			}
		}
		return false;
	}

}//End of InstrumentationUtils
