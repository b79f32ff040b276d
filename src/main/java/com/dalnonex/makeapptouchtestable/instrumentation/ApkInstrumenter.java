/*
 * Turns an APK into a re-signed, zipaligned copy whose classes are woven with the driver aspects
 * and whose manifest gains a launch-URL intent filter, a service entry and extra permissions.
 * validate() checks the options and SDK layout, then calls instrumentApk(), which copies the APK
 * into a fresh temp directory, extracts classes.dex and AndroidManifest.xml, and reads the
 * manifest once without changing it. build() then rewrites the manifest through a chain of AXML
 * node visitors, turns the dex into a jar with dex2jar, splits it into per-package jars, weaves
 * each with AspectJ and re-dexes the result with dx, merging the original dex back when anything
 * was skipped. It then swaps the entries in the working APK with aapt, signs it with jarsigner and
 * zipaligns it to the output path. The visitors share state through instance fields, so validate()
 * has to succeed before build(), and shutdown() deletes the temp directory.
 */
package com.dalnonex.makeapptouchtestable.instrumentation;

import com.android.dex.Dex;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;
import com.dalnonex.android.manifest.AndroidApiLevel;
import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.common.localization.AppLocalizer;
import com.dalnonex.common.app.descriptor.AppDescriptor;
import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.lib.common.io.file.util.TextFileReader;
import com.dalnonex.external.lib.file.io.util.filter.AcceptAllFilter;
import com.dalnonex.external.lib.file.io.util.filter.RegexNameFilter;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.manifest.ManifestEditor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.types.Path;
import org.aspectj.tools.ant.taskdefs.AjcTask;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

public class ApkInstrumenter
  extends PlatformTarget
{
  /**
   * Both the default and the lower bound for packageIterationDepth; validate() raises any smaller
   * value to this one.
   */
  private static final int DEFAULT_ITERATION_DEPTH = 3;
  private File apkFile;
  /**
   * The classes.dex extracted into tempDir; rebuildDex() replaces this file with the instrumented
   * dex, and injectIntoApk() adds it back to the APK by its name relative to tempDir.
   */
  private File classesDexFile;
  private File manifestFile;
  /**
   * The copy of the input in tempDir; aapt edits this copy in place, and jarsigner writes the
   * signed result to a separate file.
   */
  private File workingApkFile;
  private File zipalignFile;
  private File aaptFile;
  /**
   * Set by extractIcon(); stays null when none of the candidate icon entries exists in the APK.
   */
  private File iconFile;
  /**
   * Comes from the "schemedir" option or the jar's "android" folder; dexToJar() and signApk() take
   * the dex2jar scripts and debug.keystore from here.
   */
  private String toolsDir;
  /**
   * The dx, dex-merge and weaving logs are written into this directory, one file per kind, named
   * after the input APK.
   */
  private String logDir;
  private String keystorePath;
  private String storePassword;
  private String keyPassword;
  private String keyAlias;
  /**
   * Filled during the manifest visits: the root visitor overwrites it with any string "name"
   * attribute on the root element, and the application visitor sets it only while it is still
   * null.
   */
  String mainActivityName = null;
  private String platformDir;
  private String addonLibsDir;
  /**
   * Set whenever some classes were left out of weaving or dexing; rebuildDex() then merges the
   * original dex under the instrumented one so those classes stay in the app unwoven.
   */
  private boolean needsDexFallback = false;
  /**
   * Set only by activityVisitor's end() in the writing pass; build() throws when it is still false
   * afterwards.
   */
  boolean launchUrlInjected = false;
  /**
   * Never reset, so a declaration seen in the reading pass also stops applicationVisitor from
   * adding the service a second time in the writing pass.
   */
  boolean touchTestServiceDeclared = false;
  /**
   * When true, splitJars() tolerates org/aspectj entries, weaveJars() skips their jars and
   * rebuildDex() leaves driver jars whose path contains "aspect" out of dx.
   */
  private boolean ignoreAspectjWarning = false;
  
  /**
   * True only during instrumentApk()'s first pass over the manifest; every visitor end() then
   * passes straight through, so that pass only gathers state into fields.
   */
  boolean readingManifest = false;
  /**
   * Permissions still to be added: collectPermissions() fills it, permissionNameFilter removes
   * those the manifest already declares, and manifestVisitor's end() appends the rest.
   */
  HashSet<String> requestedPermissions = new HashSet();
  
  /**
   * restoreStreams() puts this back as System.err; its System.out counterpart is the static
   * savedOutStream.
   */
  private PrintStream savedErrStream = System.err;
  /**
   * Number of package levels used to name split jars; splitJars() and parseFailedJars() must apply
   * it the same way, otherwise the jar names dx errors map to would not match the files.
   */
  private int packageIterationDepth = DEFAULT_ITERATION_DEPTH;
  
  protected File tempDir;
  
  /**
   * Folder holding the driver jars; taken from the "driverdir" option or the "lib" folder beside
   * the running jar.
   */
  protected String driverDir;
  
  /**
   * Package paths inside TouchTestDriver.jar whose resource files extractResourceAssets() unpacks
   * and returns for injection into the APK.
   */
  protected static String webkitListenerPackage = "com/dalnonex/android/touchtest/recording/listener/webkit";
  protected static String touchLocatorPackage = "com/dalnonex/android/touchtest/touchlocator";
  
  /**
   * Inserted before ".apk" in the output name, e.g. app.apk becomes app_TouchTest.apk.
   */
  protected static String outputSuffix = "_TouchTest";
  private static PrintStream savedOutStream = System.out;
  
  /**
   * Prefix of the signature entries that removeExistingSignatures() strips before re-signing.
   */
  private static String metaInfDir = "META-INF";
  static String androidNamespace = "http://schemas.android.com/apk/res/android";
  static String mainAction = "android.intent.action.MAIN";
  static String launcherCategory = "android.intent.category.LAUNCHER";
  static String viewAction = "android.intent.action.VIEW";
  static String browsableCategory = "android.intent.category.BROWSABLE";
  static String defaultCategory = "android.intent.category.DEFAULT";
  static String touchTestServiceClass = "com.dalnonex.android.touchtest.TouchTestService";
  /**
   * Matched with contains() against jar entry names and split-jar names to detect AspectJ classes
   * already bundled in the app.
   */
  private static String aspectjPathPrefix = "org/aspectj";
  private static String aspectjPackage = "org.aspectj";
  private static String dalnonexPathPrefix = "com/dalnonex/android";
  private static final String platformsDirName = "platforms";
  private static final String androidPlatformPrefix = "android-";
  /**
   * With apiVersion "28" this yields <sdk>/add-ons/addon-google_apis-google-28/libs/ as the add-on
   * jar folder.
   */
  private static final String addonGoogleApisPath = "add-ons" + File.separator + "addon-google_apis-google-";
  private static final String libsDirName = "libs";
  
  /**
   * Checks the options in order and returns false after logging at the first problem; on success
   * it resolves the SDK, tool and driver paths and returns instrumentApk()'s result, so true means
   * the working files already sit in tempDir.
   */
  @Override
  public boolean validate()
    throws Exception
  {
    String apkPath = getOption("apk");
    if (apkPath == null)
    {
      reporter.logInfo("Missing APK file path; use the \"-apk\" parameter.");
      log.error("Missing APK file path; use the \"-apk\" parameter.");
      return false;
    }
    this.apkFile = new File(apkPath).getAbsoluteFile();
    if (!this.apkFile.exists())
    {
      reporter.logInfo(this.apkFile.getAbsolutePath() + " does not exist.");
      log.error(this.apkFile.getAbsolutePath() + " does not exist.");
      return false;
    }
    String sdkPath = getOption("androidsdk");
    if (sdkPath == null)
    {
      reporter.logInfo("Missing Android SDK directory path; use the \"-androidsdk\" parameter.");
      log.error("Missing Android SDK directory path; use the \"-androidsdk\" parameter.");
      return false;
    }
    if (!new File(sdkPath).exists())
    {
      reporter.logInfo(sdkPath + " does not exist.");
      log.error(sdkPath + " does not exist.");
      return false;
    }
    // Both the tools and build-tools folders must exist for the SDK path to be accepted.
    if ((!new File(sdkPath + File.separator + "tools").exists()) || (!new File(sdkPath + File.separator + "build-tools").exists()))
    {
      reporter.logInfo("Invalid Android SDK directory path. Cannot proceed.");
      log.error("Invalid Android SDK directory path. Cannot proceed.");
      return false;
    }
    String platformsPath = sdkPath + File.separator + "platforms";
    
    // Without "apiversion", the subfolder names of platforms are handed to AndroidApiLevel
    // together with the "android-" prefix, and the returned value becomes the level suffix, e.g.
    // "28" gives platforms/android-28/.
    String apiVersion = getOption("apiversion");
    if (apiVersion == null)
    {
      log.warn("Missing Android API version; Will now look in the platforms directory to attempt to find the latest android API version.");
      if (!pathExists(platformsPath))
      {
        reporter.logInfo("Could not find \"platforms\" directory in the Android SDK directory. Cannot proceed.");
        log.warn("Could not find \"platforms\" directory in Android SDK : \"" + platformsPath + "\". Cannot proceed.");
        return false;
      }
      FilenameFilter directoryFilter = new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String name)
        {
          return new File(dir, name).isDirectory();
        }
      };
      apiVersion = AndroidApiLevel.getMaxAPILevelNameFromAPILevelNameArray(new File(platformsPath).list(directoryFilter), "android-");
      if (apiVersion == null)
      {
        reporter.logInfo("No supported Android SDK versions found in \"" + platformsPath + "\".");
        log.error("No supported Android SDK versions found in \"" + platformsPath + "\".");
        return false;
      }
      log.info("Found highest API Level: " + apiVersion);
    }
    this.platformDir = (sdkPath + File.separator + "platforms" + File.separator + "android-" + apiVersion + File.separator);
    this.addonLibsDir = (sdkPath + File.separator + addonGoogleApisPath + apiVersion + File.separator + "libs" + File.separator);
    // android.jar is required for weaving; the add-on libs folder is optional, and a null
    // addonLibsDir tells weaveJars() to skip it.
    if (!pathExists(this.platformDir + "android.jar"))
    {
      reporter.logInfo("Missing " + this.platformDir + "android.jar. Cannot proceed.");
      return false;
    }
    if (!pathExists(this.addonLibsDir)) {
      this.addonLibsDir = null;
    }
    this.keystorePath = getOption("keystore");
    this.storePassword = getOption("storepass");
    this.keyPassword = getOption("keypass");
    this.keyAlias = getOption("alias");
    // A value of 1 is raised to 3 below; larger values make split jars follow deeper package
    // paths.
    this.packageIterationDepth = getOptionInt("packageiterationdepth", DEFAULT_ITERATION_DEPTH);
    if (this.packageIterationDepth < DEFAULT_ITERATION_DEPTH)
    {
      log.debug("value of \"packageiterationdepth\" " + this.packageIterationDepth + " is too low, using defaultValue of " + DEFAULT_ITERATION_DEPTH + " instead to achieve better results");
      this.packageIterationDepth = DEFAULT_ITERATION_DEPTH;
    }
    if (this.keystorePath != null) {
      InstrumentationUtils.verifyReadWritePermissions(new File(this.keystorePath));
    }
    // Both tools are found by searching the SDK folder by name; validation fails when either is
    // missing.
    this.zipalignFile = findExecutable("zipalign", sdkPath);
    if (this.zipalignFile == null)
    {
      reporter.logInfo("Unable to find zipalign executable in directory of Android SDK. Cannot proceed for " + sdkPath);
      log.error("Unable to find zipalign executable in directory of Android SDK. Cannot proceed.");
      return false;
    }
    this.aaptFile = findExecutable("aapt", sdkPath);
    if (this.aaptFile == null)
    {
      reporter.logInfo("Unable to find aapt executable in build-tools directory of Android SDK. Cannot proceed.");
      log.error("Unable to find aapt executable in build-tools directory of Android SDK. Cannot proceed.");
      return false;
    }
    // Probe the JDK tools needed later; a missing program means the JDK is not on the path
    try
    {
      runCommand(new String[] { "java" }, tempDir);
      runCommand(new String[] { "jar" }, tempDir);
      runCommand(new String[] { "jarsigner" }, tempDir);
    }
    catch (Exception ex)
    {
      // Only the "program not found" IOException (error=2) becomes a false result with a localized
      // message; any other failure from the probes is rethrown.
      if (((ex instanceof IOException)) && (ex.getMessage().contains("Cannot run program")) && (ex.getMessage().contains("error=2, No such file or directory")))
      {
        log.error("Java JDK is not on system path. Unable to proceed.");
        reporter.logInfo(AppLocalizer.getLocalizedString("MakeAppTouchTestable.Error.JavaJDKNotOnSystemPath", new Object[0]));
        return false;
      }
      throw ex;
    }
    // A given launch URL is lowercased by the parent class; build() later replaces launchUrl with
    // resolveLaunchUrl() plus "://".
    this.launchUrl = getOption("launchurl");
    if (this.launchUrl != null) {
      super.setLowercaseUrl(true);
    }
    this.ignoreAspectjWarning = getOptionBoolean("ignoreaspectjwarning");
    
    this.logDir = InstrumentationUtils.getJarDirectory();
    this.driverDir = getOption("driverdir");
    if (this.driverDir == null) {
      this.driverDir = (InstrumentationUtils.getJarDirectory() + File.separator + "lib");
    }
    this.toolsDir = getOption("schemedir");
    if (this.toolsDir == null) {
      this.toolsDir = (InstrumentationUtils.getJarDirectory() + File.separator + "android");
    }
    // When "outputdir" is absent, outputDir keeps its inherited value, and build() writes beside
    // the input APK if that value is null.
    String outputDirPath = getOption("outputdir");
    if (outputDirPath != null) {
      this.outputDir = new File(outputDirPath);
    }
    InstrumentationUtils.verifyReadWritePermissions(this.apkFile);
    
    // Preparing the working files here lets a broken APK fail during validation instead of during
    // build().
    return instrumentApk();
  }
  
  /**
   * Uses an anchored pattern such as "^(aapt)" (or "^(aapt\\.exe)" on Windows) to list candidates,
   * then keeps only files whose whole name equals the executable name ignoring case, so "aapt2"
   * matches the pattern but is rejected. When several files qualify, the last one listed wins;
   * when none qualifies, the result is null.
   */
  private File findExecutable(String executable, String sdkPath)
  {
    File file = null;
    
    String pattern = "^(" + executable + ")";
    String executableExeName = executable;
    if (InstrumentationUtils.isWindows())
    {
      pattern = "^(" + executable + "\\.exe)";
      executableExeName = executable + ".exe";
    }
    File sdkDir = new File(sdkPath + File.separator);
    

    File[] matchingFiles = FileOperations.listFiles(sdkDir, new RegexNameFilter(pattern), AcceptAllFilter.INSTANCE).toArray(new File[0]);
    for (File f : matchingFiles)
    {
      if (f.getName().equalsIgnoreCase(executableExeName))
      {
        log.debug("File = " + f.getAbsolutePath());
        file = f;
      }
    }
    return file;
  }
  

  /**
   * Creates a per-run temp directory, copies the APK into it and extracts classes.dex and
   * AndroidManifest.xml next to the copy, returning false at the first missing piece. Only
   * classes.dex is extracted and rebuilt, which is why multi-dex APKs are turned away here.
   */
  private boolean instrumentApk()
    throws Exception
  {
    String timestamp = InstrumentationUtils.createTimestamp(true);
    // Each run gets its own directory under java.io.tmpdir, named with a timestamp; shutdown()
    // deletes it.
    String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "Payload_" + timestamp;
    log.info("Creating a temp directory to perform apk wrapping: " + tempPath);
    
    this.tempDir = new File(tempPath);
    // Whether the directory and copy worked is judged by the existence check on the copied APK
    // below.
    this.tempDir.mkdir();
    
    log.info("Copying over the app file to temp directory.");
    FileOperations.copyToDirectory(this.apkFile, this.tempDir);
    this.workingApkFile = new File(this.tempDir, this.apkFile.getName());
    if (!this.workingApkFile.exists())
    {
      reporter.logInfo("Unable to copy the input file to temporary directory. Cannot proceed.");
      log.error("Unable to copy the input file to temporary directory. Cannot proceed.");
      return false;
    }
    // Counts entries named classes*.dex; classes.dex plus classes2.dex gives 2 and stops
    // processing.
    if (hasMultipleDexFiles())
    {
      reporter.logInfo("APK contains multiple dex files. TouchTest does not support multi-dex applications for Dynamic Instrumentation. Please use Static Instrumentation.");
      
      log.error("APK contains multiple dex files. TouchTest does not support multi-dex applications for Dynamic Instrumentation. Please use Static Instrumentation.");
      return false;
    }
    // Extraction reads the original apkFile; the working copy holds the same entries at this
    // point.
    InstrumentationUtils.extractFromArchive("classes.dex", this.apkFile, this.tempDir);
    this.classesDexFile = new File(this.tempDir, "classes.dex");
    if (!this.classesDexFile.exists())
    {
      reporter.logInfo("Unable to extract classes.dex file from the APK. Cannot proceed.");
      log.error("Unable to extract classes.dex file from the APK. Cannot proceed.");
      return false;
    }
    InstrumentationUtils.extractFromArchive("AndroidManifest.xml", this.apkFile, this.tempDir);
    this.manifestFile = new File(this.tempDir, "AndroidManifest.xml");
    if (!this.manifestFile.exists())
    {
      reporter.logInfo("Unable to extract AndroidManifest.xml file from the APK. Cannot proceed.");
      log.error("Unable to extract AndroidManifest.xml file from the APK. Cannot proceed.");
      return false;
    }
    // First pass only reads the manifest (e.g. the main activity name) without changing it
    this.readingManifest = true;
    // The returned bytes are discarded; this pass exists for the fields the visitors set, such as
    // mainActivityName and touchTestServiceDeclared.
    rewriteManifest(this.manifestFile);
    this.readingManifest = false;
    
    return true;
  }
  

  /**
   * Runs the instrumentation steps in a fixed order: the manifest and dex are rewritten in tempDir
   * before injectIntoApk() adds them by name, old signatures are removed before signing, and
   * zipalign runs last because it copies the signed APK to the final output path.
   */
  @Override
  public void build()
    throws Throwable
  {
    // A dry run stops before anything is backed up or changed.
    if (InstrumentationUtils.dryRun) {
      return;
    }
    reporter.logInfo("Processing APK file...");
    

    InstrumentationUtils.backup(this.apkFile.getParentFile().getAbsolutePath(), this.apkFile.getAbsolutePath(), InstrumentationUtils.dryRun);
    

    this.launchUrl = (resolveLaunchUrl() + "://");
    
    // This is the writing pass (readingManifest is false), so its bytes replace the extracted
    // manifest in tempDir before injectIntoApk() adds it to the APK.
    byte[] fileContent = collectPermissions(this.manifestFile);
    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(this.manifestFile));
    outputStream.write(fileContent);
    outputStream.flush();
    outputStream.close();
    // The flag is only set when some activity declared both the MAIN action and the LAUNCHER
    // category, so an app without a launcher activity fails here.
    if (!this.launchUrlInjected)
    {
      log.error("Could not inject the Launch URL. Possibly MAIN action and LAUNCHER category were not found.");
      throw new InstrumentationException("InstrumentationException.UnableToModifyAndroidManifestFile");
    }
    extractIcon();
    
    rebuildDex();
    

    injectIntoApk();
    
    reporter.logInfo("APK successfully processed.");
    log.info("APK successfully processed.");
    
    // For app.apk this gives <tempDir>/app_signed.apk, which then serves as zipalign's input.
    String signedApkPath = this.tempDir.getAbsolutePath() + File.separator + this.workingApkFile.getName().replace(".apk", "_signed.apk");
    signApk(signedApkPath);
    
    String outputFileName = this.workingApkFile.getName().replace(".apk", outputSuffix + ".apk");
    if (this.outputDir != null) {
      this.outputApkFile = new File(this.outputDir.getAbsolutePath() + File.separator + outputFileName);
    } else {
      this.outputApkFile = new File(this.apkFile.getParentFile().getAbsolutePath() + File.separator + outputFileName);
    }
    zipalign(signedApkPath);
    
    reporter.logInfo("TouchTest enabled app is now available at: " + this.outputApkFile);
    log.info("TouchTest enabled app is now available at: " + this.outputApkFile);
  }
  
  /**
   * Merges two dex files with DexMerger and CollisionPolicy.KEEP_FIRST, so for a class defined in
   * both the main dex wins; rebuildDex() passes the instrumented dex as main, the original as
   * secondary and the main path as output. dx output goes to dxMergeOutput_<apk>.log, and on
   * failure that log is copied to the logger.
   */
  private void mergeDex(File mainDex, File secondaryDex, File output)
    throws Throwable
  {
    File logFile = new File(this.logDir, "dxMergeOutput_" + this.apkFile.getName().replace(".apk", "") + ".log");
    redirectLogs(logFile);
    try
    {
      Dex mainDexContents = new Dex(mainDex);
      Dex secondaryDexContents = new Dex(secondaryDex);
      
      DexMerger dexMerger = new DexMerger(new Dex[] { mainDexContents, secondaryDexContents }, CollisionPolicy.KEEP_FIRST, new DxContext());
      Dex out = dexMerger.merge();
      out.writeTo(output);
    }
    catch (Throwable ex)
    {
      restoreStreams();
      log.info(FileOperations.readToString(logFile));
      // Compares the class name text, so an OutOfMemoryError, whose class prints as "class
      // java.lang.OutOfMemoryError", becomes an InstrumentationException; anything else is
      // rethrown unchanged.
      if (ex.getClass().toString().contains("java.lang.OutOfMemoryError")) {
        throw new InstrumentationException("InstrumentationException.OutOfMemoryError");
      }
      throw ex;
    }
    restoreStreams();
  }
  
  // Sends System.out and System.err to the given log file, keeping the current streams for restoreStreams()
  private void redirectLogs(File f)
    throws Exception
  {
    // Deleting and recreating gives every run an empty log; both streams then append to that fresh
    // file, so stdout and stderr lines interleave instead of overwriting each other.
    if (f.exists()) {
      FileOperations.forceDelete(f);
    }
    f.createNewFile();
    
    // Each call has to be followed by one restoreStreams() before the next call, since a second
    // redirect would save the redirected streams as the ones to restore.
    savedOutStream = System.out;
    this.savedErrStream = System.err;
    System.setOut(new PrintStream(new FileOutputStream(f, true)));
    System.setErr(new PrintStream(new FileOutputStream(f, true)));
  }
  
  /**
   * Closes whatever System.out and System.err currently are, meaning the log-file streams, before
   * reinstating the saved ones; it is only meant to run after redirectLogs().
   */
  private void restoreStreams()
  {
    System.out.close();
    System.err.close();
    System.setOut(savedOutStream);
    System.setErr(this.savedErrStream);
  }
  
  /**
   * Copies every icon.png or myicon.png found in the listed drawable folders into tempDir with
   * slashes turned into underscores, e.g. res/drawable-hdpi/icon.png becomes
   * res_drawable-hdpi_icon.png. It then picks one by the order of possibleIconPaths, xhdpi first,
   * preferring icon.png over myicon.png within the same folder.
   */
  private void extractIcon()
    throws Exception
  {
    String[] possibleIconPaths = { "res/drawable-xhdpi", "res/drawable-hdpi", "res/drawable-mdpi", "res/drawable-ldpi", "res/drawable" };
    
    HashSet<String> possibleIcons = new HashSet();
    for (String path : possibleIconPaths)
    {
      possibleIcons.add(path + "/icon.png");
      possibleIcons.add(path + "/myicon.png");
    }
    FileInputStream fStream = new FileInputStream(this.apkFile);
    ZipInputStream zis = new ZipInputStream(fStream);
    try
    {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null)
      {
        String entryName = entry.getName();
        if (possibleIcons.contains(entryName))
        {
          String outputFileFullName = entryName.replace("/", "_");
          

          FileOutputStream fout = new FileOutputStream(new File(this.tempDir, outputFileFullName));
          int size = 0;
          byte[] buf = new byte[1024];
          // A ZipInputStream read returns -1 at the end of the current entry, so this copies just
          // that entry.
          while ((size = zis.read(buf)) != -1) {
            fout.write(buf, 0, size);
          }
          fout.close();
        }
      }
    }
    finally
    {
      zis.close();
    }
    
    // The first folder in this order with a copied file wins, so a higher-density icon is
    // preferred over a lower one.
    for (String oldPath : possibleIconPaths)
    {
      String newPath = oldPath.replace("/", "_");
      
      File defaultIcon = new File(this.tempDir, newPath + "_icon.png");
      File myIcon = new File(this.tempDir, newPath + "_myicon.png");
      if (defaultIcon.exists())
      {
        this.iconFile = defaultIcon;
        break;
      }
      if (myIcon.exists())
      {
        this.iconFile = myIcon;
        break;
      }
    }
    // A missing icon is not an error; getIconFile() then returns null.
    if ((this.iconFile != null) && (this.iconFile.exists())) {
      return;
    }
    log.info("Unable to find a suitable icon file from the APK.");
  }
  
  /**
   * Runs zipalign with 4-byte alignment; "-f" overwrites an existing output and "-v" makes the
   * output verbose, and that output is reported only when the aligned file does not appear.
   */
  private void zipalign(String inputFilePath)
    throws IOException
  {
    reporter.logInfo("Zipaligning the APK file...");
    log.info("Zipaligning the APK file...");
    
    String result = runCommand(new String[] { this.zipalignFile.getAbsolutePath(), "-v", "-f", "4", inputFilePath, this.outputApkFile
      .getAbsolutePath() }, this.tempDir);
    if (!this.outputApkFile.exists())
    {
      reporter.logInfo(result);
      log.error(result);
      throw new InstrumentationException("InstrumentationException.UnableToZipalignAPK");
    }
  }
  
  /**
   * Works on the working copy: old signatures go first, then AndroidManifest.xml and classes.dex
   * are removed and re-added from tempDir. aapt runs with tempDir as its working directory, so the
   * relative names keep the entries at the APK root, and the driver assets land at their package
   * paths.
   */
  private void injectIntoApk()
    throws Exception
  {
    log.info("Injecting intrumented classes into the APK...");
    

    removeExistingSignatures();
    

    runCommand(new String[] { this.aaptFile.getAbsolutePath(), "remove", "-v", this.workingApkFile.getAbsolutePath(), "AndroidManifest.xml" }, this.tempDir);
    runCommand(new String[] { this.aaptFile.getAbsolutePath(), "add", "-v", "-f", this.workingApkFile.getAbsolutePath(), "AndroidManifest.xml" }, this.tempDir);
    

    runCommand(new String[] { this.aaptFile.getAbsolutePath(), "remove", "-v", this.workingApkFile.getAbsolutePath(), "classes.dex" }, this.tempDir);
    runCommand(new String[] { this.aaptFile.getAbsolutePath(), "add", "-v", "-f", this.workingApkFile.getAbsolutePath(), "classes.dex" }, this.tempDir);
    

    for (String asset : extractResourceAssets())
    {
      runCommand(new String[] { this.aaptFile.getAbsolutePath(), "add", "-v", "-f", this.workingApkFile.getAbsolutePath(), asset }, this.tempDir);
    }
    log.info("Injection successfully completed.");
  }
  
  /**
   * Removes every META-INF entry ending in .RSA, .SF or MANIFEST.MF listed by "aapt list", then
   * lists the APK again and throws if any of those entries remain; other META-INF entries are
   * kept.
   */
  private void removeExistingSignatures()
    throws IOException
  {
    String listOutput = runCommand(new String[] { this.aaptFile.getAbsolutePath(), "list", this.workingApkFile.getAbsolutePath() }, this.tempDir);
    // aapt list prints one entry path per line, so each line is compared as a full entry name.
    for (String line : listOutput.split("\n"))
    {
      if ((line.startsWith(metaInfDir)) && (line.endsWith(".RSA"))) {
        runCommand(new String[] { this.aaptFile.getAbsolutePath(), "remove", "-v", this.workingApkFile.getAbsolutePath(), line }, this.tempDir);
      }
      if ((line.startsWith(metaInfDir)) && (line.endsWith(".SF"))) {
        runCommand(new String[] { this.aaptFile.getAbsolutePath(), "remove", "-v", this.workingApkFile.getAbsolutePath(), line }, this.tempDir);
      }
      if ((line.startsWith(metaInfDir)) && (line.endsWith("MANIFEST.MF")))
        runCommand(new String[] { this.aaptFile.getAbsolutePath(), "remove", "-v", this.workingApkFile.getAbsolutePath(), line }, this.tempDir);
    }
    boolean rsaFileFound = false;boolean sfFileFound = false;boolean manifestFileFound = false;
    

    // Verify that no signature files are left
    listOutput = runCommand(new String[] { this.aaptFile.getAbsolutePath(), "list", this.workingApkFile.getAbsolutePath() }, this.tempDir);
    for (String line : listOutput.split("\n")) {
      if ((line.startsWith(metaInfDir)) && (line.endsWith(".RSA"))) {
        rsaFileFound = true;
      }
      if ((line.startsWith(metaInfDir)) && (line.endsWith(".SF"))) {
        sfFileFound = true;
      }
      if ((line.startsWith(metaInfDir)) && (line.endsWith("MANIFEST.MF"))) {
        manifestFileFound = true;
      }
    }
    if ((rsaFileFound) || (sfFileFound) || (manifestFileFound)) {
      throw new InstrumentationException("InstrumentationException.UnableToRemoveExistingSignature");
    }
  }
  
  /**
   * Converts the dex to a jar, splits it per package, weaves each split jar and runs dx on the
   * driver jars plus the woven jars. When dx fails, the jars it names are dropped and dx runs once
   * more; when anything was skipped anywhere, the original dex is merged back in. The result
   * replaces classes.dex in tempDir.
   */
  private void rebuildDex()
    throws Throwable
  {
    log.info("Converting classes.dex to jar.");
    File classesJar = dexToJar();
    
    File splitJarsOutDir = new File(this.tempDir, "split_jars");
    splitJarsOutDir.mkdir();
    splitJars(classesJar, splitJarsOutDir);
    
    File instrumentedJarsOutDir = new File(this.tempDir, "instrumented_jars");
    instrumentedJarsOutDir.mkdir();
    weaveJars(classesJar, splitJarsOutDir, instrumentedJarsOutDir);
    
    log.info("Re-packaging classes...");
    // E.g. <tempDir>/classes.dex becomes <tempDir>/classes_instrumented.dex.
    File instrumentedClassesDex = new File(this.classesDexFile.getAbsolutePath().replace(".dex", "_instrumented.dex"));
    

    List<String> arguments = new ArrayList();
    // Jumbo mode lets dx emit 32-bit string indexes, which a large app merged with the driver jars
    // can need.
    arguments.add("--force-jumbo");
    // dx prints the "...while processing <class>" lines parseFailedJars() reads only in debug mode.
    arguments.add("--debug");
    arguments.add("--output=" + instrumentedClassesDex.getAbsolutePath());
    // The driver jars are dexed into the app so the woven code finds its runtime classes; with
    // ignoreAspectjWarning set, aspectjrt.jar and any other path containing "aspect" are left out.
    for (String driverJar : getDriverJars())
    {
      if ((!this.ignoreAspectjWarning) || (!driverJar.contains("aspect"))) {
        arguments.add(driverJar);
      }
    }
    // Only split jars that weaving actually produced are handed to dx; the ones whose weaving
    // failed were already flagged for the merge fallback.
    File[] instrumentedJars = FileOperations.listFiles(instrumentedJarsOutDir, new RegexNameFilter("^(.*\\.jar)"), AcceptAllFilter.INSTANCE).toArray(new File[0]);
    for (File jar : instrumentedJars)
    {
      arguments.add(jar.getAbsolutePath());
    }
    File dxOutputLog = runDx(arguments.toArray(new String[0]));
    if (!instrumentedClassesDex.exists())
    {
      // Retry without the jars dx could not process; the original dex is merged in afterwards
      this.needsDexFallback = true;
      String dxOutput = FileOperations.readToString(dxOutputLog);
      log.error("Dex process failed the first time:");
      log.error(dxOutput);
      
      // The names come from parseFailedJars(); a jar can appear more than once, in which case the
      // later delete may fail and is only logged, and remove() finds nothing to drop.
      List<String> unprocessableJarList = parseFailedJars(dxOutput);
      for (String jarPath : unprocessableJarList)
      {
        File f = new File(instrumentedJarsOutDir, jarPath);
        log.info("Deleting: " + f.getName());
        try
        {
          FileOperations.forceDelete(f);
        }
        catch (Exception ex)
        {
          log.error("Failed to delete file: " + f, ex);
        }
        // The path built here matches the string added earlier, because both come from absolute
        // paths under instrumentedJarsOutDir.
        arguments.remove(f.getAbsolutePath());
      }
      File retryDxOutputLog = runDx(arguments.toArray(new String[0]));
      if (!instrumentedClassesDex.exists())
      {
        String dxError = FileOperations.readToString(retryDxOutputLog);
        reporter.logInfo(dxError);
        log.error("Dex process failed the second time:");
        log.error(dxError);
        throw new InstrumentationException("InstrumentationException.UnableToDexInstrumentedClasses");
      }
    }
    // needsDexFallback may already be true from splitJars() or weaveJars(), so the merge also
    // brings back classes that were never woven.
    if (this.needsDexFallback)
    {
      log.info("Merging instrumented dex and original dex.");
      mergeDex(instrumentedClassesDex, this.classesDexFile, instrumentedClassesDex);
    }
    // Renaming the result to classes.dex lets injectIntoApk() add it under the expected entry
    // name.
    if (instrumentedClassesDex.exists())
    {
      FileOperations.forceDelete(this.classesDexFile);
      instrumentedClassesDex.renameTo(this.classesDexFile);
    }
    else
    {
      throw new InstrumentationException("InstrumentationException.UnableToDexInstrumentedClasses");
    }
    log.info("Classes successfully intrumented.");
  }
  
  /**
   * Runs dx in-process, sending its output to dxOutput_<apk>.log and returning that file for the
   * caller to read; failure is seen by the caller as a missing output dex.
   */
  private File runDx(String[] args)
    throws Throwable
  {
    File logFile = new File(this.logDir, "dxOutput_" + this.apkFile.getName().replace(".apk", "") + ".log");
    redirectLogs(logFile);
    try
    {
      // Main.main would end the JVM (System.exit) when dx fails; Main.run returns, and the caller
      // sees the failure as a missing output file.
      Main.Arguments dxArguments = new Main.Arguments();
      dxArguments.parseFlags(args);
      // File inputs are every argument not starting with "--"; e.g. ["--force-jumbo", "--debug",
      // "--output=/t/x.dex", "/d/a.jar"] gives ["/d/a.jar"].
      dxArguments.fileNames = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).toArray(String[]::new);
      dxArguments.makeOptionsObjects();
      Main.run(dxArguments);
    }
    catch (Throwable ex)
    {
      restoreStreams();
      log.info(FileOperations.readToString(logFile));
      if (ex.getClass().toString().contains("java.lang.OutOfMemoryError")) {
        throw new InstrumentationException("InstrumentationException.OutOfMemoryError");
      }
      throw ex;
    }
    // Each call overwrites the same log, which is why rebuildDex() reads the first run's log
    // before retrying.
    restoreStreams();
    return logFile;
  }
  
  // Maps each class reported by dx to the name of the split jar that holds it
  private List<String> parseFailedJars(String dxOutput)
  {
    List<String> results = new ArrayList();
    for (String line : dxOutput.split("\n"))
    {
      // E.g. "...while processing com/example/ui/main/view/Foo.class" with depth 3: after dropping
      // Foo.class the parts are com, example, ui, main, view; the loop stops after index 3 and
      // yields "com.example.ui.main.jar", the same name splitJars() gives that entry.
      if (line.matches("\\.\\.\\.while processing .*\\.class"))
      {
        String classPath = line.split("while processing ")[1].trim();
        List<String> paths = new ArrayList(Arrays.asList(classPath.split("/")));
        paths.remove(paths.size() - 1);
        // A class in the default package is in splitJars()'s "topLevelClasses" jar.
        StringBuilder jarNameBuilder = new StringBuilder(paths.isEmpty() ? "topLevelClasses" : "");
        for (int index = 0; index < paths.size(); index++)
        {
          if (index != 0) {
            jarNameBuilder.append(".");
          }
          jarNameBuilder.append(paths.get(index));
          if (index == this.packageIterationDepth) {
            break;
          }
        }
        jarNameBuilder.append(".jar");
        results.add(jarNameBuilder.toString());
      }
    }
    return results;
  }
  
  /**
   * Weaves each split jar separately with TouchTestDriver.jar as the aspect path. The classpath
   * holds the whole unsplit classes jar, android.jar, any add-on jars, the driver and classpath
   * jars and the Play Services jar when present, so references across packages still resolve. A
   * missing output jar or a skipped org.aspectj jar sets needsDexFallback.
   */
  private void weaveJars(File classesJar, File splitJarsOutDir, File instrumentedJarsOutDir)
    throws Exception
  {
    File logFile = new File(this.logDir, "weavingOutput_" + this.apkFile.getName().replace(".apk", "") + ".log");
    redirectLogs(logFile);
    try
    {
    
      Path aspectPath = new Path(null);
      aspectPath.createPathElement().setPath(getDriverJarPath());
    
      Path cp = new Path(null);
      cp.createPathElement().setPath(classesJar.getAbsolutePath());
      cp.createPathElement().setPath(this.platformDir + File.separator + "android.jar");
      if (this.addonLibsDir != null)
      {
        FilenameFilter jarFilter = new FilenameFilter()
        {
          @Override
          public boolean accept(File dir, String name)
          {
            return name.toLowerCase().endsWith(".jar");
          }
        };
        String[] addonJars = new File(this.addonLibsDir).list(jarFilter);
        for (int addonJarsIdx = 0; addonJarsIdx < addonJars.length; addonJarsIdx++)
        {
          String addonJar = this.addonLibsDir + File.separator + addonJars[addonJarsIdx];
          cp.createPathElement().setPath(addonJar);
          log.info("Adding " + addonJar + " into classpath.");
        }
      }
      for (String classpathJar : getClasspathJars())
      {
        cp.createPathElement().setPath(classpathJar);
      }
      // The SDK path is read again from the option; the Play Services jar is added only when it
      // exists at this fixed location.
      String googlePlayServiceJar = getOption("androidsdk") + File.separator + "extras" + File.separator + "google" + File.separator + "google_play_services" + File.separator + "libproject" + File.separator + "google-play-services_lib" + File.separator + "libs" + File.separator + "google-play-services.jar";
      if (new File(googlePlayServiceJar).exists())
      {
        log.info("Adding " + googlePlayServiceJar + " into classpath.");
        cp.createPathElement().setPath(googlePlayServiceJar);
      }
      log.info("Instrumenting classes...");
      File[] splitJars = FileOperations.listFiles(splitJarsOutDir, new RegexNameFilter("^(.*\\.jar)"), AcceptAllFilter.INSTANCE).toArray(new File[0]);
      for (File inputJar : splitJars)
      {
        // Jars named with org.aspectj exist here only when ignoreAspectjWarning let splitJars()
        // keep them; they are left unwoven and restored from the original dex by the merge.
        if (!inputJar.getName().contains(aspectjPackage))
        {
          File aspectJWeaverLogFile = null;
          // The weaver log goes to the backup folder, or beside the split jar when backups are
          // off, e.g. split_jars/com.example.jar.log.
          if (!InstrumentationUtils.noBackup) {
            aspectJWeaverLogFile = new File(InstrumentationUtils.getBackupDir() + File.separator + inputJar.getName() + ".log");
          } else {
            aspectJWeaverLogFile = new File(inputJar + ".log");
          }
          weaveJar(instrumentedJarsOutDir, aspectPath, cp, inputJar.getAbsolutePath(), aspectJWeaverLogFile);
          File instrumentedJarFile = new File(instrumentedJarsOutDir, inputJar.getName());
          if (!instrumentedJarFile.exists())
          {
            log.info("Instrumentation failed for package " + inputJar.getName().replace(".jar", ""));
            this.needsDexFallback = true;
          }
          // System.out is redirected to the log at this point, so progress dots go to the saved
          // console stream.
          savedOutStream.print(".");
        }
        else
        {
          this.needsDexFallback = true;
        }
      }
      savedOutStream.println("\n");
    }
    finally
    {
      restoreStreams();
    }
  }
  
  // Splits the jar into one jar per package prefix, up to packageIterationDepth levels deep
  private void splitJars(File classesJar, File splitJarsOutDir)
    throws Exception
  {
    ZipInputStream classesJarStream = new ZipInputStream(new FileInputStream(classesJar));
    Map<String, ZipOutputStream> nameOutputStreamMap = new HashMap();
    String separator = "/";
    try
    {
      ZipEntry entry;
      while ((entry = classesJarStream.getNextEntry()) != null)
      {
        ZipOutputStream outputStream = null;
        String prefix = null;
        String entryName = entry.getName();
        // contains() matches the prefix anywhere in the entry path; bundled AspectJ classes abort
        // the run unless ignoreAspectjWarning is set, and classes under dalnonexPathPrefix always
        // do.
        if ((entryName.contains(aspectjPathPrefix)) && (!this.ignoreAspectjWarning)) {
          throw new InstrumentationException("InstrumentationException.AspectJPackagePresent");
        }
        if (entryName.contains(dalnonexPathPrefix)) {
          throw new InstrumentationException("InstrumentationException.DALNONEXPackagePresent");
        }
        // Entries rejected by isAllowedPackage() go into no split jar, so they are never woven;
        // the flag makes rebuildDex() take them from the original dex.
        if (!isAllowedPackage(entryName.replace(separator, ".")))
        {
          this.needsDexFallback = true;
        }
        else
        {
          // Counts "/" characters, e.g. "com/example/Foo.class" gives 2.
          int separatorCount = entryName.length() - entryName.replace(separator, "").length();
          // An entry with no folder, e.g. "Foo.class", goes into topLevelClasses.jar, the same
          // name parseFailedJars() uses for such classes.
          if (separatorCount == 0)
          {
            prefix = "topLevelClasses";
            log.info("No file separator found in zip entry: " + entry.getName());
          }
          else
          {
            String[] split = entryName.split(separator);
            
            prefix = split[0];
            // The loop stops before the last segment, so the file name never becomes part of the
            // prefix; "com/example/Foo.class" gives prefix "com.example", and deeper paths are cut
            // once i reaches packageIterationDepth.
            for (int i = 1; i < separatorCount; i++)
            {
              prefix = prefix + "." + split[i];
              if (i == this.packageIterationDepth) {
                break;
              }
            }
          }
          if (prefix == null) {
            continue;
          }
          // Each prefix keeps one open stream until the finally block closes them all, because
          // entries of one package need not be contiguous in the jar.
          if (nameOutputStreamMap.containsKey(prefix)) {
            outputStream = nameOutputStreamMap.get(prefix);
          } else {
            outputStream = new ZipOutputStream(new FileOutputStream(new File(splitJarsOutDir, prefix + ".jar")));
          }
          nameOutputStreamMap.put(prefix, outputStream);
          if (outputStream != null)
          {
            // Reusing the input entry keeps its name and metadata; the loop then copies only the
            // current entry's bytes.
            outputStream.putNextEntry(entry);
            int entrySize = 0;
            byte[] entryContent = new byte[1024];
            while ((entrySize = classesJarStream.read(entryContent)) != -1) {
              outputStream.write(entryContent, 0, entrySize);
            }
          }
        }
      }
    }
    finally
    {
      classesJarStream.close();
      for (Map.Entry<String, ZipOutputStream> entry : nameOutputStreamMap.entrySet())
      {
        ZipOutputStream outputStream = entry.getValue();
        outputStream.close();
      }
    }
  }
  
  /**
   * Runs the dex2jar script on classes.dex with tempDir as the working folder, using /bin/sh for
   * the .sh script and running the .bat directly on Windows. dex2jar names its output after the
   * input, so success means <tempDir>/classes-dex2jar.jar exists; otherwise the command output is
   * reported and an exception is thrown.
   */
  private File dexToJar()
    throws IOException
  {
    log.info("Unpacking classes...");
    String dex2JarPath = this.toolsDir + File.separator + "dex2jar" + File.separator + "d2j-dex2jar.sh";
    if (InstrumentationUtils.isWindows()) {
      dex2JarPath = this.toolsDir + File.separator + "dex2jar" + File.separator + "d2j-dex2jar.bat";
    }
    String pattern = "^(.*\\.sh)";
    if (InstrumentationUtils.isWindows()) {
      pattern = "^(.*\\.bat)";
    }
    File[] files = FileOperations.listFiles(new File(this.toolsDir + File.separator + "dex2jar"), new RegexNameFilter(pattern), AcceptAllFilter.INSTANCE).toArray(new File[0]);
    for (File f : files)
    {
      f.setExecutable(true);
    }
    String[] command = { "/bin/sh", dex2JarPath, this.classesDexFile.getAbsolutePath() };
    if (InstrumentationUtils.isWindows()) {
      command = new String[] { dex2JarPath, this.classesDexFile.getAbsolutePath() };
    }
    String result = runCommand(command, this.tempDir);
    
    File jar = new File(this.tempDir, "classes-dex2jar.jar");
    if (!jar.exists())
    {
      reporter.logInfo(result);
      log.error(result);
      throw new InstrumentationException("InstrumentationException.UnableToConvertDexToJar");
    }
    return jar;
  }
  
  /**
   * Runs AspectJ's Ant task in-process, writing a jar of the same name into instrumentedJarsDir so
   * weaveJars() can find it by name. Warnings and lint are silenced and unresolved imports are
   * tolerated; failonerror makes weaving errors throw, but they are caught and only logged, so the
   * caller detects failure from the missing output jar.
   */
  private void weaveJar(File instrumentedJarsDir, Path aspectPath, Path cp, String inputJar, File aspectJWeaverLogFile)
  {
    AjcTask ajcTask = new AjcTask();
    ajcTask.setOutjar(new File(instrumentedJarsDir, new File(inputJar).getName()));
    Path ip = new Path(null);
    ip.createPathElement().setPath(inputJar);
    ajcTask.setInpath(ip);
    
    ajcTask.setClasspath(cp);
    
    ajcTask.setAspectpath(aspectPath);
    
    ajcTask.setNowarn(true);
    ajcTask.setXlint("ignored");
    
    ajcTask.setLog(aspectJWeaverLogFile);
    ajcTask.setLogCommand(false);
    
    ajcTask.setPreserveAllLocals(false);
    ajcTask.setNoImportError(true);
    ajcTask.setFailonerror(true);
    try
    {
      ajcTask.execute();
    }
    catch (Exception ex)
    {
      reporter.logInfo("Exception during weaving.");
      log.error("Exception during weaving.", ex);
    }
  }
  
  /**
   * Signs the working APK into outputApkPath with jarsigner using SHA1withRSA and SHA1 digests. A
   * custom key is used only when keystore, store password and alias are all given, otherwise the
   * debug keystore in toolsDir is used; without a key password the store password is used, e.g.
   * keystore, storepass and alias given without keypass makes keypass equal storepass.
   */
  private void signApk(String outputApkPath)
    throws Exception
  {
    reporter.logInfo("Codesigning APK file...");
    log.info("Codesigning APK file...");
    

    // Falls back to the Android debug keystore unless a full keystore configuration was given
    String keyStore = this.toolsDir + File.separator + "debug.keystore";
    String storePass = "android";
    String keyPass = "android";
    String alias = "androiddebugkey";
    if ((this.keystorePath != null) && (this.storePassword != null) && (this.keyAlias != null))
    {
      keyStore = this.keystorePath;
      
      keyPass = storePass = this.storePassword;
      
      alias = this.keyAlias;
      if (this.keyPassword != null) {
        keyPass = this.keyPassword;
      }
    }
    String result = runCommand(new String[] { "jarsigner", "-verbose", "-keystore", keyStore, "-storepass", storePass, "-keypass", keyPass, "-signedjar", outputApkPath, "-sigalg", "SHA1withRSA", "-digestalg", "SHA1", this.workingApkFile
      .getAbsolutePath(), alias }, this.tempDir);
    
    File signedApkFile = new File(outputApkPath);
    if (!signedApkFile.exists())
    {
      reporter.logInfo(result);
      log.error(result);
      throw new InstrumentationException("InstrumentationException.UnableToSignAPKFile");
    }
  }
  
  /**
   * Returns the last dotted segment of mainActivityName, e.g. "com.example.MainActivity" gives
   * "MainActivity" and ".Main" gives "Main"; a name without dots is returned as it is, and null
   * comes back before the manifest has been read.
   */
  @Override
  public String getTargetName()
  {
    if (this.mainActivityName == null) {
      return null;
    }
    String[] splitString = this.mainActivityName.split("\\.");
    if (splitString.length >= 2) {
      return splitString[(splitString.length - 1)];
    }
    return this.mainActivityName;
  }
  
  @Override
  public String getLaunchUrl()
  {
    return this.launchUrl;
  }
  
  @Override
  public File getIconFile()
    throws Exception
  {
    return this.iconFile;
  }
  
  @Override
  public String getAppDescriptor()
    throws Exception
  {
    return AppDescriptor.create("", "Android", "", "", "", this.launchUrl, null);
  }
  
  @Override
  public String getAppId()
  {
    return "Android";
  }
  
  @Override
  public void cleanup()
  {
    // Only the produced output file is deleted, and only when backups are enabled and build() got
    // far enough to set outputApkFile.
    if ((!InstrumentationUtils.noBackup) && (this.outputApkFile != null)) {
      try
      {
        log.info("Reverting all changes.");
        reporter.logInfo("\n\n");
        reporter.logInfo("Reverting all changes.\n");
        if (this.outputApkFile.exists()) {
          FileOperations.forceDelete(this.outputApkFile);
        }
      }
      catch (Exception ex)
      {
        log.error("Received Exception while trying to revert all changes: ", ex);
      }
    }
  }
  
  /**
   * Adds the permissions from ManifestEditor to requestedPermissions, where the set drops
   * duplicates, then runs the writing pass over the manifest and returns the new bytes;
   * readingManifest must be false here or nothing would be added.
   */
  private byte[] collectPermissions(File manifest)
    throws IOException
  {
    ManifestEditor editor = new ManifestEditor(false);
    String[] permissions = editor.getUserPermissions();
    for (String permission : permissions) {
      this.requestedPermissions.add(permission);
    }
    return rewriteManifest(manifest);
  }
  

  /**
   * Parses the binary manifest and sends it through the visitor chain into an AxmlWriter, with the
   * root element wrapped by manifestVisitor. Every visitor passes each node through and only adds
   * nodes in end(), so the returned bytes are the original manifest plus the additions; the file
   * itself is not written here.
   */
  private byte[] rewriteManifest(File manifestFile)
    throws FileNotFoundException, IOException
  {
    FileInputStream fis = new FileInputStream(manifestFile);
    AxmlReader reader = new AxmlReader(TextFileReader.readBytes(fis));
    AxmlWriter writer = new AxmlWriter();
    reader.accept(new AxmlVisitor(writer)
    {
      @Override
      public NodeVisitor child(String ns, String name)
      {
        NodeVisitor child = super.child(ns, name);
        return ApkInstrumenter.this.manifestVisitor(child);
      }
    });
    return writer.toByteArray();
  }
  
  // Drops permissions the app already requests from the set still to be added
  private NodeVisitor permissionNameFilter(NodeVisitor next)
  {
    return new NodeVisitor(next)
    {
      @Override
      public void attr(String ns, String name, int resourceId, int type, Object obj)
      {
        // Children are visited before end(), so a permission the app already declares is taken out
        // of the set before manifestVisitor.end() appends what is left. No permission is declared
        // twice. Only string-typed values (TYPE_STRING) are cast and compared.
        if ((name.equals("name")) && (type == NodeVisitor.TYPE_STRING) && (requestedPermissions.contains((String)obj)))
        {
          requestedPermissions.remove((String)obj);
        }
        super.attr(ns, name, resourceId, type, obj);
      }
    };
  }
  
  /**
   * Wraps the root element: uses-permission children go through permissionNameFilter, the
   * application child through applicationVisitor, and all other children pass through untouched.
   */
  private NodeVisitor manifestVisitor(NodeVisitor next)
  {
    return new NodeVisitor(next)
    {
      @Override
      public NodeVisitor child(String ns, String name)
      {
        if (name.equals("uses-permission"))
        {
          NodeVisitor child = super.child(ns, name);
          return ApkInstrumenter.this.permissionNameFilter(child);
        }
        if (name.equals("application"))
        {
          NodeVisitor child = super.child(ns, name);
          return ApkInstrumenter.this.applicationVisitor(child);
        }
        return super.child(ns, name);
      }
      
      @Override
      public void attr(String ns, String name, int resourceId, int type, Object obj)
      {
        // Matches "name" ignoring case and overwrites mainActivityName each time such a string
        // attribute appears on the root element.
        if ((name.equalsIgnoreCase("name")) && (type == NodeVisitor.TYPE_STRING)) {
          mainActivityName = ((String)obj);
        }
        super.attr(ns, name, resourceId, type, obj);
      }
      

      @Override
      public void end()
      {
        if (readingManifest)
        {
          super.end();
          return;
        }
        // HashSet order is unspecified, so the added uses-permission elements may come in any
        // order.
        for (String permission : requestedPermissions) {
          super.child(null, "uses-permission").attr(ApkInstrumenter.androidNamespace, "name", 16842755, NodeVisitor.TYPE_STRING, permission);
        }
        super.end();
      }
    };
  }
  
  /**
   * Wraps the application element: activity children go through activityVisitor and service
   * children through serviceVisitor, and end() adds the service declaration when it is missing.
   */
  private NodeVisitor applicationVisitor(NodeVisitor next)
  {
    return new NodeVisitor(next)
    {
      @Override
      public NodeVisitor child(String ns, String name)
      {
        if (name.equals("activity"))
        {
          NodeVisitor child = super.child(ns, name);
          return ApkInstrumenter.this.activityVisitor(child);
        }
        if (name.equals("service"))
        {
          NodeVisitor child = super.child(ns, name);
          return ApkInstrumenter.this.serviceVisitor(child);
        }
        return super.child(ns, name);
      }
      
      @Override
      public void attr(String ns, String name, int resourceId, int type, Object obj)
      {
        // Fills mainActivityName from the application's own name only when the root element did
        // not already set it.
        if ((name.equalsIgnoreCase("name")) && (type == NodeVisitor.TYPE_STRING) && (mainActivityName == null)) {
          mainActivityName = ((String)obj);
        }
        super.attr(ns, name, resourceId, type, obj);
      }
      

      @Override
      public void end()
      {
        if (readingManifest)
        {
          super.end();
          return;
        }
        // Adds a service with enabled true, exported false and name touchTestServiceClass, unless
        // some service visited in either pass already had that name.
        if (!touchTestServiceDeclared)
        {
          NodeVisitor sv = super.child(null, "service");
          sv.attr(ApkInstrumenter.androidNamespace, "enabled", 16842766, NodeVisitor.TYPE_INT_BOOLEAN, Boolean.valueOf(true));
          sv.attr(ApkInstrumenter.androidNamespace, "exported", 16842768, NodeVisitor.TYPE_INT_BOOLEAN, Boolean.valueOf(false));
          sv.attr(ApkInstrumenter.androidNamespace, "name", 16842755, NodeVisitor.TYPE_STRING, ApkInstrumenter.touchTestServiceClass);
        }
        super.end();
      }
    };
  }
  
  private NodeVisitor serviceVisitor(NodeVisitor next)
  {
    return new NodeVisitor(next)
    {
      @Override
      public void attr(String ns, String name, int resourceId, int type, Object obj)
      {
        // Only an exact match on the class name counts; any other service leaves the flag as it
        // is.
        if ((name.equals("name")) && (type == NodeVisitor.TYPE_STRING) && (((String)obj).equals(ApkInstrumenter.touchTestServiceClass))) {
          touchTestServiceDeclared = true;
        }
        super.attr(ns, name, resourceId, type, obj);
      }
    };
  }
  
  // Adds an intent filter for the launch URL scheme to the activity with MAIN action and LAUNCHER category
  private NodeVisitor activityVisitor(NodeVisitor next)
  {
    return new NodeVisitor(next)
    {
      // There is one instance per activity element, and the flags are collected across all of its
      // intent filters, so MAIN in one filter and LAUNCHER in another also qualify the activity.
      boolean sawMainAction = false;
      boolean sawLauncherCategory = false;
      

      @Override
      public NodeVisitor child(String ns, String name)
      {
        if (name.equals("intent-filter"))
        {
          NodeVisitor wrap = super.child(ns, name);
          return new NodeVisitor(wrap)
          {
            @Override
            public NodeVisitor child(String ns, String name)
            {
              if (name.equals("action"))
              {
                NodeVisitor wrap = super.child(ns, name);
                return new NodeVisitor(wrap)
                {
                  @Override
                  public void attr(String ns, String name, int resourceId, int type, Object obj)
                  {
                    if ((name.equals("name")) && (type == NodeVisitor.TYPE_STRING) && (((String)obj).equals(ApkInstrumenter.mainAction)))
                    {
                      sawMainAction = true;
                    }
                    super.attr(ns, name, resourceId, type, obj);
                  }
                };
              }
              if (name.equals("category"))
              {
                NodeVisitor wrap = super.child(ns, name);
                return new NodeVisitor(wrap)
                {
                  @Override
                  public void attr(String ns, String name, int resourceId, int type, Object obj)
                  {
                    if ((name.equals("name")) && (type == NodeVisitor.TYPE_STRING) && (((String)obj).equals(ApkInstrumenter.launcherCategory)))
                    {
                      sawLauncherCategory = true;
                    }
                    super.attr(ns, name, resourceId, type, obj);
                  }
                };
              }
              return super.child(ns, name);
            }
          };
        }
        return super.child(ns, name);
      }
      

      @Override
      public void end()
      {
        if (readingManifest)
        {
          super.end();
          return;
        }
        if ((this.sawLauncherCategory) && (this.sawMainAction))
        {
          NodeVisitor intentfilter = super.child(null, "intent-filter");
          NodeVisitor data = intentfilter.child(null, "data");
          
          String scheme = ApkInstrumenter.this.launchUrl.replace("://", "");
          
          data.attr(ApkInstrumenter.androidNamespace, "scheme", 16842791, NodeVisitor.TYPE_STRING, scheme);
          NodeVisitor action = intentfilter.child(null, "action");
          action.attr(ApkInstrumenter.androidNamespace, "name", 16842755, NodeVisitor.TYPE_STRING, ApkInstrumenter.viewAction);
          NodeVisitor category = intentfilter.child(null, "category");
          category.attr(ApkInstrumenter.androidNamespace, "name", 16842755, NodeVisitor.TYPE_STRING, ApkInstrumenter.browsableCategory);
          category = intentfilter.child(null, "category");
          category.attr(ApkInstrumenter.androidNamespace, "name", 16842755, NodeVisitor.TYPE_STRING, ApkInstrumenter.defaultCategory);
          
          ApkInstrumenter.this.launchUrlInjected = true;
        }
        super.end();
      }
    };
  }

  /**
   * Deletes the whole temp directory, including the split and woven jars, the extracted driver
   * resources and, when backups are off, the weaver logs written beside the split jars.
   */
  @Override
  public void shutdown() throws Exception {
   FileOperations.forceDelete(this.tempDir);
  }

  /**
   * Used only as the weaving classpath: the driver jars plus cordova-3.7.2.jar, which is never
   * handed to dx.
   */
  protected String[] getClasspathJars()
  {
    ArrayList<String> jarPathList = new ArrayList(Arrays.asList(getDriverJars()));
    jarPathList.add(this.driverDir + File.separator + "cordova-3.7.2.jar");
    return jarPathList.toArray(new String[jarPathList.size()]);
  }

  /**
   * These jars are dexed into the app by rebuildDex() and also put on the weaving classpath.
   */
  protected String[] getDriverJars()
  {
    return new String[]{ this.driverDir + File.separator + "TouchTestDriver.jar",
            this.driverDir + File.separator + "TouchTestDriver-APIv11.jar", 
            this.driverDir + File.separator + "TouchTestDriver-APIv12.jar", 
            this.driverDir + File.separator + "TouchTestDriver-Titanium.jar", 
            this.driverDir + File.separator + "aspectjrt.jar" 
            };
  }

  /**
   * The aspect path for weaving, so only aspects in this jar are applied to the app classes.
   */
  protected String getDriverJarPath()
  {
    return this.driverDir + File.separator + "TouchTestDriver.jar";
  }

  /**
   * Copies TouchTestDriver.jar into tempDir and unpacks it there with "jar xf", so the resource
   * files lie at their package paths under tempDir. The returned paths are relative to tempDir,
   * which makes aapt add them at the same paths inside the APK.
   */
  protected String[] extractResourceAssets()
    throws Exception
  {
    FileOperations.copyToDirectory(new File(this.driverDir + File.separator + "TouchTestDriver.jar"), this.tempDir);
    String loaderPath = new File(this.tempDir, "TouchTestDriver.jar").getAbsolutePath();
    runCommand(new String[] { "jar", "xf", loaderPath }, this.tempDir);
    return new String[] { webkitListenerPackage + "/TTAUTResourceLoader.bin", touchLocatorPackage + "/addButton@2x.png" };
  }
  
  private boolean pathExists(String path)
  {
    log.info("Verifying target path: " + path);
    if (!new File(path).exists())
    {
      log.warn("Missing " + path + ".");
      return false;
    }
    return true;
  }
  
  /**
   * Receives entry names with slashes turned into dots, e.g. "org/jsoup/Jsoup.class" becomes
   * "org.jsoup.Jsoup.class", which is rejected because the check matches anywhere in the name.
   */
  private boolean isAllowedPackage(String packageName)
  {
    if (packageName.contains("org.jsoup")) {
      return false;
    }
    return true;
  }
  
  /**
   * Counts entries whose names start with "classes" and end with ".dex"; if the APK cannot be
   * read, the error is only logged and false is returned, so the later extraction of classes.dex
   * decides whether to go on.
   */
  private boolean hasMultipleDexFiles()
  {
    ZipFile zipFile = null;
    try
    {
      zipFile = new ZipFile(this.apkFile);
      Enumeration<? extends ZipEntry> e = zipFile.entries();
      int dexFilesCount = 0;
      while (e.hasMoreElements())
      {
        ZipEntry entry = e.nextElement();
        String entryName = entry.getName();
        if ((entryName.startsWith("classes")) && (entryName.endsWith(".dex"))) {
          dexFilesCount++;
        }
      }
      zipFile.close();
      return dexFilesCount > 1;
    }
    catch (Exception ex)
    {
      log.debug("Exception trying to read APK file", ex);
    }
    return false;
  }
}
