/*
 * Validates and instruments an Android source project so it can be built with the test libraries
 * woven in. validate must run before build: it reads the options, loads the manifest from the
 * project root or, when build.gradle is also present, from src/main, rejects projects without an
 * application element or with too low a minSdk, and resolves the app name. build then copies jars,
 * rewrites and saves the manifest, requires an Ant build.xml or an Eclipse .project, merges the
 * template custom_rules.xml into the project's copy, and adds an external tool builder to
 * .project. The static jar lists, jarsDirName and taskPrefix are shared by every instance and
 * start empty.
 */
package com.dalnonex.android.manifest;

import com.dalnonex.common.app.descriptor.AppDescriptor;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlUtilities;
import com.dalnonex.makeapptouchtestable.instrument.BuildCommand;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.lib.common.io.file.util.TextFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for instrumenting an Android source project. validate finds the manifest either at the
 * project root or under src/main for a Gradle layout. build copies jars, rewrites the manifest,
 * merges custom_rules.xml and registers an Eclipse builder. Subclasses supply the manifest editor,
 * the DOM choice, the minSdk check, and shutdown and cleanup.
 */
public abstract class AndroidProjectInstrumenter extends PlatformTarget
{
    /**
     * Holds the jars that are copied into the project; validate sets it to the resource directory
     * (or the jar directory when no resourcedir option is given) plus "lib".
     */
    protected File resourceLibDir;
    /**
     * Holds the custom_rules.xml template and the Eclipse external tool files; validate sets it to
     * the resource directory plus "android".
     */
    protected File androidDir;
    
    protected ManifestEditor manifest;
    protected String appName;
    
    /**
     * Set only when the manifest is found under src/main next to build.gradle; loadAppName and
     * getIconFile then look for resources under src/main as well.
     */
    protected boolean gradleLayout = false;
    protected File projectDir;
    protected String targetUrl;
    protected String customRulesFile;

    protected static String jarsDirName = "";
    protected static String[] libJars = new String[0];
    protected static String[] dependencyJars = new String[0];
    protected static String[] weavingJars = new String[0];
    
    protected static String taskPrefix = "";
    
    /**
     * Lowest accepted minSdk; validate rejects a declared value from 1 to 9, so a manifest with
     * minSdk 8 fails while 10 or an undeclared value (0) passes.
     */
    public static final int minSdkVersion = 10;

    @Override
    public boolean validate() throws Exception
    {
        projectDir = new File(getOption("project"));
        
        String jarsDir = InstrumentationUtils.getJarDirectory();
        
        String resourceDir = getOption("resourcedir");
        if(resourceDir == null)
        {
            resourceDir = jarsDir;
        }
        
        resourceLibDir = new File(resourceDir + File.separator + "lib");
        
        androidDir = new File(resourceDir + File.separator + "android");
        
        launchUrl = getOption("launchurl");
        if (launchUrl != null)
        {
            super.setLowercaseUrl(true);
        }
        targetUrl = getOption("url");
        
        customRulesFile = getOption("customrulesfile");
        
        // Runs before the first manifest call below, so the DOM choice is made before the manifest
        // is loaded.
        this.setUseDomForManifest(getOptionBoolean("usedomforandroidmanifest"));

        String manifestPath = projectDir + File.separator + "AndroidManifest.xml";
        
        if(new File(manifestPath).exists())
        {
            manifest.loadManifest(manifestPath);
        }
        // check for new gradle-based layout
        else
        {
            manifestPath = projectDir + File.separator + "src" + File.separator + "main"+ File.separator + "AndroidManifest.xml";
            String buildGradlePath = projectDir + File.separator + "build.gradle";
            if(new File(manifestPath).exists() && new File(buildGradlePath).exists())
            {
                gradleLayout = true;
                manifest.loadManifest(manifestPath);
            }
        }
        
        // If neither manifest location exists, nothing has been loaded and this check decides
        // whether validation goes on.
        if(!manifest.hasApplication())
        {
            reporter.logInfo("Invalid Android Project; please provide a valid Android Project.");
            
            log.error("Invalid Android Project; please provide a valid Android Project.");
            return false;
        }
        
        if(shouldCheckMinSdk())
        {
            // This local shadows the static constant, which is why the comparison and messages
            // name the class explicitly.
            int minSdkVersion = manifest.getMinSdkVersion();
            
            if (minSdkVersion > 0 && minSdkVersion < AndroidProjectInstrumenter.minSdkVersion)
            {
                reporter.logInfo("This Project's minimum Android SDK Version is " +
                        minSdkVersion + ". Android SDK Versions under " + AndroidProjectInstrumenter.minSdkVersion + " are not supported by " +
                        InstrumentationUtils.appName + ". Please increase the minimum SDK version to " +
                        AndroidProjectInstrumenter.minSdkVersion + " or higher.");
                log.error("This Project's minimum Android SDK Version is " +
                        minSdkVersion + ". Android SDK Versions under " + AndroidProjectInstrumenter.minSdkVersion + " are not supported by " +
                        InstrumentationUtils.appName + ". Please increase the minimum SDK version to " +
                        AndroidProjectInstrumenter.minSdkVersion + " or higher.");                
                return false;
            }
        }
        
        loadAppName();
        
        // Read last, and only reached when the manifest and minSdk checks pass; build then skips
        // every jar copy when it is true.
        doNotCopyJars = this.getOptionBoolean("donotcopyjars");
        
        return true;
    }

    /**
     * Resolves the app name in order: strings.xml "app_name", then "ApplicationName", then the
     * manifest's application name, used also when strings.xml is missing. A value that is empty or
     * only spaces counts as missing.
     */
    private void loadAppName() throws Exception
    {
        String stringsPath ="";
        if(gradleLayout)
        {
            stringsPath = "src" + File.separator + "main" +
                File.separator;
        }
        
        File stringsFile = new File(projectDir  + File.separator + stringsPath + "res" + File.separator + "values" + File.separator + "strings.xml");
        
        if(stringsFile.exists())
        {
            log.info("Loading " + stringsFile);
            org.w3c.dom.Document doc = XmlUtilities.getXMLDocumentFromFile(stringsFile);
        
            XmlDocument xd = new XmlDocument(doc);
            
            appName = xd.selectString("/resources/string[@name='app_name']/text()");
            if(appName == null || appName.trim().length() == 0)
            {
                appName = xd.selectString("/resources/string[@name='ApplicationName']/text()");
                if(appName == null || appName.trim().length() == 0)
                {
                    log.debug("\"app_name\" setting is missing; using manifest instead.");
                    appName = manifest.getApplicationName();
                }
            }
            else
            {
                log.info("Found \"app_name\" value \"" + appName + "\" in strings.xml.");
            }
        }
        else
        {
            log.warn("strings.xml file cannot be found; using manifest instead.");
            appName = manifest.getApplicationName();
        }
        
        // The regex removes every backslash, so an escaped strings.xml value such as Rock\'n Roll
        // becomes Rock'n Roll.
        appName = appName.replaceAll("\\\\", "");
    }

    @Override
    public void build() throws Exception
    {
        if(!doNotCopyJars)
        {                            
            copyLibJars();
            copyWeavingJars();
        }
        
        // Runs before the build-file checks, so the manifest has already been saved when the
        // exception below is thrown.
        prepareManifest();
              
        // Both checks run before the test, so read/write permission is verified on build.xml and
        // .project whenever they exist, and hasAntBuildFile may throw on its own.
        boolean validAntBuild = hasAntBuildFile();
        boolean validEclipseProject = hasEclipseProjectFile();
        
        if(!(validAntBuild || validEclipseProject))
        {
            throw new InstrumentationException("InstrumentationException.EclipseAndAntBuildsNotSupported");
        }
        
        updateCustomRules();
        updateEclipseProject();
    }

    /**
     * Puts every name in libJars from resourceLibDir into the project's libs directory; with an
     * empty libJars it still verifies permissions and creates libs.
     */
    private void copyLibJars() throws IOException
    {
        InstrumentationUtils.verifyReadWritePermissions(projectDir);

        File libDir = new File(projectDir, "libs");
        if(!libDir.exists())
        {
            log.info("The " + libDir + " directory does not exist; creating it.");
            
            // mkdir creates only the last level; projectDir itself must already exist.
            libDir.mkdir();
        }

        for(String jarName : libJars) 
        {
            InstrumentationUtils.copyFileFromDir(resourceLibDir, jarName, libDir);            
        }
    }
    
    /**
     * Does nothing when dependencyJars is empty, even if weavingJars has entries. Otherwise
     * dependency jars go into projectDir/jarsDirName and weaving jars into its jarsForWeaving
     * subdirectory.
     */
    private void copyWeavingJars() throws IOException
    {
        if (dependencyJars.length == 0)
            return;
        
        InstrumentationUtils.verifyReadWritePermissions(projectDir);

        File libDir = new File(projectDir, jarsDirName);
        
        File weavingJarsDir = new File(libDir, "jarsForWeaving");
        // an existing jars directory without the weaving subdirectory is discarded and created again
        if(weavingJars.length > 0 && libDir.exists() && !weavingJarsDir.exists())
        {
            FileOperations.deleteDirectory(libDir);
        }
        
        log.info("The " + libDir + " directory does not exist; creating it.");
        
        // Does nothing when the directory already exists, and creates only the last level of the
        // path.
        libDir.mkdir();

        for(String jarName : dependencyJars) 
        {
            InstrumentationUtils.copyFileFromDir(resourceLibDir, jarName, libDir);            
        }
        
        
        if (weavingJars.length > 0)
        {
            if(!weavingJarsDir.exists())
            {
                log.info("The " + weavingJarsDir + " directory does not exist; creating it.");
                
                weavingJarsDir.mkdir();
            }
            for(String jarName : weavingJars)
            {
                InstrumentationUtils.copyFileFromDir(resourceLibDir, jarName, weavingJarsDir);
            } 
        }
        
    }

    public void prepareManifest() throws Exception
    {
        manifest.validateScreenSupport();
        
        if (!InstrumentationUtils.dryRun)
        {
            String originalUrlType = resolveLaunchUrl();
            String newUrlType = manifest.addIntent(originalUrlType, forceUrl);
            launchUrl = newUrlType + "://";
        }

        for (String permission: manifest.getUserPermissions())
        {
            manifest.addPermission(permission);
        }
                
        manifest.save();
    }

    /**
     * Uses the customrulesfile option path when given, otherwise projectDir/custom_rules.xml. A
     * missing file is replaced by copying the template into projectDir under the name
     * custom_rules.xml. An existing file is merged with the template in one of two ways and
     * rewritten as UTF-8 unless this is a dry run.
     */
    private void updateCustomRules() throws Exception
    {
        File file = null; 
        
        if(customRulesFile != null)
        {
            file = new File(customRulesFile);
        }
        else
        {
            file = new File(projectDir + File.separator + "custom_rules.xml");
        }
        
        if(!file.exists())
        {
            log.info("No \"custom_rules.xml\" file is present; it will be created.");
            
            // The copy always goes to projectDir, whatever path customRulesFile names.
            InstrumentationUtils.copyFileFromDir(androidDir, "custom_rules.xml", projectDir);  
        }
        else
        {
            InstrumentationUtils.verifyReadWritePermissions(file);
            
            log.info("Loading " + file);
         
            try
            { 
                Document projectDoc = XmlUtilities.getXMLDocumentFromFile(file);
                
                XmlDocument projectXmlDoc = new XmlDocument(projectDoc);
                
                File templateFile = new File(androidDir, "custom_rules.xml");

                log.debug("Loading " + templateFile);
                Document templateDoc = XmlUtilities.getXMLDocumentFromFile(templateFile);
                XmlDocument templateXmlDoc = new XmlDocument(templateDoc);
  
                // The presence of an element named taskPrefix followed by "-post-compile" anywhere
                // in the project file marks an earlier run; with a taskPrefix of "abc" the lookup
                // is for an "abc-post-compile" element.
                if (projectXmlDoc.selectSingleNode("//" + taskPrefix + "-post-compile") == null)
                {
                    log.info("Configuring \"custom_rules.xml\".");
                    
                    // this is the first time instrument has been run, so use custom_rules.xml as is
                    NodeList children = templateXmlDoc.getDocumentElement().getChildNodes();
                    // Every child of the template root is appended, including text and comment
                    // nodes, so the project file receives the template content in its own order
                    // after its existing children.
                    for (int i = 0 ; i < children.getLength(); ++i)
                    {
                        Node child = children.item(i);
                        String nodeName = child.getNodeName();
                        log.debug("Adding \"" + nodeName + "\" element to custom_rules.xml.");
                        
                        // Template nodes belong to another DOM document, so each is deep-imported
                        // into the project document before it can be appended.
                        projectXmlDoc.getDocumentElement().appendChild(projectXmlDoc.importNode(child, true));
                    }
                }
                else // instrument has been run before, so just replace those parts
                {
                    // These template nodes are the sources for the selective update; each is
                    // imported into the project document before insertion.
                    XmlNode driverNode = templateXmlDoc.selectSingleNode("//taskdef[@resource='" + taskPrefix + ".anttasks.properties']");
                    XmlNode postCompileNode = templateXmlDoc.selectSingleNode("//target[@name='-post-compile']");
                    XmlNode postCompileTaskNode = templateXmlDoc.selectSingleNode("//" + taskPrefix + "-post-compile");
                    XmlNode postPackageNode = templateXmlDoc.selectSingleNode("//target[@name='-post-package']");
                    XmlNode postPackageTaskNode = templateXmlDoc.selectSingleNode("//" + taskPrefix + "-post-package");
                    
                    XmlNode projectRootElement = projectXmlDoc.selectSingleNode("//project");

                    log.info("Configuring \"custom_rules.xml\".");
                    // see if the taskdef has already been added
                    XmlNode tempDriverNode = projectRootElement.selectSingleNode("//taskdef[@resource='" + taskPrefix + ".anttasks.properties']");
                    if (tempDriverNode != null)
                    {
                        // Replacing the existing taskdef in place, rather than adding another,
                        // keeps a single taskdef when instrumentation is run again.
                        projectRootElement.replaceChild(projectDoc.importNode(driverNode, true), tempDriverNode.getNode());                        
                    }
                    else // add the taskdef
                    {
                        projectRootElement.appendChild(projectDoc.importNode(driverNode, true));
                    }
                    
                    // add the post-compile target if it isn't already there
                    // otherwise, just add the task to the existing post-compile target
                    XmlNode projectPostCompileNode = projectRootElement.selectSingleNode("//target[@name='-post-compile']");
                    if (projectPostCompileNode != null) // add the task
                    {
                        // Relative path, so only a task directly inside the existing post-compile
                        // target is matched, unlike the "//" lookups that search the whole
                        // document.
                        XmlNode tempTaskNode = projectPostCompileNode.selectSingleNode(taskPrefix + "-post-compile");
                        if(tempTaskNode != null) // task has already been added, so replace it with the new one
                        {
                            projectPostCompileNode.replaceChild(projectDoc.importNode(postCompileTaskNode, true), tempTaskNode.getNode());
                        }
                        else // add task to existing post-compile target
                        {
                            projectPostCompileNode.appendChild(projectDoc.importNode(postCompileTaskNode, true));
                        }
                    }
                    else // add the post-compile target with its task
                    {
                        projectRootElement.appendChild(projectDoc.importNode(postCompileNode, true));
                    }
                    
                    // add the post-package target if it isn't already there
                    // otherwise, just add the task to the existing post-package target
                    XmlNode projectPostPackageNode = projectRootElement.selectSingleNode("//target[@name='-post-package']");
                    // Same rule as for post-compile: replace an existing task, append to an
                    // existing target, or append the whole template target.
                    if (projectPostPackageNode != null) // add the task
                    {
                        XmlNode tempTaskNode = projectPostPackageNode.selectSingleNode(taskPrefix + "-post-package");
                        if(tempTaskNode != null) // task has already been added, so replace it with the new one
                        {
                            projectPostPackageNode.replaceChild(projectDoc.importNode(postPackageTaskNode, true), tempTaskNode.getNode());
                        }
                        else // add task to existing post-package target
                        {
                            projectPostPackageNode.appendChild(projectDoc.importNode(postPackageTaskNode, true));
                        }
                    }
                    else // add the post-package target with its task
                    {
                        projectRootElement.appendChild(projectDoc.importNode(postPackageNode, true));
                    }
                }

                if (!InstrumentationUtils.dryRun)
                {
                    FileOperations.writeStringToFile(file, projectXmlDoc.getOuterXml(), "UTF-8");
                }
            }
            catch (Exception ex)
            {
                // Any failure while parsing, merging or writing lands here; the cause is logged
                // and an InstrumentationException carrying the file's absolute path is thrown.
                log.error("Unable to parse custom_rules.xml file.", ex);
                throw new InstrumentationException("InstrumentationException.UnableToParseXMLFile", new String[] {file.getAbsolutePath()});
            }
        }
    }

    public abstract void setUseDomForManifest(boolean useDom);
    public abstract boolean shouldCheckMinSdk();

    /**
     * Only acts when projectDir/.project exists. Adds an external tool builder for full and
     * incremental builds whose launch configuration is .externalToolBuilders/post_compile_ plus
     * taskPrefix plus ".launch", passes the ADT ApkBuilder id along with it, installs the external
     * tool files from androidDir, and saves unless this is a dry run.
     */
    private void updateEclipseProject()  throws Exception
    {
        File file = new File(projectDir, ".project");
        
        if (file.exists())
        {
            EclipseProject project = this.createProjectEditor();
            
            project.load(file);
            
            Map<String, String> arguments = new HashMap<String, String>();
            arguments.put("LaunchConfigHandle", "<project>/.externalToolBuilders/post_compile_" + taskPrefix + ".launch");
            arguments.put("incclean", "true");

            BuildCommand command = new BuildCommand("org.eclipse.ui.externaltools.ExternalToolBuilder", new String[] {"full", "incremental"}, arguments);
            
            project.addBuildCommand(command, "com.android.ide.eclipse.adt.ApkBuilder");
            
            project.installExternalTools(androidDir);
            
            if (!InstrumentationUtils.dryRun)
            {
                project.save();
            }
        }
    }
    
    /**
     * Supplies the editor that updateEclipseProject loads .project into; this base returns null.
     */
    protected EclipseProject createProjectEditor()
    {
        return null;
    }
    
    @Override
    public String getTargetName()
    {
        // Set by validate through loadAppName, so it is null before validate has run.
        return this.appName;
    }

    @Override
    public String getLaunchUrl()
    {
        return this.launchUrl;
    }
    
    @Override
    public File getIconFile() throws Exception
    {
        // get icon from manifest
        String icon = manifest.getApplicationIcon();
        if(icon != null && icon.trim().length() > 0)
        {
            log.info("Found \"android:icon\" attribute value \"" + icon + "\".");
            
            String[] drawableDirNames = {"drawable-xhdpi", "drawable-hdpi", "drawable-mdpi", "drawable-ldpi", "drawable"};
            String[] mipmapDirNames = {"mipmap-xxhdpi", "mipmap-xhdpi", "mipmap-hdpi", "mipmap-mdpi", "mipmap-ldpi", "mipmap"};
            String drawablePrefix = "@drawable/";
            String mipmapPrefix = "@mipmap/";
            
            if (icon.startsWith(drawablePrefix))
            {
                icon = icon.substring(drawablePrefix.length());
            }
            
            if (icon.startsWith(mipmapPrefix))
            {
                icon = icon.substring(mipmapPrefix.length());
            }

            List<String> dirNames = new ArrayList<String>(drawableDirNames.length + mipmapDirNames.length);
            Collections.addAll(dirNames, drawableDirNames);
            Collections.addAll(dirNames, mipmapDirNames);
            
            for (String dirName : dirNames)
            {
                String gradlePath = "";
                
                if(gradleLayout)
                {
                    // Inside the loop, but gradleLayout is the same for every directory checked.
                    gradlePath = "src" + File.separator + "main"+ File.separator;
                }
                
                String filePath = projectDir + File.separator + gradlePath + "res" + File.separator + dirName + File.separator + icon + ".png";
                log.debug("Checking for file " + filePath);
                
                File file = new File(filePath);
                if (file.exists())
                {
                    return file;
                }
            }
            
            log.warn("The \"android:icon\" attribute value \"" + icon + "\" does not match any known file locations.");
        }
        else
        {
            log.info("Manifest does not contain an \"android:icon\" attribute.");
        }
        
        return null;
    }

    /**
     * Returns false when build.xml is missing and true when it imports custom_rules.xml. Spaces
     * are removed before the search, so <import file="custom_rules.xml" /> matches. Without that
     * import it still returns true when a customrulesfile option was given, and otherwise throws.
     */
    private boolean hasAntBuildFile() throws Exception
    {
        File file = new File(projectDir, "build.xml");
        
        if (file.exists())
        {
            InstrumentationUtils.verifyReadWritePermissions(file);
            
            String content = TextFileReader.readString(new FileInputStream(file), "UTF-8");
            
            if (!content.replace(" ", "").contains("importfile=\"custom_rules.xml\""))
            {
                if(customRulesFile != null)
                { 
                    return true;
                }
                else
                {
                    throw new InstrumentationException("InstrumentationException.CustomRulesFileImportNotFound");
                }
            }
        }
        else
        {            
            log.info("Project build.xml file does not exist. \"android update\" must be run on this project before doing an ANT build.");
            
            return false;
        }
        
        return true;
    }

    /**
     * Returns true when .project exists, after checking it can be read and written; otherwise logs
     * and returns false.
     */
    private boolean hasEclipseProjectFile() throws Exception
    {
        File file = new File(projectDir, ".project");
        
        if (file.exists())
        {
            InstrumentationUtils.verifyReadWritePermissions(file);
            
            return true;
        }
        
        log.info("Eclipse Project file \".project\" does not exist. Project must be imported into Eclipse before running " + InstrumentationUtils.appName + " utility.");
        
        return false; 
    }

    @Override
    public String getAppDescriptor() throws Exception
    {
        // A multi-platform app lists both iOS and Android as platforms in the descriptor.
        if(multiPlatform)
        {
            // launchUrl is the scheme set by prepareManifest once build has run outside a dry run;
            // before that it holds the launchurl option.
            return AppDescriptor.create("", "iOS,Android", "", "", "", launchUrl, null);
        }
        else
        {
            return AppDescriptor.create("", "Android", "", "", "", launchUrl, null);
        }
    }
    
    @Override
    public String getAppId()
    {
        return "Android";
    }
    
    @Override
    public abstract void shutdown() throws Exception;
    @Override
    public abstract void cleanup();
}
