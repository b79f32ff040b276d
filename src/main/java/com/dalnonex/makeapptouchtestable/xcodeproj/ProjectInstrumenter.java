/*
 * Instruments one Xcode target inside a parsed project.pbxproj so that its build settings and
 * frameworks build phase pick up the test driver library and the required frameworks, then edits
 * the target's Info.plist files. instrument() runs the steps in order: back up the project,
 * resolve the target and add framework file references, walk the objects reachable from the
 * target, write the project back unless in dry run, and update each Info.plist found during the
 * walk. The walk is a breadth-first queue of object ids; each object goes to processObject, which
 * changes build configurations and frameworks build phases in place, and is then scanned for
 * further ids. Fields such as linkedFrameworks, frameworkNames and infoPlistPaths carry state
 * between these stages, and the getters report values gathered along the way.
 */
package com.dalnonex.makeapptouchtestable.xcodeproj;

import com.dalnonex.lib.common.io.file.util.TextFileReader;
import com.dalnonex.makeapptouchtestable.ios.IosProjectConfigurator;
import com.dalnonex.makeapptouchtestable.infoplist.InfoPlist;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.instrument.MessageLogger;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectInstrumenter
{
  /**
   * Holds the whole parsed project; every lookup, every insertion and the final write go through
   * it.
   */
  protected PbxprojParser projectReader;
  
  private MessageLogger listener;
  private boolean atsOff = false;
  
  
  /**
   * Ids of objects still to visit in walkProjectObjects; the second element of each pair is always
   * an empty string here.
   */
  Queue<SimpleEntry<String, String>> entryQueue = new LinkedList<SimpleEntry<String, String>>();
  
  private boolean forceUrl;
  private boolean removeLibraryFromBuildPhase;
  private boolean useForceLoadFlag;
  private boolean tbdFormat;

  
  private String projectDir;

  /**
   * File reference ids to add to each PBXFrameworksBuildPhase reached by the walk. It is filled by
   * addSystemFrameworks and, unless removeLibraryFromBuildPhase is set, by the extra framework
   * paths.
   */
  protected ArrayList<String> linkedFrameworks = new ArrayList<String>();
  protected ArrayList<String> resourceFileRefs = new ArrayList<String>();

  /**
   * Last path segment of each extra framework path, handed to BuildSettings for the search-path
   * edits.
   */
  private ArrayList<String> frameworkNames = new ArrayList<String>();

  private String targetId;
  
  private String projectFile; 
                                                     
  private String[] extraFrameworkPaths;

  private String targetName;

  /**
   * Maps a framework name to its SDK-relative path. A framework already referenced in the project
   * under this name is reused instead of being added again.
   */
  @SuppressWarnings("serial")
  protected Map<String, String> systemFrameworks = new HashMap<String, String>()
  { {
      put("IOKit.framework", "System/Library/Frameworks/IOKit.framework");
      put("CFNetwork.framework", "System/Library/Frameworks/CFNetwork.framework");
      put("CoreGraphics.framework", "System/Library/Frameworks/CoreGraphics.framework");
      put("CoreLocation.framework", "System/Library/Frameworks/CoreLocation.framework");
      put("OpenGLES.framework", "System/Library/Frameworks/OpenGLES.framework");
      put("MapKit.framework", "System/Library/Frameworks/MapKit.framework");
      put("QuartzCore.framework", "System/Library/Frameworks/QuartzCore.framework");
      put("WebKit.framework", "System/Library/Frameworks/WebKit.framework");
    }
  };

  /**
   * Dylibs are handled like the frameworks above, but they are skipped entirely when tbdFormat is
   * set.
   */
  @SuppressWarnings("serial")
  protected Map<String, String> systemDylibs = new HashMap<String, String>()
  { {
      put("libz.dylib", "usr/lib/libz.dylib");
      put("libxml2.dylib", "usr/lib/libxml2.dylib");
    }
  };
  
  public String[] linkerFlags = new String[] {"-lz", "-lxml2"};
  
  /**
   * A set, so several configurations that share one Info.plist cause it to be updated only once.
   */
  private HashSet<String> infoPlistPaths = new HashSet<String>();
  private String appName;
  private String urlTypesResult;
  private String bundleVersion;
  private String[] iconFiles;
  private String iconFile;
  private String infoPlistFile;
  private String urlSchemeValue;
  
  private String deviceFamily;

  private boolean addHeaderSearchPath;

  private Console console = System.console();

  private Log log = LogFactory.getLog(this.getClass());
  
  /**
   * The project file is parsed here, before instrument() backs it up; the remaining flags are read
   * from the configurator's options.
   */
  public ProjectInstrumenter(MessageLogger listener, String targetId, String appName, String urlSchemeValue, boolean forceUrl, 
      String projectDir, String[] extraFrameworkPaths, String projectFile, IosProjectConfigurator configurator) 
      throws Exception
  {
    this.listener = listener;
    this.appName = appName;
    this.urlSchemeValue = urlSchemeValue;
    this.forceUrl = forceUrl;
    this.targetId = targetId;
    this.projectDir = projectDir;
    this.extraFrameworkPaths = extraFrameworkPaths;
    this.projectFile = projectFile;
    
    this.projectReader = new PbxprojParser(this.projectFile);
    
    this.addHeaderSearchPath = configurator.getOptionBoolean("addheadersearchpath");
    this.infoPlistFile = configurator.getOption("infoplistfile");
    this.removeLibraryFromBuildPhase = configurator.getOptionBoolean("removelibraryfrombuildphase");
    this.useForceLoadFlag = configurator.getOptionBoolean("useforceloadlinkerflag");
    this.tbdFormat = configurator.getOptionBoolean("tbdformat");
    this.atsOff = configurator.getOptionBoolean("atsoff");
  }
  
  /**
   * Hook that returns true here; an override returning false skips ensureUrlScheme and leaves
   * getUrlTypes null.
   */
  protected boolean shouldAddUrlTypes()
  {
    return true;
  }
  
  protected boolean isTbdFormat()
  {
    return tbdFormat;
  }

  /**
   * The order matters: the walk needs linkedFrameworks and frameworkNames from
   * loadTargetAndFrameworks, and updateInfoPlists needs the paths the walk collected. In dry run
   * the project is still changed in memory but not written to disk.
   */
  public void instrument() throws Exception
  {
    InstrumentationUtils.backup(projectDir, projectFile, false);
    loadTargetAndFrameworks();
    walkProjectObjects();

    if (!InstrumentationUtils.dryRun)
    {
      TextFileReader.writeString(projectReader.toPropertyListString(), new FileOutputStream(projectFile), "UTF-8");
    }
    updateInfoPlists();
  }

  /**
   * Each plist is checked for permissions and backed up even in dry run; only the URL scheme and
   * ATS edits are skipped then.
   */
  private void updateInfoPlists() throws Exception
  {
    for(String infoPlistPath : infoPlistPaths)
    {
	  InstrumentationUtils.verifyReadWritePermissions(new File(infoPlistPath));
      InstrumentationUtils.backup(projectDir, infoPlistPath, false);
      InfoPlist infoPlist = new InfoPlist(infoPlistPath);
      if (!InstrumentationUtils.dryRun)
      {
	    if (shouldAddUrlTypes())
	    {
		  listener.logVerbose("\nAdding URL Types to Info Plist file of Automation Target...");
		  log.info("Adding URL Types to Info Plist file of Automation Target...");
		  urlTypesResult = infoPlist.ensureUrlScheme(appName, urlSchemeValue, forceUrl);
	    }
	    
	    if (atsOff) {
	        listener.logVerbose("\nAdding App Transport Secuirty Exception to Info Plist file of Automation Target...");
	        log.info("\nAdding App Transport Secuirty Exception to Info Plist file of Automation Target...");
	        infoPlist.ensureArbitraryLoads();
	    }
      }
      else
      {
    	urlTypesResult = null;
      }
      // The values are read again whenever any of the three is still null, so they come from the
      // first plist that supplies all three. For example, if the first plist lacks an icon file,
      // all three are read again from the next one.
      if (bundleVersion == null || iconFiles == null || iconFile == null) {
        bundleVersion = infoPlist.getBundleVersion();
        iconFiles = infoPlist.getIconFiles();
        iconFile = infoPlist.getIconFile();
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void loadTargetAndFrameworks() throws Exception
  {
    NSDictionary<String, String> target = (NSDictionary<String, String>) projectReader.getObject(targetId);
    
    targetName = target.get("name");
    
    addSystemFrameworks();
 
    if (extraFrameworkPaths != null)
    {
      for (String frameworkPath : extraFrameworkPaths)
      {
        // Splits on the platform separator, quoted so that a backslash is not read as a regex
        // escape; for example, /work/libs/Foo.framework gives the name Foo.framework.
        String[] split = frameworkPath.split(Pattern.quote(File.separator));
        String frameworkName = split[split.length-1];
        frameworkNames.add(frameworkName);
        
        ArrayList<String> frameworkRefs = projectReader.addFiles(frameworkPath, frameworkName, resourceFileRefs);
        // With removeLibraryFromBuildPhase set, the files are still added to the project but their
        // refs never reach a frameworks build phase.
        if (!removeLibraryFromBuildPhase)
        {
          for (String frameworkRef : frameworkRefs)
          {
            linkedFrameworks.add(frameworkRef);
          }
        }
      }
   }
  }
  
  
  /**
   * HashMap iteration order is unspecified, so the order in which references are appended to
   * linkedFrameworks is not fixed.
   */
  protected void addSystemFrameworks() throws Exception
  {
    String frameworkRef = null;
    for (String framework : systemFrameworks.keySet())
    {
      // An existing reference is reused; a new SDK-relative one is added only when none is found.
      frameworkRef = projectReader.findFileRefByName(framework, "wrapper.framework");
      if (frameworkRef == null)
      {
        frameworkRef = projectReader.addSdkFramework(framework, systemFrameworks.get(framework), "wrapper.framework");
      }
      linkedFrameworks.add(frameworkRef);
    }
    if (!isTbdFormat())
    {
      for (String dylib : systemDylibs.keySet())
      {
	frameworkRef = projectReader.findFileRefByName(dylib, "compiled.mach-o.dylib");
	if (frameworkRef == null)
	{
	  frameworkRef = projectReader.addSdkFramework(dylib, systemDylibs.get(dylib), "compiled.mach-o.dylib");
	}
        linkedFrameworks.add(frameworkRef);
      }
    }
  }
  
  
  /**
   * The target is queued first, and each dequeued object may queue the objects it refers to
   * through parseDictionary.
   */
  private void walkProjectObjects() throws Exception
  {
    entryQueue.add(new SimpleEntry<String, String>(targetId, ""));

    SimpleEntry<String, String> entry; 
    NSMutableDictionary plistMap;
        
    while(!entryQueue.isEmpty())
    {
      entry = entryQueue.remove();
      plistMap = projectReader.getObject(entry.getKey());
      // processObject runs before the scan, so ids it appends, such as new build files in a
      // frameworks phase, are found by the scan and queued too.
      processObject(entry, plistMap);
      parseDictionary(plistMap);
    }
   }


  protected void processObject(SimpleEntry<String, String> entry, NSMutableDictionary plistMap) throws Exception
  {
    // Both checks run independently; objects with any other isa are only walked, not changed.
    String isa = plistMap.get("isa").toString();
    
    if (isa.equalsIgnoreCase("XCBuildConfiguration"))
    {
      processBuildSettings(plistMap);
    }
    if (isa.equalsIgnoreCase("PBXFrameworksBuildPhase"))
    {
      addFrameworkReferences(plistMap, linkedFrameworks);
    }
  }
  
  @SuppressWarnings("unchecked")
  private void addFrameworkReferences(NSMutableDictionary plistMap, ArrayList<String> frameworkRefs)
  throws Exception
  {
    // The cleaned list is stored back under files before new ids are appended, so the phase ends
    // with its valid existing entries followed by any added ones.
    NSMutableArray<String> buildFileIds = (NSMutableArray<String>) plistMap.get("files");
    buildFileIds = removeMissingFileRefs(projectReader, buildFileIds);
    plistMap.setObjectForKey(buildFileIds, "files");
    for (String frameworkRef : frameworkRefs)
    {
      // The check compares file references, not build-file ids, so a framework already linked
      // through another build file is not added twice.
      if (!containsFileRef(buildFileIds, frameworkRef))
      {
        // An existing PBXBuildFile that points at the reference is reused; otherwise one is
        // created under a fresh id and registered in the project before it is listed.
        String buildFileId = projectReader.findBuildFileFor(frameworkRef);
        if (buildFileId == null)
        {
          buildFileId = projectReader.generateUniqueId();
          NSMutableDictionary<String, String> buildFile = 
            PbxObjectFactory.createBuildFile(projectReader, frameworkRef);
          projectReader.putObject(buildFile, buildFileId);
        }
        buildFileIds.add(buildFileId);
      }
    }
  }

  /**
   * Drops build-file ids that have no object, and ids whose object lacks a fileRef or names a
   * file reference that no longer exists (a rerun replaces the driver's group and its files).
   * Those build-file objects are also removed from the project. Removal from the list waits for the
   * second loop because the list is being iterated. The same array is modified and returned.
   */
  public static  NSMutableArray<String> removeMissingFileRefs(PbxprojParser projectReader, NSMutableArray<String> buildFileIds)
  throws Exception
  {
    List<String> missingRefs = new ArrayList<String>();
    for(String buildFileId : buildFileIds)
    {
      NSMutableDictionary buildFile = projectReader.getObject(buildFileId);
      if (buildFile == null)
      {
        missingRefs.add(buildFileId);
        continue;
      }
      String ref = (String)projectReader.getObject(buildFileId).get("fileRef");
      if (ref == null || projectReader.getObject(ref) == null)
      {
        missingRefs.add(buildFileId);
        projectReader.removeObject(buildFileId);
      }
    }
    for(String missingRef : missingRefs)
    {      
      buildFileIds.remove(missingRef);
    }
    return buildFileIds;
  }

  
  /**
   * Expects every id in the list to have an object with a fileRef, which removeMissingFileRefs
   * ensures before addFrameworkReferences calls this; the comparison ignores case.
   */
  protected boolean containsFileRef(NSMutableArray<String> buildFileIds, String frameworkRef)
      throws Exception
  {
    for (String buildFileId : buildFileIds)
    {
      String fileRef = (String)projectReader.getObject(buildFileId).get("fileRef");
      if (fileRef.equalsIgnoreCase(frameworkRef))
      {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private void processBuildSettings(NSMutableDictionary plistMap)     throws Exception
  {
    // A new BuildSettings helper is made for each configuration and edits this buildSettings
    // dictionary in place.
    NSMutableDictionary<String, String> buildSettings = (NSMutableDictionary<String, String>)plistMap.get("buildSettings");
    String configurationName = (String)plistMap.get("name");
    
    // Runs first, so a configuration whose Info.plist is missing stops instrumentation with an
    // exception before any of its settings are changed.
    addInfoPlistPath(buildSettings, configurationName);
    determineDeviceFamily(buildSettings);
    
    BuildSettings buildSettingsInstrumenter = 
        new BuildSettings(projectReader, getTestDriverLibraryPath(), projectDir, this);

    buildSettingsInstrumenter.addLibrarySearchPaths(buildSettings, frameworkNames);
    if (addHeaderSearchPath)
    {
      buildSettingsInstrumenter.addHeaderSearchPaths(buildSettings, frameworkNames);
    }
    
    buildSettingsInstrumenter.removeProductNameSpaces(buildSettings);

    buildSettingsInstrumenter.updateLinkerFlags(buildSettings, configurationName, plistMap, useForceLoadFlag);

    buildSettingsInstrumenter.ensureIphoneSdk(buildSettings);
  }

  protected String getTestDriverLibraryPath()
  {
    return "TouchTestDriver/libTouchTestDriver.a";
  }

  /**
   * An explicit infoplistfile option applies to every configuration and is checked exactly as
   * given. Otherwise INFOPLIST_FILE is resolved against projectDir; for example, projectDir
   * /src/App and App/Info.plist give /src/App/App/Info.plist.
   */
  private void addInfoPlistPath(NSMutableDictionary<String, String> buildSettings, String configurationName)
      throws Exception
  {
    String infoPlistFile = null;
    if (this.infoPlistFile != null)
    {
      infoPlistFile = this.infoPlistFile;
      if (!new File(infoPlistFile).exists())
        throw new InstrumentationException("InstrumentationException.InfoPlistFileNotFound", 
            new String[] {infoPlistFile, configurationName});
    }
    else
    {
      infoPlistFile = (String)buildSettings.get("INFOPLIST_FILE");
      if (!new File(projectDir + File.separator + infoPlistFile).exists())
          throw new InstrumentationException("InstrumentationException.InfoPlistFileNotFound", 
              new String[] {infoPlistFile, configurationName});
      infoPlistFile = projectDir + File.separator + infoPlistFile;
    }
    infoPlistPaths.add(infoPlistFile);
  }

  private void determineDeviceFamily(NSMutableDictionary<String, String> buildSettings)
  throws Exception
  {
  // Only the first configuration processed decides the family; later ones return here.
  if (this.deviceFamily != null) return;
  
  String deviceFamily = buildSettings.get("TARGETED_DEVICE_FAMILY");
  if (deviceFamily != null)
  {
    // The values map as follows: "1,2" splits into two parts and gives Universal, "1" gives
    // iPhone, "2" gives iPad, and any other value or a missing setting gives Universal.
    String[] split = deviceFamily.split(",");
    if (split.length>1)
    {
      this.deviceFamily = "Universal";
    }
    else if (deviceFamily.equals("1"))
    {
      this.deviceFamily = "iPhone";
    }
    else if (deviceFamily.equals("2"))
    {
      this.deviceFamily = "iPad";
    }
    else {
      this.deviceFamily = "Universal";
    }
  } 
  else 
  {
    this.deviceFamily = "Universal";
  }
  }

  /**
   * Walk all objects of dictionary and check for UUIDs. For each UUID found, add a SimpleEntry to the
   * queue so it can be processed later.
   * 
   * @param dictionary - Dictionary whose values are checked for UUIDs
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private void parseDictionary(NSMutableDictionary dictionary) throws Exception
  {
    NSArray<String> keys = dictionary.allKeys();
    for (int i = 0; i < keys.count(); i++)
    {
      Object key = keys.get(i);
      // The class checks are exact, as in PlistDeepCloner; a value of any other class is only
      // reported through the listener and is not scanned.
      if (dictionary.get(key).getClass() == NSMutableArray.class)
      {
        parseArray((NSMutableArray<String>) dictionary.get(key));
      }
      else if (dictionary.get(key).getClass() == String.class)
      {
        parseUuid((String) dictionary.get(key));
      }
      else if (dictionary.get(key).getClass() == NSMutableDictionary.class)
      {
        parseDictionary((NSMutableDictionary<String, String>)dictionary.get(key));
      }
      else
      {
        listener.logInfo("New class type found in parseDictionaryTypeValue method: "
                                + dictionary.get(key).getClass());
      }
    }
  }

  /**
   * Walk all objects of Array and and check for UUIDs. For each UUID found, add a SimpleEntry to the
   * queue so it can be processed later.
   * 
   * @param theArray - Array to walk; an array nested in it is walked the same way
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private void parseArray(NSMutableArray<String> theArray) throws Exception
  {
    for (int i = 0; i < theArray.count(); i++)
    {
      Object keyValue = theArray.get(i);
      if (keyValue.getClass() == NSMutableArray.class)
      {
        // if array contains another array handle now.
        parseArray((NSMutableArray<String>) keyValue);
      }
      else if (keyValue.getClass() == String.class)
      {
        parseUuid((String) keyValue);
      }
      else if (keyValue.getClass() == NSMutableDictionary.class)
      {
        // Need to handle a dictionary within the array.
        parseDictionary((NSMutableDictionary<String, String>)keyValue);
      }
      else
      {
        log.info("New class type found in parseArrayTypeValue method: " + keyValue.getClass());

      }
    }
  }

  /**
   * This method looks for UUIDs that are found within the pbxproj file and adds those objects
   * to the queue to be process. The only exception is for object types of PBXFileReference and
   * PBXTargetDependency. This method will also filter out UUID's that are not valid (24 Hex digits).
   * If no object exists in the project for the UUID, a warning is logged.
   * 
   * @param uuid - UUID that will checked for validity.
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private void parseUuid(String uuid) throws Exception
  {
    // Any string value of exactly 24 hex digits is treated as an id. A name such as Debug is
    // ignored, while a 24-digit hex string with no matching object only triggers the warning
    // below.
    if (uuid.matches("^[0-9a-fA-F]{24}$"))
    {
      NSDictionary<String, String> headerDictionary = (NSDictionary<String, String>)projectReader.getObject(uuid);
      if (headerDictionary != null) {
        // Neither file references nor target dependencies are queued, so the walk does not
        // continue through a target dependency.
        if(!headerDictionary.get("isa").toString().equalsIgnoreCase("PBXFileReference"))
        {
          if(!headerDictionary.get("isa").toString().equalsIgnoreCase("PBXTargetDependency"))
          {
            entryQueue.add(new SimpleEntry<String, String>(uuid, ""));
          }
        }
      } else {
        log.warn("Found a UUID which has no corresponding object in the project: " + uuid);
      }
    }
  }

  /**
   * Calls InstrumentationUtils.restore for the project file and for each Info.plist the walk
   * recorded; plists are covered only if instrument() got as far as the walk.
   */
  public void deleteTempFiles() throws IOException
  {
    InstrumentationUtils.restore(projectFile);
    for(String infoPlistPath : infoPlistPaths)
    {
      InstrumentationUtils.restore(infoPlistPath);
    }
  }
  
  public String getTargetId()
  {
    return targetId;
  }

  public String getTargetName()
  {
    return targetName;
  }

  /**
   * Null before updateInfoPlists runs, in dry run, or when shouldAddUrlTypes returns false.
   */
  public String getUrlTypes()
  {
    return urlTypesResult;
  }

  public String getIconFile()
  {
    return iconFile;
  }

  public String[] getIconFiles()
  {
    return iconFiles;
  }

  public String getBundleVersion()
  {
    return bundleVersion;
  }

  /**
   * Null until a build configuration has been processed; after that it is one of Universal, iPhone
   * or iPad.
   */
  public String getDeviceFamily()
  {
    return deviceFamily;
  }
}
