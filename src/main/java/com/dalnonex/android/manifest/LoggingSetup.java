package com.dalnonex.android.manifest;

import com.dalnonex.common.hessian.HessianConfig;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public abstract class LoggingSetup
{
	/**
	 * Frame 0 is this class's static initializer, so the logger is named LoggingSetup.
	 */
	static Log log = LogFactory.getLog(new Throwable().getStackTrace()[0].getClassName());

	/**
	 * Initializes the Log4j Logger, etc.
	 * @param registrar An extension of AbstractAppRegistrar which contains logic that is run after the environment has been established.
	 */
	protected static void initialize(AbstractAppRegistrar registrar) throws Exception
	{
		// Log4j is set up before the headless property and the registrar, so output from the
		// registrar run reaches the configured log file.
		String appName = InstrumentationUtils.appName;

		File jarDir = new File(InstrumentationUtils.getJarDirectory());
		configureLog4j(appName, "log4j.properties", appName + ".log", jarDir);

		System.setProperty("java.awt.headless", "true");

		HessianConfig.enableTagCaching(true);

		registrar.execute();
	}

	/**
	 * Configure Log4j to log to file.
	 */
	private final static void configureLog4j(String appName, String filename, String logFileName, File dir) throws IOException
	{
		String filepath = dir.getAbsolutePath() + File.separator + "lib" + File.separator + filename;

		// if the configuration file is missing, bail out
		File log4jPropsFile = new File(filepath);
		// No config file means log4j is left unconfigured here, with no message.
		if (!log4jPropsFile.exists()) return;

		// load the descriptor file
		Properties props = new Properties();

		try
		{
			FileInputStream fis = new FileInputStream(log4jPropsFile);

			try
			{
				props.load(fis);
			}

			finally
			{
				fis.close();
			}
		}

		catch (IOException e)
		{
			// if we were unable to load the logging configuration, then bail out.
			System.err.println("Failed to load " + filepath + " file.");
			return;
		}

		// change the file
		props.setProperty("log4j.appender.R.File", dir.getAbsolutePath() + File.separator + logFileName);

		try
		{
			FileOutputStream fos = new FileOutputStream(log4jPropsFile);

			try
			{
				props.store(fos, "Modified dynamically by " + appName + ".");
			}

			finally
			{
				// configure runs after close even when store throws; if close itself throws,
				// configure is skipped.
				fos.close();

				// initialize the log4j logging subsystem
				PropertyConfigurator.configure(filepath);
			}
		}

		catch (IOException e)
		{
			// if we were unable to modify the logging configuration, then bail out.
			System.err.println("Failed to save " + filepath + " file.");
			return;
		}
	}

}
