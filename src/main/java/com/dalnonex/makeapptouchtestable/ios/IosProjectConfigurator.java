/*
 * Makes an Xcode project TouchTest-ready through the PlatformTarget lifecycle. validate reads the
 * options and resolves the project directory, app name, project.pbxproj path, target id and driver
 * source directory, returning false after logging any problem. build then checks permissions and
 * SDK support and copies the driver directory into the project, backing up any earlier copy. It
 * runs a ProjectInstrumenter on the target, adopts that target's URL scheme as the launch URL, and
 * writes or updates the Automation scheme file. build depends on the fields set by validate, and
 * getIconFile and getAppDescriptor depend on targetConfigurator, which build sets. cleanup
 * restores backups unless InstrumentationUtils.noBackup is set, and also does so in a dry run.
 */
package com.dalnonex.makeapptouchtestable.ios;

import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.common.app.descriptor.AppDescriptor;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlUtilities;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.xcodeproj.PbxprojParser;
import com.dalnonex.makeapptouchtestable.xcodeproj.ProjectInstrumenter;
import com.dalnonex.lib.common.io.file.util.FileOperations;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Configures an Xcode project and its target for TouchTest.
 *
 */
public class IosProjectConfigurator extends PlatformTarget
{

    /**
     * The .xcodeproj folder name without its suffix, set by resolveProjectPath; getTargetName
     * returns this value, not the Xcode target's name.
     */
    protected String appName;

    /**
     * Absolute directory that contains the .xcodeproj folder, without a trailing separator.
     */
    protected String projectDir;

    /**
     * Destination of the driver copy: projectDir plus "TouchTestDriver". Backup, restore and the
     * instrumenter all use this path.
     */
    protected String driverProjectDir;

    /**
     * Created in build and used there only for the SDK check.
     */
    private PbxprojParser pbxProject;

    /**
     * The target's object id in project.pbxproj, not its name. It is set either by resolveTarget
     * or by the single-target lookup in validate.
     */
    protected String targetId;

    /**
     * The -project option exactly as given. The trimming in resolveProjectPath works on a local
     * copy, so pbxprojPath and the scheme directory are built from this untrimmed value.
     */
    private String projectPath;

    private String targetName;

    /**
     * Source of the driver files; when -driverdir is absent, validate defaults it to a
     * TouchTestDriver folder beside the jar.
     */
    private String driverDir;

    /**
     * Directory that holds ios/Automation.xcscheme; updateSchemes defaults it to the jar
     * directory.
     */
    private String schemeDir;

    /**
     * Base URL from -url; "/touchtest" is appended to it before it goes into the scheme file.
     */
    private String testUrl;

    private static final String PBXPROJ_FILE_NAME = "project.pbxproj";

    /**
     * pbxprojPath
     */
    protected String pbxprojPath;


    /**
     * Null until configureTarget finishes instrumenting. build, updateSchemes, getIconFile and
     * getAppDescriptor dereference it, while cleanup checks it first.
     */
    protected ProjectInstrumenter targetConfigurator;

    @Override
    public String getAppId()
    {
        // Fixed id for this platform; getAppDescriptor widens it to "iOS,Android" for
        // multi-platform apps.
        return "iOS";
    }

    /**
     * getDriverDirName()
     *
     * @return driver dir name
     */
    public String getDriverDirName()
    {
        return "TouchTestDriver";
    }

    /**
     * validate()
     *
     * @return Boolean
     * @throws Exception
     */
    @Override
    public boolean validate() throws Exception
    {
        // Fails fast on any other OS by returning false, which lets the caller report an invalid
        // setup instead of handling an exception.
        if (!InstrumentationUtils.isMacOs())
        {
            /**
             * iOS target is only supported in a Mac environment...
             */
            reporter.logInfo("iOS Project processing is only available on a Mac operating system.");
            log.error("iOS Project processing is only available on a Mac operating system.");
            return false;
        }

        // Every option is read before any check runs. launchUrl is an inherited field and may
        // later be replaced in build.
        projectPath = getOption("project");
        targetName = getOption("target");
        driverDir = getOption("driverdir");
        schemeDir = getOption("schemedir");
        launchUrl = getOption("launchurl");

        // Supplying -launchurl switches the superclass to lowercase URL handling.
        if (launchUrl != null)
        {
            super.setLowercaseUrl(true);
        }

        testUrl = getOption("url");

        // Only -project is mandatory; the target and both directories have fallbacks below.
        if (projectPath == null)
        {
            /**
             * Project path is required...
             */
            reporter.logInfo("Missing Xcode project path; use the \"-project\" parameter.");
            log.error("Missing Xcode project path; use the \"-project\" parameter.");
            return false;
        }

        /**
         * verify the project dir...
         */
        if (!resolveProjectPath(projectPath))
        {
            // resolveProjectPath has already logged the reason.
            return false;
        }

        // This must be set before resolveTarget and getSingleTarget, because both parse this file.
        pbxprojPath = projectPath + File.separator + PBXPROJ_FILE_NAME;

        if (targetName != null)
        {
            if (!resolveTarget(targetName))
            {
                return false;
            }
        }
        else
        {
            // getSingleTarget returns "" whenever the project has anything other than exactly one
            // target, so zero targets also lands in this branch.
            final String target = XcodeProjectHelper.getSingleTarget(pbxprojPath);

            if (target.isEmpty())
            {
                reporter.logInfo("Project has multiple targets; use the \"-target <name>\" parameter.");
                log.error("Project has multiple targets; use the \"-target <name>\" parameter.");
                return false;
            }
            else
            {
                targetId = target;
            }
        }

        // Example: with the jar in /opt/tool, the default driver directory is
        // /opt/tool/TouchTestDriver.
        if (driverDir == null)
        {
            String jarDir = InstrumentationUtils.getJarDirectory();
            driverDir = jarDir + File.separator + getDriverDirName();

        }

        /**
         * Verify that the driver directory exists
         */
        if (!(new File(driverDir)).exists())
        {
            // The driver directory is checked only for existence here; a missing one stops
            // validation.
            reporter.logInfo("\n" + getDriverDirName() + " directory has been moved or deleted. Cannot proceed.");
            log.error(getDriverDirName() + " directory has been moved or deleted. Cannot proceed.");
            return false;
        }

        return true;
    }

    /**
     * Step order matters: permission check, SDK check, driver copy, target instrumentation,
     * launch-URL override, scheme update, then the dry-run revert.
     */
    @Override
    public void build() throws Exception
    {
        // Relies on validate having set projectDir and pbxprojPath.
        InstrumentationUtils.verifyReadWritePermissions(new File(projectDir));

        // The project file is parsed afresh here; validate's helper lookups do not keep a parser.
        pbxProject = new PbxprojParser(pbxprojPath);

        if (!pbxProject.isSdkVersionSupported(targetId))
        {
            // Stops before anything in the project has been copied or changed.
            throw new InstrumentationException(InstrumentationException.SDK_VERSION_NOT_SUPPORTED);
        }

        /**
         * copy the driver directory to the app's directory...
         */
        copyDriverLibraries();

        // In a dry run no launch URL is resolved, so the instrumenter receives null.
        String _launchUrl = null;

        if (!InstrumentationUtils.dryRun)
        {
            _launchUrl = super.resolveLaunchUrl();
        }

        reporter.logVerbose("\nConfiguring Target in Xcode Project...");
        log.info("Configuring Target in Xcode Project.");
        configureTarget(_launchUrl);

        // Must follow configureTarget, which is what sets targetConfigurator. A URL scheme from
        // the target replaces launchUrl as "<scheme>://", and getLaunchUrl and getAppDescriptor use
        // that value.
        String urlScheme = targetConfigurator.getUrlTypes();

        if (urlScheme != null)
        {
            launchUrl = urlScheme + "://";
        }

        updateSchemes();

        // A dry run undoes the driver copy: the backup of TouchTestDriver is restored and the
        // backup directory removed.
        if (InstrumentationUtils.dryRun)
        {
            InstrumentationUtils.copyBackupAndDelete(driverProjectDir, getDriverDirName());
            InstrumentationUtils.deleteBackupDir();
        }
    }

    /**
     * updateSchemes()
     *
     * @throws Exception
     */
    protected void updateSchemes() throws Exception
    {
        // The template directory falls back to the jar directory when -schemedir was not given.
        if (schemeDir == null)
        {
            schemeDir = InstrumentationUtils.getJarDirectory();
        }

        // Reads the id and name from the configurator, not from the fields, so configureTarget
        // must have run first.
        String targetId = targetConfigurator.getTargetId();
        String targetName = targetConfigurator.getTargetName();

        // A dry run writes no scheme file. test is passed as false, so the normal scheme name and
        // template values are used.
        if (!InstrumentationUtils.dryRun)
        {
            updateAutomationScheme(schemeDir, targetName, targetId, false);
        }
    }

    /**
     * configureTarget()
     *
     * @param _launchUrl
     * @throws Exception
     */
    protected void configureTarget(String _launchUrl) throws Exception
    {
        // driverProjectDir is passed as the only entry of the directory array. this is passed
        // along with it.
        ProjectInstrumenter instrumenter = new ProjectInstrumenter(reporter, targetId, appName, _launchUrl, forceUrl, projectDir, new String[]
        {
            driverProjectDir
        }, pbxprojPath, this);

        instrumenter.instrument();

        // Assigned only after instrument returns, so if instrumenting throws, this stays null and
        // cleanup skips deleteTempFiles.
        targetConfigurator = instrumenter;
    }

    /**
     * If the driver directory already exists in the project directory, it is backed up and deleted; then the driver
     * directory is copied into the project directory.
     */
    protected void copyDriverLibraries()
    {
        try
        {
            // An existing driver copy is backed up and then removed, so the new copy does not
            // merge with stale files.
            if ((new File(driverProjectDir)).exists())
            {
                InstrumentationUtils.backup(projectDir, driverProjectDir, InstrumentationUtils.dryRun);
                FileOperations.deleteDirectory(new File(driverProjectDir));
            }

            /**
             * Copy the TouchTestDriver directory to the app's project directory...
             */
            FileOperations.copyDirectoryToDirectory(new File(driverDir), new File(projectDir));
        }
        catch (Exception ex)
        {
            // Every failure here is reported under one message id; the original exception is not
            // attached as the cause.
            throw new InstrumentationException(InstrumentationException.UNABLE_TO_COPY_LIBRARY);
        }
    }

    @Override
    public String getTargetName()
    {
        // This is the project-derived app name, not the Xcode target name.
        return appName;
    }

    @Override
    public String getLaunchUrl()
    {
        return launchUrl;
    }

    @Override
    public File getIconFile() throws Exception
    {
        // Requires build to have set targetConfigurator.
        return InstrumentationUtils.findIconFile(targetConfigurator.getIconFiles(), projectDir);
    }

    @Override
    public String getAppDescriptor() throws Exception
    {
        String bundleVersion = targetConfigurator.getBundleVersion();
        // The minimum OS version is fixed here and not read from the project.
        String minOsVersion = "5.0";
        String deviceFamily = targetConfigurator.getDeviceFamily();
        // A multi-platform app gets the app id "iOS,Android".
        String appId = multiPlatform ? "iOS,Android" : "iOS";

        // launchUrl reflects any override made in build, so the descriptor should be created after
        // build.
        return AppDescriptor.create(bundleVersion, appId, minOsVersion, deviceFamily, "", launchUrl, null);
    }

    /**
     * resolveProjectPath()
     *
     * @param xcodeprojPath path of the .xcodeproj folder
     * @return boolean
     * @throws IOException
     */
    public boolean resolveProjectPath(String xcodeprojPath) throws IOException
    {
        // Only the reporter is told; nothing goes to the log for this case.
        if (xcodeprojPath == null || xcodeprojPath.length() == 0)
        {
            reporter.logInfo("Please provide valid Xcode project path.\n");
            return false;
        }

        xcodeprojPath = xcodeprojPath.trim();

        // Only one trailing slash is removed, so "MyApp.xcodeproj/" passes the suffix check below.
        if (xcodeprojPath.endsWith("/"))
        {
            xcodeprojPath = xcodeprojPath.substring(0, xcodeprojPath.length() - 1);
        }

        File xcodeprojFile = new File(xcodeprojPath);

        // Permissions are checked before the suffix test, so an unreadable path fails here, even
        // one that would also fail the suffix test.
        InstrumentationUtils.verifyReadWritePermissions(xcodeprojFile);

        if (!xcodeprojPath.endsWith(".xcodeproj"))
        {
            // The given path is searched for *.xcodeproj so the message can suggest the first
            // match.
            List<String> suffixList = InstrumentationUtils.findFiles(xcodeprojPath, "*.xcodeproj", true, false);

            if (suffixList.size() > 0)
            {
                reporter.logInfo(xcodeprojPath + " is not a valid Xcode project directory. Did you mean " + suffixList.get(0) + "?\n");
                log.error(xcodeprojPath + " is not a valid Xcode project directory. Did you mean " + suffixList.get(0) + "?\n");
            }
            else
            {
                reporter.logInfo(xcodeprojPath + " is not a valid project directory.\n");
                log.error(xcodeprojPath + " is not a valid project directory.");
            }

            return false;
        }

        // Using the absolute path makes projectDir and driverProjectDir absolute as well.
        String xcodeprojAbsPath = xcodeprojFile.getAbsolutePath();

        // The separator is quoted so it is split on literally; the last component is the
        // .xcodeproj folder name.
        final String[] xcodeprojPathParts = xcodeprojAbsPath.split(Pattern.quote(File.separator));
        final String xcodeprojName = xcodeprojPathParts[xcodeprojPathParts.length - 1];

        // Example: "/u/MyApp/MyApp.xcodeproj" gives projectDir "/u/MyApp"; the loop below strips
        // any trailing separators left behind.
        projectDir = xcodeprojAbsPath.replace(xcodeprojName, "");
        while (projectDir.endsWith(File.separator))
        {
            projectDir = projectDir.substring(0, projectDir.length() - 1);

        }

        // Example: projectDir /u/MyApp gives /u/MyApp/TouchTestDriver.
        driverProjectDir = projectDir + File.separator + getDriverDirName();

        // Setting the name of the application...
        appName = XcodeProjectHelper.extractProjectName(xcodeprojAbsPath);

        // extractProjectName returns "" when no path component contains ".xcodeproj", for example
        // a folder named only ".xcodeproj".
        if (appName == null || appName.isEmpty())
        {
            reporter.logInfo("Could not retreive Application name from project file path.\n");
            log.error("Could not retreive Application name from project file path.");
            return false;
        }

        return true;
    }

    /**
     * resolveTarget()
     *
     * @param targetName the targetname
     * @return boolean
     * @throws Exception
     */
    protected boolean resolveTarget(String targetName) throws Exception
    {
        if (targetName == null || targetName.length() <= 0)
        {
            reporter.logInfo("Please provide valid Target name.\n");
            log.error("Please provide valid Target name.");
            return false;
        }

        // Gives the id of the first target whose name equals targetName exactly, case included, or
        // null when there is none.
        String targetId = XcodeProjectHelper.findTargetByName(pbxprojPath, targetName);
        if (targetId == null || targetId.isEmpty())
        {
            reporter.logInfo("The target \"" + targetName + "\" does not exist.\n");
            log.error("The target \"" + targetName + "\" does not exist.");
            return false;
        }

        // The field changes only on success; on failure the earlier targetId remains.
        this.targetId = targetId;

        return true;
    }

    /**
     * Either creates automation scheme file from template Automation.xcscheme, in a shared data directory, or if the
     * file already exists, it updates just the CloudTest URL argument
     *
     * @param templateDir location of template Automation.xcscheme
     * @param appName     name of project
     * @param appId       id of the target
     * @param test        flag passed to the scheme file name and template
     * @throws Exception
     */
    public void updateAutomationScheme(String templateDir, String appName, String appId, boolean test) throws Exception
    {

        // Shared schemes live inside the .xcodeproj folder, under xcshareddata/xcschemes.
        File schemeDir = new File(projectPath + File.separator + "xcshareddata" + File.separator + "xcschemes");

        File defaultFile = new File(templateDir + File.separator + "ios" + File.separator + "Automation.xcscheme");

        String fileName = InstrumentationUtils.buildSchemeFileName(appName, test);

        File schemeFile = new File(schemeDir, fileName);

        // An existing scheme keeps all its other settings; only the TouchTest URL argument is
        // rewritten.
        if (schemeFile.exists())
        {
            log.info("Automation scheme file " + schemeFile.getAbsolutePath() + " already exists. Updating CloudTest URL.");

            final String content = FileOperations.readFileToString(schemeFile, "UTF-8");

            // The new value is the -url base with "/touchtest" appended.
            final String url = testUrl + "/touchtest";

            Document doc = XmlUtilities.getXMLDocument(content);
            XmlDocument xmlDoc = new XmlDocument(doc);
            // The XPath matches CommandLineArgument elements at any depth in the scheme.
            NodeList argNodes = xmlDoc.selectNodeList("//CommandLineArgument");

            for (int i = 0; i < argNodes.getLength(); i++)
            {
                XmlNode argNode = new XmlNode(argNodes.item(i));
                String uri = argNode.getAttribute("argument");
                // Only the first argument containing "/touchtest" is replaced; any later ones keep
                // their old value.
                if (uri.contains("/touchtest"))
                {
                    argNode.setAttribute("argument", url);
                    break;
                }
            }

            // The whole document is serialized again and overwrites the file.
            String xmlOut = XmlUtilities.serializeDocument(doc);
            FileOperations.writeStringToFile(schemeFile, xmlOut, "UTF-8");

            return;
        }

        // For a new scheme, the directories are created and the template is copied, then filled
        // with placeholders and written over the copy.
        FileOperations.makeDirectories(schemeDir);
        FileOperations.copyFile(defaultFile, schemeFile);

        // The project name passed in is the .xcodeproj folder name, taken from projectPath.
        String content = InstrumentationUtils.fillTemplate(appName, appId, test, schemeFile, new File(projectPath).getName(), testUrl + "/touchtest");

        FileOperations.writeStringToFile(schemeFile, content, "UTF-8");

        return;
    }

    /**
     * Nothing is held open, so there is nothing to release.
     */
    @Override
    public void shutdown() throws Exception
    {
    }

    @Override
    public void cleanup()
    {
        // With noBackup set, nothing is restored here.
        if (!InstrumentationUtils.noBackup)
        {
            try
            {
                log.info("Reverting all changes.");
                reporter.logVerbose("\n\n");
                reporter.logVerbose("Reverting all changes.\n");
                // A build that failed before configureTarget has no target configurator.
                if (targetConfigurator != null)
                    targetConfigurator.deleteTempFiles();
                // Restores TouchTestDriver from its backup and then removes the backup directory.
                InstrumentationUtils.copyBackupAndDelete(driverProjectDir, getDriverDirName());
                InstrumentationUtils.deleteBackupDir();
            }
            catch (Exception ex)
            {
                log.error("Received Exception while trying to revert all changes: ", ex);
            }
        }

        // The dry-run restore runs independently of noBackup. When both paths apply, the restore
        // is attempted twice.
        if (InstrumentationUtils.dryRun)
        {
            try
            {
                InstrumentationUtils.copyBackupAndDelete(driverProjectDir, getDriverDirName());
                InstrumentationUtils.deleteBackupDir();
            }
            catch (IOException ex)
            {
                log.error("Received Exception while trying to revert all changes: ", ex);
            }
        }
    }
}
