/*
 * Rewrites an Xcode target's build settings in place on the NSMutableDictionary the caller passes
 * in: linker flags, SDK root, library and header search paths, and product name. updateLinkerFlags
 * drives the main path. Each OTHER_LDFLAGS-prefixed key is rebuilt by buildLinkerFlags. If there
 * is none, the value comes from the project's configuration list through getBuildSetting and is
 * merged with flags read from the base .xcconfig files. Those files are found through the
 * configuration's baseConfigurationReference, turned into paths, then scanned line by line,
 * following #include lines recursively. The parser, library name, project directory and
 * instrumenter are set at construction and shared by the methods.
 */
package com.dalnonex.makeapptouchtestable.xcodeproj;

import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildSettings
{
	private static Log log = LogFactory.getLog(BuildSettings.class);
	private PbxprojParser project = null;
	private String libraryName = null;
	private String projectDir = null;
	private ProjectInstrumenter instrumenter = null;

	BuildSettings(PbxprojParser project, String libraryName, String projectDir, ProjectInstrumenter instrumenter)
	{
		this.project = project;
		this.libraryName = libraryName;
		this.projectDir = projectDir;
		this.instrumenter = instrumenter;
	}

	public void updateLinkerFlags(NSMutableDictionary buildSettings, String configurationName, NSMutableDictionary buildConfiguration, boolean useForceLoad) throws Exception
	{
	    int linkerFlagsFound = 0;
	    
	    // If "OTHER_LDFLAGS Debug", "OTHER_LDFLAGS Release", etc. entries exist,
	    // then the original/unadorned OTHER_LDFLAGS probably doesn't exist but default ld linker flags have been overridden explicitly 
	    NSArray keyArray = buildSettings.allKeys();
	    // Every key starting with OTHER_LDFLAGS is rebuilt and counted. On this path no
	    // base-configuration flags are merged, since null is passed as the second argument.
	    for(int keyIndex = 0; keyIndex < keyArray.count(); keyIndex++)
	    {
	        String key = (String) keyArray.get(keyIndex);
	        if (key.startsWith("OTHER_LDFLAGS"))
	        {
	            buildSettings.setObjectForKey(buildLinkerFlags(buildSettings.get(key), null, useForceLoad), key);
	            ++linkerFlagsFound;
	        }
	    }
	    
	    // This runs only when the dictionary has no OTHER_LDFLAGS-prefixed key at all. The
	    // configuration's own value, which may be null, is combined with whatever the base
	    // .xcconfig files define.
	    if (linkerFlagsFound == 0)
	    {
	        // No OTHER_LDFLAGS entry found: start from the configuration's setting and merge in the base configuration's flags
	        buildSettings.setObjectForKey(buildLinkerFlags(getBuildSetting(configurationName, "OTHER_LDFLAGS"), readBaseConfigSettings(buildConfiguration, "OTHER_LDFLAGS"), useForceLoad), "OTHER_LDFLAGS");
	    }
	}

	/**
	 * Accepts the three shapes a setting can take: absent (null), a single String, or an array.
	 * With flags "-ObjC" and useForceLoad true the result is ("-ObjC", "-force_load",
	 * libraryName). With useForceLoad false it stays ("-ObjC"), because the single flag already
	 * equals -ObjC.
	 */
	private NSMutableArray<String> buildLinkerFlags(Object flags, List<String> linkerFlags, boolean useForceLoad)
	{
		NSMutableArray<String> newFlags = new NSMutableArray<String>();

		if (flags == null) {
		    log.info("No linker flags found, will add -force_load linker flag.");
			newFlags.add("-force_load");
			newFlags.add(this.libraryName);
		} else if (flags.getClass() == String.class) {
			// A single string is not wrapped up in an array e.g.:
			// OTHER_LDFLAGS = "-all_load";
			// instead of:
			// OTHER_LDFLAGS = ("-all_load");
			newFlags.add((String) flags);
            log.info("Linker flag found: " + flags);
			
			if (useForceLoad){
				log.info("Adding -force_load linker flag.");
                newFlags.add("-force_load");
                newFlags.add(this.libraryName);
			}else if (!((String) flags).equalsIgnoreCase("-ObjC"))
			{
                log.info("Adding -ObjC linker flag.");
			    newFlags.add("-ObjC");
			}
     	} else {
			// From here on the loop works on the array returned by deepCloneArray rather than on
			// the value read from buildSettings.
			newFlags = PlistDeepCloner.deepCloneArray((NSMutableArray) flags);

			boolean alreadyAdded = false;
			boolean objcFound = false;
			for(int flagIndex = 0; flagIndex < newFlags.count(); flagIndex++)
	        {
		        log.info("Linker flag found: " + newFlags.get(flagIndex));

	            if (newFlags.get(flagIndex).equalsIgnoreCase("-ObjC"))
	            {
	                objcFound = true;
	            } else if (newFlags.get(flagIndex).equalsIgnoreCase("-force_load"))
		        {
		            // A -force_load that is the last element has no following argument, so the
		            // lookahead is skipped to stay within bounds.
		            if (flagIndex != (newFlags.count()-1))
		            {
		                if (newFlags.get(flagIndex + 1).equalsIgnoreCase(this.libraryName))
		                    alreadyAdded = true;
		            }   
		        }
	        }

			// Nothing is added when -ObjC is present or this library is already force-loaded. For
			// example ("-lz") with useForceLoad false becomes ("-lz", "-ObjC").
			if (!alreadyAdded && !objcFound){
				if (useForceLoad){
					log.info("Adding -force_load linker flag.");
					newFlags.add("-force_load");
					newFlags.add(this.libraryName);
				}else{
					log.info("Adding -ObjC linker flag.");
					newFlags.add("-ObjC");
				}
			}
		}
		
	    // flagsFound is filled before the merge and not updated during it. So a flag repeated
	    // inside linkerFlags is added each time: linkerFlags (-lz, -lz) against flags without -lz
	    // yields two -lz entries.
	    if (linkerFlags != null)
	    {
	        Set<String> flagsFound = new HashSet<>();
            for (String flag : newFlags)
                flagsFound.add(flag);
	        for (String flag : linkerFlags)
	        {
	            if (!flagsFound.contains(flag))
	                newFlags.add(flag);
	        }
	    }
	    
	    // For SDKs in the .tbd format, the instrumenter's extra linker flags are added as well
		if (instrumenter.isTbdFormat())
		{
            // These are checked against newFlags after the base-configuration merge, so a flag
            // already merged in is not added twice.
            for (String flag : instrumenter.linkerFlags)
            {
	            if (!newFlags.contains(flag))
                    newFlags.add(flag);
            }
 		}
 		    
		return newFlags;
	}

	/**
	 * SDKROOT is forced to iphoneos when it is missing or does not contain that text anywhere. A
	 * value containing iphoneos is left unchanged.
	 */
	public void ensureIphoneSdk(NSMutableDictionary buildSettings)
	{
		String sdkroot = (String) buildSettings.get("SDKROOT");

		if (sdkroot == null)
		{
			buildSettings.setObjectForKey("iphoneos", "SDKROOT");
		} else if (!sdkroot.contains("iphoneos"))
		{
			buildSettings.setObjectForKey("iphoneos", "SDKROOT");
		}
	}

	/**
	 * A missing setting starts as ("$(inherited)"), and a single string is wrapped into a new
	 * array. An existing array is cast and appended to directly. Each path is stored quoted under
	 * SRCROOT: "libs" becomes "$(SRCROOT)/libs" inside double quotes.
	 */
	public void addLibrarySearchPaths(NSMutableDictionary buildSettings, List<String> paths)
	{
		Object originalLibrarySearchPaths = buildSettings.get("LIBRARY_SEARCH_PATHS");

		NSMutableArray<String> librarySearchPaths = new NSMutableArray<String>();

		if (originalLibrarySearchPaths == null)
		{
			librarySearchPaths.add("$(inherited)");
		} else if (originalLibrarySearchPaths.getClass() == String.class)
		{
			librarySearchPaths.add((String) originalLibrarySearchPaths);
		} else
		{
			librarySearchPaths = (NSMutableArray<String>) originalLibrarySearchPaths;
		}

		for (String path : paths)
		{
		    if (!containsPath(librarySearchPaths, path))
		        librarySearchPaths.add("\"$(SRCROOT)/" + path + "\"");
		}

		buildSettings.setObjectForKey(librarySearchPaths, "LIBRARY_SEARCH_PATHS");
	}

    /**
     * Follows the same rules as addLibrarySearchPaths, applied to HEADER_SEARCH_PATHS.
     */
    public void addHeaderSearchPaths(NSMutableDictionary buildSettings, List<String> paths)
    {
        Object originalHeaderSearchPaths = buildSettings.get("HEADER_SEARCH_PATHS");

        NSMutableArray<String> headerSearchPaths = new NSMutableArray<String>();

        if (originalHeaderSearchPaths == null)
        {
            headerSearchPaths.add("$(inherited)");
        } else if (originalHeaderSearchPaths.getClass() == String.class)
        {
            headerSearchPaths.add((String) originalHeaderSearchPaths);
        } else
        {
            headerSearchPaths = (NSMutableArray<String>) originalHeaderSearchPaths;
        }

        for (String path : paths)
        {
            if (!containsPath(headerSearchPaths, path)) {
                headerSearchPaths.add("\"$(SRCROOT)/" + path + "\"");
            }
        }

        buildSettings.setObjectForKey(headerSearchPaths, "HEADER_SEARCH_PATHS");
    }

    /**
     * Spaces are stripped only when the name ends with " copy", and then every space goes: "My App
     * copy" becomes "MyAppcopy".
     */
    public void removeProductNameSpaces(NSMutableDictionary buildSettings)
    {
        String productName = (String)buildSettings.get("PRODUCT_NAME");
        if (productName == null)
        {
            log.debug("Target does not have a \"PRODUCT_NAME\" setting.");
        } else if (productName.endsWith(" copy"))
        {
            log.debug("Removing any spaces from \"PRODUCT_NAME\" setting (" + productName + ")");
            buildSettings.setObjectForKey(productName.replace(" ", ""), "PRODUCT_NAME");
        } else {
            log.debug("Will not remove spaces from \"PRODUCT_NAME\" setting (" + productName + ")");
        }
    }
    
    /**
     * This is a substring test, not an equality test. An existing entry "$(SRCROOT)/libs/ios"
     * contains "libs", so a later request to add "libs" is skipped.
     */
    private boolean containsPath(NSMutableArray<String> searchPaths, String path)
    {
        for (String setting : searchPaths)
        {
            if (setting.contains(path))
                return true;
        }
        return false;
    }

	/**
	 * Walks the root object's buildConfigurationList, resolving each id through the parser and
	 * matching on "name". If nothing matches, configurationIndex stays 0 and the first
	 * configuration's setting is returned. The result may be null, a String or an array.
	 */
	public Object getBuildSetting(String configurationName, String settingName) throws Exception
	{
		NSMutableDictionary rootObject = project.getRootObject();
		NSMutableDictionary buildConfigurationList = project.getObject((String) rootObject.get("buildConfigurationList"));
		NSMutableArray buildConfigurations = (NSMutableArray) buildConfigurationList.get("buildConfigurations");

		int configurationIndex = 0;

		for (int i = 0; i < buildConfigurations.count(); i++)
		{
			NSMutableDictionary buildConfiguration = project.getObject((String) buildConfigurations.get(i));
			if (((String) buildConfiguration.get("name")).equals(configurationName))
			{
				configurationIndex = i;
				break;
			}
		}

		NSMutableDictionary selectedConfiguration = project.getObject((String) buildConfigurations.get(configurationIndex));
		return ((NSMutableDictionary) selectedConfiguration.get("buildSettings")).get(settingName);
	}

	/**
	 * Returns null when there is no configuration or no base reference. buildLinkerFlags treats
	 * that null as nothing to merge.
	 */
	private List<String> readBaseConfigSettings(NSMutableDictionary buildConfiguration, String settingKey) throws Exception
	{
	    if (buildConfiguration == null)
	        return null;
        // Check if a base configuration is being used
        Object baseConfigurationRef = buildConfiguration.get("baseConfigurationReference");
        if (baseConfigurationRef == null)
            return null;
        
        return readSettingFromFiles(settingKey, resolveBaseConfigFiles(baseConfigurationRef));
	}

    /**
     * The reference may be a single object id or an array of ids. Only PBXFileReference objects
     * with a path are kept. A lookup that throws is logged and skipped, so the remaining
     * references are still resolved.
     */
    private List<String> resolveBaseConfigFiles(Object baseConfigurationRef)
    {
        List<String> configFileRefs = new ArrayList<String>();
        if (baseConfigurationRef.getClass() == String.class)
            configFileRefs.add((String) baseConfigurationRef);
        else
        {
            for (int i = 0; i < ((NSMutableArray) baseConfigurationRef).size(); i++)
                configFileRefs.add((String) ((NSMutableArray) baseConfigurationRef).get(i));
        }

        List<String> configFileNames = new ArrayList<String>();
        for (String configFileRef : configFileRefs)
        {
            try {
                NSMutableDictionary currObject = project.getObject(configFileRef);
                if (((String)currObject.get("isa")).equalsIgnoreCase("PBXFileReference"))
                {
                    String path = (String) currObject.get("path");
                    if (path != null)
                        configFileNames.add(path);
                }
            } catch (Exception err) {
                log.error("Exception trying to find out the base configuration file: ", err);
            }
        }
        return configFileNames;
    }

    /**
     * Includes found in all files of one level are read only after that whole level is done. Their
     * values therefore follow the values of the files that included them. Files that cannot be
     * resolved or do not exist are skipped.
     */
    private List<String> readSettingFromFiles(String settingKey, List<String> configFiles) throws Exception
    {
        List<String> settingValue = new ArrayList<String>();
        List<String> includedConfigFiles = new ArrayList<String>();
        for (String configFile : configFiles)
        {
            BufferedReader configFileStream;
            File appXcconfig = resolveConfigFile(configFile);
            if (appXcconfig != null && appXcconfig.exists())
            {
                log.debug("Processing config file " + appXcconfig + " while looking for build setting: " + settingKey);
                configFileStream = new BufferedReader(new FileReader(appXcconfig));
                try
                {
                    String currLine = null;
                    while((currLine = configFileStream.readLine()) != null)
                    {
                        if (currLine.contains("#include"))
                        {
                            // Takes the text between the first pair of double quotes, so #include
                            // "Base.xcconfig" gives Base.xcconfig. That name is then resolved
                            // against the including file's directory.
                            String nextConfigFile = currLine.split("\"")[1];
                            nextConfigFile = appXcconfig.getParentFile().getAbsolutePath() + File.separator + nextConfigFile;
                            includedConfigFiles.add(nextConfigFile);
                        }
                    
                        // Any line containing the key matches. The value is the text between the first
                        // and second '=', split on single spaces: OTHER_LDFLAGS = -ObjC -lz gives
                        // -ObjC and -lz, and an empty value gives nothing.
                        if (currLine.contains(settingKey))
                        {
                            String[] settingElements = currLine.split("=", -1)[1].trim().split(" ");
                            for (String currSetting : settingElements)
                                if (!currSetting.isEmpty())
                                    settingValue.add(currSetting);
                        }
                    }
                }
                finally
                {
                    configFileStream.close();
                }
            }
        }
        
        if (includedConfigFiles.size() > 0)
            settingValue.addAll(readSettingFromFiles(settingKey, includedConfigFiles));
        
        return settingValue;
    }

    /**
     * Tries the path as given, then relative to projectDir, then a search under projectDir that is
     * accepted only when it finds exactly one file. Otherwise it returns null, and
     * readSettingFromFiles skips that entry.
     */
    private File resolveConfigFile(String path) throws IOException
    {
        File possibleFile = new File(path);
        if (possibleFile.exists())
            return possibleFile;

        possibleFile = new File(this.projectDir + File.separator + path);
        if (possibleFile.exists())
            return possibleFile;

        List<String> possibleFiles = InstrumentationUtils.findFiles(this.projectDir, path, false, false);
        if (possibleFiles.size() == 1)
            return new File(possibleFiles.get(0));

        return null;
    }
}
