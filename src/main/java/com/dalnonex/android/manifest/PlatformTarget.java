package com.dalnonex.android.manifest;

import com.dalnonex.makeapptouchtestable.f.TiAppManifest;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.instrument.MessageLogger;
import com.dalnonex.makeapptouchtestable.instrument.NormalLogger;
import com.dalnonex.makeapptouchtestable.instrument.VerboseLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PlatformTarget
{
	/**
	 * getClass() names the logger after the concrete subclass.
	 */
	protected Log log = LogFactory.getLog(getClass());

	// Message logging.
	protected MessageLogger reporter;

	protected Map<String, String> options;
	public String launchUrl;

	protected boolean forceUrl;
	protected boolean lowercase;
	protected boolean multiPlatform = false;
	protected boolean doNotCopyJars;

	protected File outputApkFile;
	protected File outputDir;

	/**
	 * Detects the array of projects that are present in the given directory.
	 * 
	 * @param inputPath the path to the target
	 * @param registry supplies the project for each detected type
	 * @return The detected project(s)
	 * @throws Exception If anything goes wrong.
	 */
	public static List<PlatformTarget> detectProjects(String inputPath, ProjectRegistry registry) throws Exception
	{
		ArrayList<PlatformTarget> targets = new ArrayList<PlatformTarget>();

		// Check whether we were passed an Android Project folder (or its Gradle layout, which
		// AndroidProjectInstrumenter.validate reads too).
		File f = new File(inputPath, "AndroidManifest.xml");
		if (f.exists() || (new File(inputPath, "src/main/AndroidManifest.xml").exists() && new File(inputPath, "build.gradle").exists()))
		{
			targets.add(registry.getAndroidProject());
		}

		// Check whether we were passed a Titanium project folder.
		else if ((f = new File(inputPath, "tiapp.xml")).exists())
		{
			TiAppManifest manifest = new TiAppManifest();
			manifest.load(new File(inputPath), false);

			if (manifest.isIosEnabled())
				targets.add(registry.getTitaniumIosProject());
			if (manifest.isAndroidEnabled())
				targets.add(registry.getTitaniumAndroidProject());
		}
		else if (inputPath.endsWith(".ipa") || inputPath.endsWith(".app"))
		{
			// Only this exact file-name suffix picks the agent project; any other .ipa or
			// .app is an app bundle.
			if (inputPath.endsWith("TouchTestAgent.ipa"))
			{
				targets.add(registry.getAgentProject());
			}
			else
			{
				targets.add(registry.getAppBundleProject());
			}
		}

		else if (inputPath.endsWith(".apk"))
		{
			targets.add(registry.getApkProject());
		}
		else
		{
			targets.add(registry.getDefaultProject());
		}

		return targets;
	}

	public MessageLogger getReporter()
	{
		return reporter;
	}

	public void initReporter(PrintStream stream, boolean quiet)
	{
		if (quiet)
		{
			reporter = new NormalLogger(stream);
		}
		else
		{
			reporter = new VerboseLogger(stream);
		}
	}

	public Map<String, String> getOptions()
	{
		return options;
	}

	public void setOptions(Map<String, String> options)
	{
		this.options = options;
	}

	public boolean isMultiPlatform()
	{
		return multiPlatform;
	}

	public void setMultiPlatform(boolean multiPlatform)
	{
		this.multiPlatform = multiPlatform;
	}

	public void setLaunchUrl(String launchUrl)
	{
		this.launchUrl = launchUrl;
	}

	/**
	 * Validates that the Target is valid and ready for processing.
	 * 
	 * @throws Exception Thrown on any error.
	 */
	public abstract boolean validate() throws Exception;

	/**
	 * Builds the Target.
	 * 
	 * @throws Throwable Thrown on any error.
	 */
	public abstract void build() throws Throwable;

	/**
	 * Get the name that will be displayed for this target.
	 * 
	 * @return The appropriate name for this target.
	 */
	public abstract String getTargetName();

	/**
	 * Get the launch URL of the application.
	 * 
	 * @return The launch URL.
	 */
	public abstract String getLaunchUrl();

	/**
	 * Get the icon file of the application.
	 * 
	 * @return The icon, or null when none is found.
	 */
	public abstract File getIconFile() throws Exception;

	/**
	 * Get the app descriptor XML that the registered app object holds.
	 * 
	 * @return The descriptor of the application.
	 */
	public abstract String getAppDescriptor() throws Exception;

	/**
	 * Get the target application id.
	 * 
	 * @return The package of the application.
	 */
	public abstract String getAppId();

	/**
	 * Delete any files that are left over from the build process.
	 */
	public abstract void cleanup();

	/**
	 * Releases what the target holds, after processing or on failure.
	 * 
	 * @throws Exception Thrown on any error.
	 */
	public abstract void shutdown() throws Exception;

	/**
	 * Resolves the launch URL.
	 * 
	 * @return Returns the URI scheme of the launch URL (e.g. as "ui" from "ui://demo/MyApp").
	 */
	protected String resolveLaunchUrl()
	{
		String registrationName = getTargetName();

		// If the launch URL was empty, build the string.
		if (launchUrl == null)
		{
			launchUrl = InstrumentationUtils.buildLaunchUrl(registrationName);
		}

		// Otherwise, a given URL is forced when lowercasing was requested.
		else if (lowercase)
		{
			this.forceUrl = true;
		}
		
		launchUrl = fixLaunchUrl(launchUrl);
		return launchUrl.substring(0, launchUrl.indexOf(':'));
	}

	/**
	 * A launch URL already set is lowercased whatever the flag's value, so every project of a run
	 * uses the same lowercase scheme; the flag only tells resolveLaunchUrl to force a given URL.
	 */
	public void setLowercaseUrl(boolean lowercase)
	{
		if (this.launchUrl != null)
			this.launchUrl = this.launchUrl.toLowerCase();
		this.lowercase = lowercase;
		
	}

	/**
	 * Returns null both for a missing key and for a key mapped to null. options must be set first.
	 */
	public String getOption(String key)
	{
		String value = null;

		if (this.options.containsKey(key))
		{
			value = options.get(key);
			log.debug("\"" + key + "\" = " + value);
		}
		else
		{
			log.debug("\"" + key + "\" = " + "(missing)");
		}

		return value;
	}

	/**
	 * A key present with a null value counts as true (bare flag). Missing is false, and any value
	 * other than true/yes/y, ignoring case, is false, so "1" gives false.
	 */
	public boolean getOptionBoolean(String key)
	{
		if (options.containsKey(key))
		{
			String input = options.get(key);
			log.debug("\"" + key + "\" = " + input);

			// Check for either "y, yes or true".
			return input == null ? true :
				input.equalsIgnoreCase("true") || input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("y");
		}
		else
		{
			log.debug("\"" + key + "\" = (missing)");
			return false;
		}
	}

	public int getOptionInt(String key, int defaultValue)
	{
		int intVal = defaultValue;

		if (options.containsKey(key))
		{
			String input = options.get(key);
			log.debug("\"" + key + "\" = " + input);

			try
			{
				// A null value also throws NumberFormatException here, so it falls back to
				// defaultValue, as do " 5" and "5.0".
				intVal = Integer.parseInt(input);
			}
			catch (NumberFormatException nfe)
			{
				log.debug("value of \"" + key + "\" must be an integer, returning defaultValue " + defaultValue);
			}
		}
		else
		{
			log.debug("\"" + key + "\" = (missing), returning defaultValue " + defaultValue);
		}

		return intVal;
	}

	/**
	 * Ensures the URL has a scheme separator and a sanitized scheme.
	 */
	private String fixLaunchUrl(String launchUrl)
	{
		if (launchUrl != null)
		{
			if (!launchUrl.contains("://"))
			{
				reporter.logWarning("Invalid launch URL, was missing ://.");
				log.warn("Invalid launch URL, was missing ://");
				launchUrl = launchUrl + "://";
			}

			String[] splitUrl = launchUrl.split("://");
			String rawScheme = splitUrl[0];
			String sanitized = InstrumentationUtils.sanitizeUrlComponent(rawScheme);

			// Replace the scheme if different from the sanitized version.
			if (!rawScheme.equals(sanitized))
			{
				launchUrl = launchUrl.replace(rawScheme + "://", sanitized + "://");
				reporter.logWarning("Launch URL used is now " + launchUrl);
			}
		}

		return launchUrl;
	}

	/**
	 * Configures the build according to the given config Object
	 * @param build The build configuration.
	 */
	public void configure(com.dalnonex.common.repository.webservice.Object build) throws Exception
	{
		// Do nothing by default.
	}

	// Runs a command from within a working directory
	protected String runCommand(String[] cmdLine, File workingDir) throws IOException
	{
		ProcessBuilder builder = new ProcessBuilder(cmdLine);
		// Merging stderr into stdout lets one reader drain everything, so a full stderr pipe
		// cannot stall the child.
		builder.redirectErrorStream(true);
		if (workingDir != null)
		{
			builder.directory(workingDir);
		}

		Process proc = builder.start();
		InputStream stdout = proc.getInputStream();
		BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout, Charset.forName("UTF-8")));
		String line = null;
		StringBuilder result = new StringBuilder();
		// Reads until the process closes its output; the exit code is never checked. Each line
		// gets a trailing "\n", decoded as UTF-8.
		while ((line = stdoutReader.readLine()) != null)
		{
			result.append(line);
			result.append("\n");
		}
		stdoutReader.close();
		return result.toString();
	}
}
