/*
 * Drives a command-line tool that reads options, checks that exactly one input source was named,
 * finds one or two platform projects under it, builds each one, and then creates an app object for
 * the first project in a remote Repository service. setArguments must run before execute. execute
 * calls parseArguments, which fills parsedArguments and then the fields through readOptions, so
 * every later step reads that shared state. Preview mode and backups are held in the static flags
 * InstrumentationUtils.dryRun and noBackup, which runPreview changes for a while and then
 * restores. Bad options end the process with status 0, while build and registration failures end
 * it with status 2, after an optional error report.
 */
package com.dalnonex.android.manifest;

import com.dalnonex.common.diagnostics.machine.Machine;
import com.dalnonex.common.diagnostics.machine.MachineDiagnostics;
import com.dalnonex.common.errorreporting.Attachment;
import com.dalnonex.common.errorreporting.ClientErrorDetails;
import com.dalnonex.common.errorreporting.ErrorReport;
import com.dalnonex.common.errorreporting.ErrorReportBean;
import com.dalnonex.common.errorreporting.ServerErrorDetails;
import com.dalnonex.common.localization.AppLocalizer;
import com.dalnonex.common.localization.Branding;
import com.dalnonex.common.misc.UncheckedCast;
import com.dalnonex.common.net.proxy.ProxyMode;
import com.dalnonex.common.repository.RepositoryPaths;
import com.dalnonex.common.repository.webservice.Attribute;
import com.dalnonex.common.repository.webservice.RepositoryFault;
import com.dalnonex.common.repository.webservice.RepositoryService;
import com.dalnonex.common.repository.webservice.RepositoryServiceClientFactory;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.MessageLogger;
import com.dalnonex.makeapptouchtestable.instrument.VerboseLogger;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.xfire.XFireRuntimeException;

/**
 * Subclasses supply the project registry, the per-project setup and the creation of the app
 * object; this class owns the option handling, the order of the steps and the failure handling.
 */
public abstract class AbstractAppRegistrar {
    /**
     * readOptions leaves DISABLED (the field's start value) unless -reporterrors is given, which
     * selects SPECIAL; sendErrorReport returns early on DISABLED, attaches only backup files whose
     * name contains "tiapp.xml" in any other mode, and attaches every backup file under SPECIAL.
     */
    public enum ErrorReportMode {
        DISABLED, DEFAULT, SPECIAL;
    }

    /** All valid options. */
    protected static Set<String> validOptions = new HashSet<String>();
    
    /**
     * printUsage prints this field as it stands; nothing in this class assigns it, so printing it
     * unassigned writes the text "null".
     */
    protected static String usageText;
    /**
     * A deprecated option passes the parser, but any value given after it is dropped with a notice
     * instead of being stored.
     */
    protected static Set<String> deprecatedOptions;

    static {
        // Runs once when the class loads, before the static final message fields at the bottom of
        // the class are set.
        validOptions.add("help");   // Display usage

        validOptions.add("version"); // Display version
        validOptions.add("project");    // -project <path>
        validOptions.add("target");
        validOptions.add("infoplistfile");
        validOptions.add("driverdir");
        validOptions.add("schemedir");
        validOptions.add("launchurl");
        validOptions.add("universalapp");
        validOptions.add("httpusername"); // -httpusername <user name>
        validOptions.add("httppassword"); // -httppassword <password>
        validOptions.add("proxyserver"); // -proxyserver <server name>
        validOptions.add("proxyport"); // -proxyport <port number>
        validOptions.add("proxyusername"); // -proxyusername <user name>
        validOptions.add("proxypassword"); // -proxypassword <password>

        // readOptions copies these two into the static flags InstrumentationUtils.noBackup and
        // dryRun rather than into fields of this object.
        validOptions.add("nobackup");
        validOptions.add("previewmode");
        
        // Both may be given; readOptions checks "reporterrors" second, so it wins and the mode
        // becomes SPECIAL.
        validOptions.add("donotreporterrors");
        validOptions.add("reporterrors");
        
        validOptions.add("resourcedir");

        validOptions.add("donotcopyjars");
        validOptions.add("customrulesfile");
        validOptions.add("addheadersearchpath");
        validOptions.add("removelibraryfrombuildphase");
        validOptions.add("useforceloadlinkerflag");
        validOptions.add("usedomforandroidmanifest");
        validOptions.add("tbdformat");
        
        validOptions.add("outputdir");
        
        // Options for specifying various iOS products:
        validOptions.add("ipa");
        validOptions.add("appbundle");
        validOptions.add("signingidentity");
        validOptions.add("provisioningprofile");
        validOptions.add("entitlementsfile");        
        validOptions.add("executablename");

        validOptions.add("ios7orbelow");
        validOptions.add("atsoff");

        // Android options
        validOptions.add("apk");        // Android Package
        validOptions.add("androidsdk");
        validOptions.add("apiversion");        
        validOptions.add("keystore");   // -keystore file
        validOptions.add("storepass");  // -storepass password
        validOptions.add("keypass");    // -keypass password
        validOptions.add("alias");      // -alias alias
        
        validOptions.add("packageiterationdepth");
        
        // Force injection even if AspectJ warnings are present:
        validOptions.add("ignoreaspectjwarning");
        
        // Sign only:
        validOptions.add("codesignonly");
        
        // Options that are no longer used but are still accepted.
        deprecatedOptions = new HashSet<String>();
        // These names are not in validOptions; isDeprecatedOption is checked next to isKnownOption
        // so that they still parse.
        deprecatedOptions.add("mainfile");
        deprecatedOptions.add("appdelegatefile");
    }

    /**
     * getClass() names the logger after the concrete subclass, not after this abstract class.
     */
    protected Log log = LogFactory.getLog(getClass());  
        
    /** Command line arguments */
    protected String[] arguments;
    /**
     * Set at the end of readOptions; when it is false because no tokens were given, execute prints
     * the usage and stops.
     */
    protected boolean hasArguments;
    
    /** File system path to the project directory. */
    protected String projectPath;
    
    /**
     * Only registerApp assigns it here, setting it to the launch URL, and the localized messages
     * printed before that point receive whatever value it held.
     */
    protected String appName;
    
    /**
     * Read from the "url" option; validateUrl may cut it short, and configureRepository builds
     * repositoryServiceUrl from the result.
     */
    protected String cloudTestUrl;
    
    /**
     * Stays null when registration is skipped, because configureRepository returns before building
     * it.
     */
    protected String repositoryServiceUrl;  
    
    /**
     * These three are sent with every createObjectWithAuthentication call; tenant also serves as
     * the parent id for new objects.
     */
    protected String username;
    protected String password;
    protected String tenant;
    
    /**
     * Starts as DISABLED, so no report is sent unless readOptions changes it.
     */
    protected ErrorReportMode errorReportMode = ErrorReportMode.DISABLED;
    
    /** Name of the AppObject. */
    protected String appObjectName;
    
    /** Skip registration of the mobile app object? */
    protected boolean skipRegistration;

    /**
     * Decides multiPlatform only when a single project is found; two projects force it to true.
     */
    protected boolean universalApp;
    
    /**
     * Passed to RepositoryServiceClientFactory together with repositoryServiceUrl when the client
     * is built.
     */
    protected String httpUsername;
    protected String httpPassword;

    protected String proxyServer;
    /**
     * A value of 0 means the port was not given; configureRepository rejects a proxy server given
     * without a port.
     */
    protected int proxyPort;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String proxyDomain;
    /**
     * Set by configureRepository and then passed to InstrumentationUtils.applyProxySettings.
     */
    protected ProxyMode proxyModeValue;

    // Command line arguments.
    protected Map<String, String> parsedArguments;
    
    /**
     * The user has requested help.
     */
    protected boolean helpRequested;
    
    /**
     * Checked after helpRequested, so help takes priority when both are given.
     */
    protected boolean versionRequested;
    
    /**
     * Built in setArguments; calling execute without setArguments first leaves it null when a
     * message is logged.
     */
    protected MessageLogger messenger;
    
    /**
     * Called once per execute, and the result goes straight to PlatformTarget.detectProjects.
     */
    protected abstract ProjectRegistry createProjectRegistry();
    
    /**
     * processProject calls this after the project validates and its launch URL is worked out, and
     * before the preview build.
     */
    protected abstract void configureProject(PlatformTarget p);
    
    /**
     * Stays null until parseArguments has run.
     */
    public Map<String, String> getParsedArguments() {
        return parsedArguments;
    }
    
    /** 
     * Instruments all projects.  
     * 
     * @throws Exception
     */
    public void execute() throws Exception {
        // parseArguments ends by calling readOptions, so all the option fields are set before the
        // checks below.
        parseArguments();

        // An empty argument array counts as a request for help.
        if (helpRequested || !hasArguments) {
            printUsage();
            return;
        }
        
        if (versionRequested) {
            printVersion(); 
            return;
        }
        
        // May replace projectPath with the -ipa, -apk or -appbundle path, and may exit with status
        // 0 when the extension or the option count is wrong.
        validateInputSources();
                
        // The arguments are echoed only after parsing and the input checks have passed.
        log.info("\nStarting " + InstrumentationUtils.toolAbbreviation + " utility with following arguments:");

        // Values of password options are not logged.
        boolean isPassword = false;
        // Both the option and its value are hidden: for "-keypass s -alias k" only "-alias" and
        // "k" are logged, because "-keypass" sets the flag and "s" clears it.
        for (String arg : arguments) {
        	if (arg.startsWith("-") && isPasswordOption(arg)) {
        		isPassword = true;
        	} else if (isPassword) {
        		isPassword = false;
        	} else {
        		log.info(arg);
        	}
        }
        
        if (projectPath == null)
            projectPath = ".";
                
        // See if required information was omitted.
        if (validateOptions() == false) 
            return;

        // Returns the projects found under projectPath; the count decides what happens next.
        List<PlatformTarget> projects = PlatformTarget.detectProjects(projectPath, createProjectRegistry()); 
        // Zero projects, or more than two, stop the run with a localized message; neither case
        // exits the JVM.
        if (projects.size() == 0) {
            messenger.logInfo(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.NoProjectFound", new Object[]{appName}));
            log.error(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.NoProjectFound", new Object[]{appName}));
            return;
        }
        else if (projects.size() > 2) {
            messenger.logInfo(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.UnsupportedNumberOfProjects", new Object[]{appName}));
            log.error(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.UnsupportedNumberOfProjects", new Object[]{appName}));
            return;
        } 
        // With two projects the app is always multi-platform; with one it follows -universalapp.
        boolean multiPlatform = projects.size() == 2 ? true : universalApp;        
        // Null when -launchurl is absent; the first project then resolves its own URL in
        // processProject.
        String url = getStringOption(parsedArguments, "launchurl");
        boolean firstProject = true;
        
        // Each project after the first receives the previous project's launch URL as its launch
        // URL, so processProject treats it as specified and lowercases it.
        for (PlatformTarget project : projects) {
            // Starts each project with the reporter flag false, the same value that runPreview
            // restores after its preview build.
            project.initReporter(System.out, false);
            project.setOptions(parsedArguments);
            project.setMultiPlatform(multiPlatform);
            // processProject returns false only when validation fails; its other failures exit the
            // JVM and never come back here.
            if (!processProject(project, url, firstProject)) {
                return;
            }
            url = project.getLaunchUrl();
            firstProject = false;
        }
        
        // Only the first project is registered, and registerApp also sets appName to that
        // project's launch URL.
        registerApp(projects.get(0));
        
        // Runs on success; registerApp's failure paths shut the project down themselves before
        // exiting.
        for (PlatformTarget p : projects) {
            p.shutdown(); 
        }
    }
    
    /** 
     * Builds the project with backups and changes disabled, checks the
     * registration, then restores the previous settings.
     */
    private void runPreview(PlatformTarget p) throws Throwable {
        // Outside preview mode the reporter is switched to true for the preview build; in preview
        // mode only a notice is written.
        if (!InstrumentationUtils.dryRun) {
            p.initReporter(System.out, true);
        } else {
            messenger.logVerbose(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.PreviewMode", new Object[0]));
            log.info(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.PreviewMode", new Object[0]));
        }
        // The flags are saved so that the real build in processProject runs with the user's own
        // settings; the restore lines are reached only if build and registerApp return normally.
        boolean savedNoBackup = InstrumentationUtils.noBackup;
        boolean savedDryRun = InstrumentationUtils.dryRun;
        InstrumentationUtils.noBackup = true;
        InstrumentationUtils.dryRun = true;
        p.build();
        // With dryRun forced to true, registration here only checks Repository access and prints
        // no success message; execute registers again afterwards.
        registerApp(p);
        InstrumentationUtils.noBackup = savedNoBackup;
        InstrumentationUtils.dryRun = savedDryRun;
        p.initReporter(System.out, false);
    }
    
    /**
     * Creates the App Object in CloudTest unless registration is skipped.
     */
    protected void registerApp(PlatformTarget project) {
        // Falls back to the project's target name when no app object name was given.
        String objectName = appObjectName == null ?
        		project.getTargetName() : appObjectName;
        
        // Overwrites the field so that later messages use the project's launch URL.
        appName = project.getLaunchUrl();
        
        // Set by the "donotcreateapp" option or by validateInputSources when the bundled agent
        // package is used.
        if (!skipRegistration) {
            try {
                registerMobileApp(project, objectName);
            }
            catch (InstrumentationException instrumentationError) {
                // Registration failed; tell the customer to register the object manually.
                if (instrumentationError.getMessageID().equals("InstrumentationException.InvalidCredentials")) {
                    messenger.logInfo(invalidCredentialsMessage);
                    log.error(invalidCredentialsMessage);
                } else {
                    messenger.logInfo(instrumentationError.getMessage());
                    log.error(instrumentationError.getMessage());
                    
                    // The hint about manual registration is left out in preview mode, where no
                    // object would have been created anyway.
                    if (!InstrumentationUtils.dryRun) {
        	            messenger.logInfo(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Register.Configuration.ManuallyRegisterMobileAppObject", new Object[]{appName}));
        	            log.error(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Register.Configuration.ManuallyRegisterMobileAppObject", new Object[]{appName}));
                    }
                }
	            
                // shutdown still runs before exiting with status 2. Its own failure is only logged,
                // so the exit still happens.
                try {
                	project.shutdown(); 
        	    }
        	    catch (Exception e) {
        	        log.error("Exception received during shutdown call.", e);
        	    }
        	    
                // Status 2 marks a registration failure; the user sees only the localized messages
                // above.
                System.exit(2);
            }
    	    catch (Exception error) {    
    	        // Any other exception also reaches this block, including errors from building the
    	        // client and connection errors rethrown by registerMobileApp.
    	        messenger.logInfo(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Error.RegistrationException", new Object[]{error}));
    	        log.error(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Error.RegistrationException", new Object[]{ }), error);

    	        // As in the block above, preview mode leaves out the hint to register manually.
    	        if (!InstrumentationUtils.dryRun) {
    	            messenger.logInfo(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Register.Configuration.ManuallyRegisterMobileAppObject", new Object[]{appName}));
                	log.error(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Register.Configuration.ManuallyRegisterMobileAppObject", new Object[]{appName}));
    	        }
	            
    	        try {
                	project.shutdown(); 
    	        }
    	        catch (Exception e) {
    	            log.error("Exception received during shutdown call.", e);
    	        }
    	        
	            System.exit(2);
    	    }
    	    
            // Reached only when registerMobileApp returns normally; in preview mode it returns
            // after the access check, so no success message is printed.
            if (!InstrumentationUtils.dryRun) {
        	    messenger.logVerbose("App Object \"" + objectName + "\" representing your Application \"" + project.getTargetName() + "\" has been created in Repository.\n");
        	    log.info("App Object \"" + objectName + "\" representing your Application \"" + project.getTargetName() + "\" has been created in Repository.");
            }
        }
    }
    
    /**
     * Registers the application in the CloudTest server.
     * 
     * @param appName contains the name of the app object
     * @throws Exception contains any exception thrown by Concerto.
     */
    private void registerMobileApp(PlatformTarget target, String appName) throws Exception {        
        // Both flags must be true for the "already exists" exit below; the icon upload and the
        // creation steps set them.
        boolean objectAlreadyExists = false;
        boolean completed = false;
        com.dalnonex.common.repository.webservice.Object appIcon = null;
        
        // Built outside the try, so a failure here goes straight to registerApp's generic catch.
        RepositoryService remote = RepositoryServiceClientFactory.getRepositoryServiceClient(
                        repositoryServiceUrl, httpUsername, httpPassword);
        try {
	        // Preview mode only checks access and returns; no icon is uploaded and no object is
	        // created.
	        if (InstrumentationUtils.dryRun) {
	            verifyRepositoryAccess(remote);
	            return;
	        } else {
	            // Any failure in the icon step, including uploadIcon's InvalidCredentials
	            // exception, is only logged here, and appIcon stays null.
	            try {
			        File appIconFile = target.getIconFile();
			        if (appIconFile != null) {
			            appIcon = uploadIcon(target, appName, remote, appIconFile);
			        }
	            } 
	            catch (Exception e) {
	                log.error("Unable to upload app icon file.", e);
	            }
	            
	            // The icon object, or null, is passed on for the subclass to link to the app.
	            com.dalnonex.common.repository.webservice.Object mobileApp = createMobileAppObject(target, appName, remote, appIcon);
	        
                // A null result is logged as a warning, and target.configure is not called.
                if (mobileApp == null) {
                    log.warn("Failed to load the just-created mobile app from the Repository.");
                }
                else {
                    log.info("Created mobile app \"" + RepositoryPaths.join(mobileApp.getPath(), mobileApp.getName()) + 
                            "\" with ID " + mobileApp.getId());
                    
                    target.configure(mobileApp);
                }

		        // Marks that the server was reached and the creation went through.
		        completed = true;
	        }
        }
        catch (RepositoryFault remoteException) {
            // A name already taken leads to the message and exit below; the InstrumentationExceptions
            // thrown here go straight to registerApp, which exits with status 2.
            if (remoteException.getMessageID().equals("Repository.Service.InvalidCredentials")) {
        	    throw new InstrumentationException("InstrumentationException.InvalidCredentials");
            } else
		        if (remoteException.getMessageID().equals("PersistenceException.ConstraintViolation"))
			        objectAlreadyExists = completed = true;
		        else
                    throw new InstrumentationException("InstrumentationException.AutoRegistrationFailed", remoteException, new String [] {remoteException.getMessage()});
        }
        catch (InstrumentationException ie) {
            // The subclass signals a name that is already taken with this message id; any other
            // InstrumentationException is rethrown.
            if (ie.getMessageID().equals("InstrumentationException.AlreadyRegistered"))
                objectAlreadyExists = true;
            else
                throw ie;
            log.info("The Mobile app object name \"" + appName + "\" is already in use. Prompting the user to replace or ignore");
            completed = true;
        }
        catch (XFireRuntimeException ioe) {
            System.out.println(AppLocalizer.getLocalizedString("MakeAppTouchTestable.Error.CannotConnect", new Object[]{ioe}));
            
            throw ioe;
        }

        // If the connection to the server was successful and an app exists, then 
        // tell the user and stop.
        if (completed && objectAlreadyExists) {
            // Both the constraint-violation fault and the AlreadyRegistered exception lead here.
            System.out.println("The server already has an app named \"" + appName + "\"");
            
            // The hint is printed only when "overwriteapp" is in validOptions, which this class's
            // initializer does not add.
            if (isKnownOption("overwriteapp"))
                System.out.println("Use the \"-overwriteapp\" parameter if you want to replace it.");
            
            // Uses the same exit status 2 as the other registration failures.
            System.exit(2);
        }
    }
        
    /**
     * May return null, which is logged as a warning. To report a taken name it may throw a
     * RepositoryFault with a constraint-violation id, or an InstrumentationException with the
     * AlreadyRegistered id.
     */
    protected abstract com.dalnonex.common.repository.webservice.Object createMobileAppObject(PlatformTarget target, String appName, RepositoryService remote, com.dalnonex.common.repository.webservice.Object appIcon) throws Exception;

    /**
     * Uploads the app icon to the Repository as a PNG image object.
     * 
     * @return the image object, or null if the icon could not be read
     * @throws Exception
     */
    private com.dalnonex.common.repository.webservice.Object uploadIcon(PlatformTarget target, String appName, RepositoryService remote, File appIconFile) throws Exception {
        // Every attempt passes tenant as the parent, because parentId changes only after a
        // successful create, and that ends the loop.
        String parentId = tenant;
        com.dalnonex.common.repository.webservice.Object appIcon = null;
        // ImageIO.read returns null when no installed reader can decode the file, which leads to
        // the else branch below.
        BufferedImage originalImage = ImageIO.read(appIconFile);
        if(originalImage != null)
        {
        	ByteArrayOutputStream toPng = new ByteArrayOutputStream();
        	// The image is re-encoded as PNG whatever its source format, which is why the mime
        	// type is fixed to image/png.
        	ImageIO.write(originalImage, "png", toPng);
        	byte[] appIconData = toPng.toByteArray();

			appIcon = new com.dalnonex.common.repository.webservice.Object();
			appIcon.setType("image");
			appIcon.setBinaryData(appIconData);
			appIcon.setPath("/");
			// fileSize is the byte count of the PNG data, not of the source file, and fileName
			// keeps the source file's own name.
			appIcon.setAttributes(new Attribute[] {new Attribute("mimeType", "image/png"),new Attribute("fileSize", Integer.toString(appIconData.length)),new Attribute("fileName", appIconFile.getName())});
			 
			// Retry with a numbered name while the name is already taken.
			boolean objectCreated = false;
			// Names go "App_icon.png", then "App_icon1.png" and "App_icon2.png"; index 0 adds no
			// number.
			int appIndex = 0;
			while(!objectCreated) {
				try {
					appIcon.setName(appName+"_icon"+(appIndex > 0 ? Integer.valueOf(appIndex) : "")+".png");	
					
					// The parentId line below keeps the returned id only when tenant is null.
					parentId = remote.createObjectWithAuthentication(parentId, username, password, appIcon, false);
					parentId = tenant == null ? parentId : tenant;
					objectCreated = true;
				} catch (RepositoryFault remoteException)  {
					if(remoteException.getMessageID().equals("Repository.Service.InvalidCredentials"))   {
						throw new InstrumentationException("InstrumentationException.InvalidCredentials");
					} else if(remoteException.getMessageID().equals("PersistenceException.ConstraintViolation")) {
						// Only a constraint violation repeats the loop, each time with the next
						// number in the name.
						appIndex++;
					} else {
						// Other faults print a message, plus a size hint for ImageTooLarge, and
						// end the upload.
						System.out.println("\nException while creating image object: " + remoteException.getLocalizedMessage());
						if (remoteException.getMessageID().equals("PersistenceException.ImageTooLarge")) {
							System.out.println(iconTooLargeMessage);
						}
						System.out.println(iconUploadFailedMessage);
						// The object returned here was built locally but not stored by the server.
						return appIcon;
					}
				}
			}
		} else {
			// An unreadable image gives a null result, so the app object is created without an
			// icon.
			log.error("App icon image could not be read.  Will not upload icon.");
		}
        
        return appIcon;
    }
    
    /**
     * Verifies that read/write access to the Repository exists.
     * 
     * @param remote contains the remote interface for the web services
     * @throws Exception thrown if the server rejects the access
     */
    private void verifyRepositoryAccess(RepositoryService remote) throws Exception {
        // Verify Repository access without actually creating the app object.
        // We do this by attempting to create an object of an invalid type.
        try {
            // An empty object is sent so that the server rejects it by type. If the server reports
            // InvalidCredentials, that fault is rethrown to registerMobileApp, which maps it.
            com.dalnonex.common.repository.webservice.Object o = new com.dalnonex.common.repository.webservice.Object();
            remote.createObjectWithAuthentication(tenant, username, password, o, false);
        }
        catch (RepositoryFault remoteException) {
	        // The test invocation of createObject() will always fail.  This is
	        // expected.  As long as the server throws an exception about the
	        // object being of an invalid type, then we're safe to continue.
		    if (!remoteException.getMessageID().equals("Repository.Service.InvalidObjectType"))
		        throw remoteException;
        }
    }

    /** An option whose name contains "pass" (any case) holds a password, whose value is never logged. */
    private static boolean isPasswordOption(String name) {
        // Case-insensitive: "-StorePass", "keypass", "httppassword" and "password" all match.
        return name.toLowerCase().contains("pass");
    }

    /** Returns the value of an option, or null if it is missing. */
    protected final String getStringOption(Map<String, String> options, String name) {
    	// A flag given without a value is stored as a null value, so it returns null just as a
    	// missing option does.
    	String value = null;
    	if (options.containsKey(name)) {
        	value = options.get(name);
        	// Values of password options are not logged.
        	log.debug("\"" + name + "\" = " + (isPasswordOption(name) ? "(not logged)" : value));
        } else {
        	log.debug("\"" + name + "\" = (missing)");
        }
    	return value;
    }
    
    protected final boolean getBooleanOption(Map<String, String> options, String name) {
    	if (options.containsKey(name)) {
        	String value = options.get(name);
        	log.debug("\"" + name + "\" = " + value);
        	// A bare flag counts as true; "true", "yes" and "y" in any case count as true, and any
        	// other text such as "1" or "no" counts as false.
        	return value == null || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y"); 
        } else {
        	log.debug("\"" + name + "\" = (missing)");
        	return false;
        }
    }
    
    protected final int getIntOption(Map<String, String> options, String name) {
        // A missing or bare option gives 0; text that is not a number throws NumberFormatException
        // out of readOptions, e.g. "-proxyport 8080" gives 8080.
        String value = getStringOption(options, name);
        if (value == null)
            return 0;
        else
            return Integer.parseInt(value);
    }
    
    /**
     * Verifies that the user has provided all required information.
     * 
     * @return true if a valid set of options was provided.
     */
    protected boolean validateOptions()   {
        // Subclasses may override this; the base version also applies the proxy settings as a side
        // effect of configureRepository.
        return configureRepository();
    }
    
    /**
     * Writes one "key=value" line per system property, sorted by key and ended with CRLF, into a
     * plain-text attachment.
     */
    private void addSystemProperties(ErrorReport report) {
        Properties props = System.getProperties();
        List<String> keys = new ArrayList<String>(UncheckedCast.collection(props.keySet()));
        Collections.sort(keys);
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.get(i);
            sb.append(key);
            sb.append('=');
            sb.append(props.get(key));
            sb.append("\r\n");
        }
        
        report.addAttachment(new Attachment("system.properties.txt", "text/plain", sb.toString()));
    }
    
    /**
     * The machine is disconnected in finally once it has connected; any failure adds a note
     * instead of stopping the report.
     */
    private void addDemographics(StringBuilder sb) {
        try {
            Machine machine = Machine.getLocalMachine();
            machine.connect();
            try {
                MachineDiagnostics d = machine.getDemographics();
                sb.append("System demographics:\r\n");
                sb.append(d.toString());
            }
            finally {
                machine.disconnect();
            }
        }
        catch (Exception ex) {
            log.error("Failed to include demographics in error report.", ex);
            sb.append("Unable to obtain system demographics (" + ex.getMessage() + ").");
        }
    }
    
    /**
     * Returns false only when validation fails; every Throwable after that ends in System.exit(2)
     * from the catch block.
     */
    private boolean processProject(PlatformTarget project, String url, boolean isFirstProject) throws Exception {
        try {
            if (!project.validate())
                return false;

            boolean urlSpecified = false;
            
            if (url == null) {
                url = project.resolveLaunchUrl() + "://";
                urlSpecified = false;
            }
            else
                urlSpecified = true;
            
            // First project with a resolved URL gives false; a URL from -launchurl, or any later
            // project, gives true.
            boolean lowercase = urlSpecified == true ? true : !isFirstProject;
            
            // setLaunchUrl runs after runPreview, so the preview build and its registration check
            // see the project's launch URL as it was before this call.
            configureProject(project);
            runPreview(project);
            
            if (url != null) {
                project.setLaunchUrl(url);
                project.setLowercaseUrl(lowercase);
            }
                                    
            // In preview mode the build inside runPreview is the only one.
            if (!InstrumentationUtils.dryRun) 
                project.build();
            
            return true; 
        }
        catch (Throwable throwable) {
            boolean sendReport = true;
            String errMessage = null;
            
            // The message of these exceptions is meant for customers.
            if (throwable instanceof InstrumentationException) {
                // InstrumentationException messages are meant for users, so no stack trace is
                // printed and no report is sent.
                messenger.logInfo("\n");
                errMessage = throwable.getMessage();
                messenger.logInfo(errMessage);
                log.error("Exception thrown: ", throwable);
                sendReport = false;
            }
            else {
                // Falls back to the class name when there is no message, so the localized text
                // never shows "null".
                errMessage = throwable.getMessage();

                if (errMessage == null) {
                    errMessage = throwable.getClass().getName();
                }
                
                messenger.logInfo(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.Error.ExceptionThrown", new Object[]{errMessage}));
                throwable.printStackTrace(System.out);
                log.error("Exception thrown: ", throwable);
            }

            // On failure the order is: cleanup, optional error report, shutdown, then exit with
            // status 2.
            project.cleanup();
            
            // The error report comes after cleanup and before shutdown; how much it sends depends
            // on errorReportMode.
            if (sendReport)
                sendErrorReport(AppLocalizer.getLocalizedString(InstrumentationUtils.appName + ".Project.Configuration.Error.ExceptionThrown", new Object[]{errMessage}));
            
            project.shutdown();
            
            System.exit(2);
            return true;
        }
    }
    
    /**
     * Tokens pair up as option and value. For "-project /p -nobackup -alias k" the map becomes
     * project=/p, nobackup=null, alias=k. An unknown option prints the usage and exits with status
     * 0, and a repeated option keeps its last value.
     */
    public void parseArguments() {
        // Values of password options are not logged: the token after an option containing "pass".
        String[] loggedArguments = arguments.clone();
        // Starts at 1 because it looks back at the token before: "-storepass", "x" becomes
        // "-storepass", "(not logged)".
        for (int i = 1; i < loggedArguments.length; i++)
            if (loggedArguments[i - 1].startsWith("-") && isPasswordOption(loggedArguments[i - 1]))
                loggedArguments[i] = "(not logged)";
        log.debug("Arguments: " + Arrays.toString(loggedArguments));

        parsedArguments = new HashMap<String, String>();
        boolean expectValue = false;
        String optionName = null;
        for (String argument : arguments) {
            // Every token that starts with "-" is read as an option, so a value cannot begin with
            // "-".
            if (argument.startsWith("-")) {
                // The option before this one got no value and is stored with null, which makes it
                // a true flag.
                if (expectValue) {
                    parsedArguments.put(optionName, null);
                }
                
                // The token is lowercased before the lookup, so option names are case-insensitive.
                argument = InstrumentationUtils.stripPrefix(InstrumentationUtils.stripPrefix(argument.toLowerCase(), "--"), "-");
                if (!isKnownOption(argument) && !isDeprecatedOption(argument)) {
                    System.out.println("\nUnsupported argument: " +argument+ "\n\n");
                    printUsage();
                    System.exit(0);                    
                }
                // <option-name>
                optionName = argument;
                expectValue = true;
            }
            else {
                // A value with no option before it goes to stderr and is dropped.
                if (!expectValue) {
                    System.err.println("Ignoring unrecognized parameter \"" + argument + "\".");
                }
                else if (isDeprecatedOption(optionName)) {
                    String msg = "\"" + optionName + "\" parameter is now deprecated.";
                    log.info(msg);
                    System.out.println(msg);
                }
                else {
                    parsedArguments.put(optionName, argument);
                }
                expectValue = false;
            }
        }
        
        // A trailing option with no value becomes a bare flag with null.
        if (expectValue) {
            parsedArguments.put(optionName, null);
        }
        
        if (log.isDebugEnabled()) {
            Map<String, String> loggedOptions = new HashMap<String, String>(parsedArguments);
            // Only non-null values of password options are masked; bare flags still show as null.
            loggedOptions.replaceAll((key, value) -> isPasswordOption(key) && value != null ? "(not logged)" : value);
            log.debug("Parsed arguments: " + loggedOptions);
        }             
        
        // Converts the parsed map into fields; it must run after the map is complete.
        readOptions();
    }
    
    /**
     * Must be called before execute or parseArguments, which both read arguments and use
     * messenger.
     */
    public void setArguments(String[] arguments) {     
        this.arguments = arguments;
        // Each call replaces the message logger with a new one that writes to System.out.
        messenger = new VerboseLogger(System.out);
    }
    
    /**
     * Reads and stores command line options.  These options are validated
     * afterwards.
     */
    protected void readOptions()  {                
        helpRequested = getBooleanOption(parsedArguments, "help"); 
        versionRequested = getBooleanOption(parsedArguments, "version");
        
        projectPath = getStringOption(parsedArguments, "project");
        cloudTestUrl = getStringOption(parsedArguments, "url");
        tenant = getStringOption(parsedArguments, "tenant"); 
        username = getStringOption(parsedArguments, "username");
        password = getStringOption(parsedArguments, "password");
        appObjectName = getStringOption(parsedArguments, "appobjectname");
        skipRegistration = getBooleanOption(parsedArguments, "donotcreateapp");        
        universalApp = getBooleanOption(parsedArguments, "universalapp");
        // These set static flags in InstrumentationUtils rather than fields of this object.
        InstrumentationUtils.noBackup = getBooleanOption(parsedArguments, "nobackup");
        InstrumentationUtils.dryRun = getBooleanOption(parsedArguments, "previewmode");
        
        // Order matters: reporterrors is checked last, so SPECIAL wins when both flags are given.
        if (getBooleanOption(parsedArguments, "donotreporterrors"))
            errorReportMode = ErrorReportMode.DISABLED;
        
        if (getBooleanOption(parsedArguments, "reporterrors")) 
            errorReportMode = ErrorReportMode.SPECIAL;     
        
        httpUsername = getStringOption(parsedArguments, "httpusername");
        httpPassword = getStringOption(parsedArguments, "httppassword");
        proxyServer = getStringOption(parsedArguments, "proxyserver"); 
        proxyPort = getIntOption(parsedArguments, "proxyport");
        proxyUsername = getStringOption(parsedArguments, "proxyusername");
        proxyPassword = getStringOption(parsedArguments, "proxypassword");
                
        // Counts the raw tokens, so even an ignored stray token counts as having arguments.
        hasArguments = arguments.length > 0;
    }
    
    /**
     * The extension checks are case-sensitive, so "App.IPA" is rejected with exit status 0.
     */
    private void validateInputSources() {
        String ipa = getStringOption(parsedArguments, "ipa");
        String appBundle = getStringOption(parsedArguments, "appbundle");
        String apk = getStringOption(parsedArguments, "apk");
        boolean useTouchTestAgent = getBooleanOption(parsedArguments, "touchtestagent");
        
        if (ipa != null) {
            if (!ipa.endsWith(".ipa")) {
                System.out.println("\"-ipa\" parameter only accepts files with an \".ipa\" file extension.");
                System.exit(0);
            }
        }
        
        if (appBundle != null) {        
           // File.getName ignores a trailing separator, so "/build/My.app/" passes the ".app"
           // check.
           File appBundleFile = new File(appBundle);
            if (!appBundleFile.getName().endsWith(".app")) {
                System.out.println("\"-appbundle\" parameter only accepts files with an \".app\" file extension.");
                System.exit(0);
            }
        }
        
        if (apk != null) {
            if (!apk.endsWith(".apk")) {
                System.out.println("\"-apk\" parameter only accepts files with an \".apk\" file extension.");
                System.exit(0);
            }
        }
        
        // Exactly one of -project, -appbundle, -ipa, -apk or the agent flag must be given; the
        // source options overwrite projectPath with their path.
        int optionCount = 0;
        if (projectPath != null) { 
            optionCount++;
        }
        if (appBundle != null) {
            optionCount++;
            projectPath = appBundle;
        }
        if (ipa != null) {
            optionCount++;
            projectPath = ipa;
        }
        if (apk != null) {
            optionCount++;
            projectPath = apk;
        }
        if (useTouchTestAgent) {
            optionCount++;
            
            try {
                // The agent package is looked up beside the tool's jar, under "ios", and no app
                // object is registered for it.
                projectPath = InstrumentationUtils.getJarDirectory() + File.separator + "ios" + File.separator + "TouchTestAgent.ipa";
            } catch(Exception e) {
                System.out.println("Unable to find TTA IPA.");
                log.error("Unable to find TTA IPA.", e);
                System.exit(0);
            }
            this.skipRegistration = true;
        }
        
        // Both zero sources and more than one exit with status 0 after the message.
        if (optionCount != 1) {
            System.out.println("Choose only one of the following arguments: -project, -ipa, -apk, -appbundle or -touchtestagent.");
            System.exit(0);
        }
    }
    
    /** Prints the usage text. */
    protected final void printUsage() {
        System.out.println(usageText);
    }
    
    /**
     * Verifies that all required information is present.
     * 
     * @return True if all information is available, false if they are missing;
     */
    private boolean configureRepository() {
        // Skipping registration skips every check below, including the proxy setup.
        if (skipRegistration)
            return true;
        
        // The checks run in a fixed order and stop at the first missing item, so only one message
        // is printed per run.
        if (cloudTestUrl == null) {
            System.out.println("Missing URL; use the \"-url\" parameter."); 
            return false;
        }     
        
        if (!validateUrl()) {
            return false;
        }
        
        repositoryServiceUrl = cloudTestUrl + "/services/hessian/RepositoryService";
        
        if (username == null) {
            System.out.println("Missing user name; use the \"-username\" parameter."); 
            return false;
        }
        
        if (password == null) {
            System.out.println("Missing password; use the \"-password\" parameter."); 
            return false;
        }
        
        // A proxy server needs a port; proxy credentials are optional.
        if ((proxyServer != null) && (proxyPort == 0)) {
            System.out.println("Missing proxy port number; use the \"-proxyport\" parameter.");
            return false;
        }
            
        // applyProxySettings runs in both cases, with whichever mode was chosen.
        if (proxyServer != null) {
            proxyModeValue = ProxyMode.USE_SPECIFIC_HTTP_PROXY;
            InstrumentationUtils.applyProxySettings(proxyModeValue, proxyServer, proxyPort, 
                    proxyUsername, proxyPassword, proxyDomain);
        }
        else {
            proxyModeValue = ProxyMode.DO_NOT_USE_PROXY;
            InstrumentationUtils.applyProxySettings(proxyModeValue, proxyServer, proxyPort, 
                    proxyUsername, proxyPassword, proxyDomain);            
        }
        
        return true;
    }
    
    /**
     * Validates the cloudtest site URL. Truncates if the URL points to the service layer,
     * like for example http://127.0.0.1/concerto/services/public/TouchTestAccount.
     * @return True if the url if valid.
     */
    protected boolean validateUrl() {
        try {
            if (cloudTestUrl.contains("concerto")) {
                int servicesIndex = cloudTestUrl.indexOf("concerto");
                cloudTestUrl = cloudTestUrl.substring(0, servicesIndex + "concerto".length());
            }
            // Builds a URL only to check its syntax; no connection is made.
            new URL(cloudTestUrl);
        }
        catch (MalformedURLException ex) {
            System.out.println("Invalid URL (" + ex.getMessage() + ")");
            return false;
        }
        return true;
    }

    private void printVersion() {
        System.out.println("Utility Version: " + Branding.getVersionNumber());
    }

    /**
     * Returns the contents of the given file.
     */
    private byte[] readFileBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte per call through a buffered stream and collects every byte in memory.
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }
    
    /**
     * Gets the path of the instrumentation log file
     * @return the log file path
     */
    private String getLogFilePath() {
        String codeSourcePath;
        String logFilePath = "";
        
        // The code source location of the class, which is the jar path when the tool runs from a
        // jar.
        codeSourcePath = 
            getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        
        try {
            // Decoding turns URL escapes such as "%20" back into plain characters before the
            // suffix check.
            logFilePath = URLDecoder.decode(codeSourcePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to obtain " + InstrumentationUtils.appName + " jar file path.", e);
        }
        
        // Only a path ending in "<toolName>.jar" yields a log path, the log beside the jar:
        // "/opt/jars/X.jar" becomes "/opt/jars/X.log". Otherwise "" is returned, which
        // sendErrorReport treats as a missing log.
        if (logFilePath.endsWith(InstrumentationUtils.appName + ".jar"))
            logFilePath = logFilePath.substring(0, logFilePath.length() - "jar".length()) + "log";
        else
            logFilePath = "";
        
        return logFilePath;
    }

    /**
     * Creates a new zip archive holding the given file
     * @param inFile the file
     * @return the zip archive
     */
    private File zipFile(File inFile, String extension) throws IOException {
        // The archive is written next to its input, e.g. "a.log" gives "a.log.zip", and any
        // existing file with that name is deleted first.
        File zippedFile = new File(inFile.getAbsolutePath() + extension);
        
        if (zippedFile.exists())
            zippedFile.delete();
        
        ZipOutputStream outStream = new ZipOutputStream(new FileOutputStream(zippedFile));
        byte[] buf = new byte[1024];
        FileInputStream inStream = new FileInputStream(inFile);
        
        // The archive holds a single entry named after the input file, without its directory.
        outStream.putNextEntry(new ZipEntry(inFile.getName()));
        
        int len;
        // Copies through a 1024-byte buffer until read returns -1.
        while ((len = inStream.read(buf)) >= 0) {
            outStream.write(buf, 0, len);
        }
        
        outStream.closeEntry();
        outStream.close();
        inStream.close();
        
        return zippedFile;
    }
    
    /**
     * Sends an error report
     * @param errorMessage the error message to report
     */
    private void sendErrorReport(String errorMessage) {
        // This hint and the list of backup files are printed even when reporting is DISABLED, as
        // long as backups are enabled.
        if (errorReportMode != ErrorReportMode.SPECIAL && !InstrumentationUtils.noBackup) {
            System.out.println("\nUsers encountering errors while using MakeAppTouchTestable utility can use the -reporterrors flag to send an error report.");
            
            File backupDirectory = new File(InstrumentationUtils.getBackupDir() == null ? "" : InstrumentationUtils.getBackupDir());
            
            if (backupDirectory.exists() && backupDirectory.isDirectory()) {
                System.out.println("The following files will be sent along with your error report:");
                for (File file : backupDirectory.listFiles())
                    System.out.println(file.getAbsolutePath());
            }
        }
        
        // Stops here when reporting is DISABLED; only the messages above are printed.
        if (errorReportMode == ErrorReportMode.DISABLED)
            return;
            
        System.out.println("\nReporting the error.");
        
        // The generic prefix is removed so the report carries only the specific message.
        String unexpectedErrorPrefix = "Unexpected error, cannot proceed. ";
        if (errorMessage.contains(unexpectedErrorPrefix))
            errorMessage = errorMessage.replace(unexpectedErrorPrefix, "");
        
        try {
            StringBuilder sb = new StringBuilder();

            // get instrumentation log
            String logFilePath = getLogFilePath();            
            boolean isLogFileOk = true;
            
            // An empty path from getLogFilePath names no existing file, so the report notes the
            // missing log and attaches nothing.
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                isLogFileOk = false;
                sb.append("\r\n\r\n");
                sb.append(InstrumentationUtils.appName + " log file could not be found.");
            }
            
            sb.append("\r\n\r\n");
            
            sb.append("CloudTest URL: " + cloudTestUrl + "\r\n");
            
            sb.append("\r\n\r\n");
            
            addDemographics(sb);
            
            String computerName = "Could not lookup hostname";
            
            // A failed host name lookup is ignored and the placeholder text is kept.
            try {
                computerName = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e) {
            }    
            
            ServerErrorDetails server = new ServerErrorDetails();
            server.setConcertoBuild("8244.293");
            server.setHostname(computerName);
            // Falls back to the operating system user when no -username was given; the tenant
            // falls back to an empty string.
            server.setUsername((username != null) ? username : System.getProperty("user.name"));
            server.setTenant((tenant != null) ? tenant : "");    

            ClientErrorDetails client = new ClientErrorDetails();
            client.setErrorType("server");
            client.setServerExceptionMessage(InstrumentationUtils.appName + ": " + errorMessage);
            
            ErrorReportBean reportBean = new ErrorReportBean(null, client, server);
            ErrorReport report = new ErrorReport(reportBean, sb.toString());

            if (isLogFileOk) {    
                // The zipped log is marked for deletion when the JVM exits, after its bytes have
                // been read into the attachment.
                File zippedLogFile = zipFile(logFile, ".zip");
                zippedLogFile.deleteOnExit();
                byte[] logFileData = readFileBytes(zippedLogFile);
                report.addAttachment(new Attachment(InstrumentationUtils.appName + ".log.zip", "application/zip", 
                        logFileData));	
            }            
            
            File backupDirectory = new File(InstrumentationUtils.getBackupDir() == null ? "" : InstrumentationUtils.getBackupDir());
            
            // Sub-directories are skipped; each file sent is zipped beside its original and
            // attached as "<name>.bak.zip".
            if (!InstrumentationUtils.noBackup && backupDirectory.exists()) {
                for (File file : backupDirectory.listFiles()) 
                    if (!file.isDirectory()) {
            		    boolean sendFile = false;
            		    
            		    // In modes other than SPECIAL only "tiapp.xml" files are sent; SPECIAL
            		    // sends every file.
            		    if (file.getName().contains("tiapp.xml") || errorReportMode == ErrorReportMode.SPECIAL)    
            		        sendFile = true;
            		    
            		    if (sendFile == true) {
            		        System.out.println("Error report includes file: " + file.getAbsolutePath());
            			    File originalFile = new File(file.getAbsolutePath());
            			    File zippedOriginalFile = zipFile(originalFile, ".zip");
            			    zippedOriginalFile.deleteOnExit();
            			    byte[] zippedOriginalFileData = readFileBytes(zippedOriginalFile);
                		    report.addAttachment(new Attachment(originalFile.getName() + ".bak.zip", "application/zip", 
                            	zippedOriginalFileData));
            		    }
            	    }
            }
            
            addSystemProperties(report);
            
            // Any failure while building or submitting the report is only logged, so
            // processProject goes on to shutdown and exit.
            report.submit();
        }
        catch (Exception ex) {
            log.error("Failed to submit error report.", ex);
        }
    }
    
    /**
     * Checks whether a given option is supported.
     */
    public static boolean isKnownOption(String optionName) {
        // Lowercases the name, so the lookup ignores case.
        return validOptions.contains(optionName.toLowerCase());
    }

    /**
     * Some options are now obsolete.  This allows us to display 
     * "This parameter is deprecated" instead of "This parameter is not 
     * valid".
     */
    public static boolean isDeprecatedOption(String optionName) {
        // Lowercases the name like isKnownOption; parseArguments uses this to accept the options
        // in deprecatedOptions.
        return deprecatedOptions.contains(optionName.toLowerCase());
    }
        
    /**
     * Localized once when the class loads, after the static block, and printed later by
     * uploadIcon.
     */
    private static final String iconTooLargeMessage = AppLocalizer
        .getLocalizedString(
            "MakeAppTouchTestable.Register.Configuration.Error.IncreaseMaxImageUploadSize", new Object[0]);
         
    private static final String iconUploadFailedMessage = AppLocalizer.getLocalizedString(
    		"MakeAppTouchTestable.Register.Configuration.Error.UnableToUploadIcon",	new Object[0]);
             
    /**
     * Printed by registerApp when the mapped InvalidCredentials exception reaches it.
     */
    private static final String invalidCredentialsMessage = AppLocalizer.getLocalizedString(
    		"MakeAppTouchTestable.Register.Configuration.Error.InvalidCredentials", new Object[0]); 
}
