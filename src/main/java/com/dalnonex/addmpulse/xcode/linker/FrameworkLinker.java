package com.dalnonex.addmpulse.xcode.linker;

import com.dalnonex.addmpulse.xcode.LinkStep;
import com.dalnonex.makeapptouchtestable.instrument.MessageLogger;
import com.dalnonex.makeapptouchtestable.xcodeproj.PbxObjectFactory;
import com.dalnonex.makeapptouchtestable.xcodeproj.ProjectInstrumenter;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;

public class FrameworkLinker extends ProjectInstrumenter {
	public FrameworkLinker(MessageLogger console, String targetId, String appName, String urlScheme, boolean forceUrl, String projectDir, String[] driverProjectDirs, String pbxprojPath, LinkStep configurator)
			throws Exception {
		super(console, targetId, appName, urlScheme, forceUrl, projectDir, driverProjectDirs, pbxprojPath, configurator);
		
        // Keys are file names and values are SDK-relative paths. The anonymous HashMap subclasses
        // fill themselves during construction.
        systemFrameworks = new HashMap<String, String>() {{
            put("CoreTelephony.framework", "System/Library/Frameworks/CoreTelephony.framework");
            put("CoreLocation.framework", "System/Library/Frameworks/CoreLocation.framework");
            put("SystemConfiguration.framework", "System/Library/Frameworks/SystemConfiguration.framework");
        }};

        systemDylibs = new HashMap<String, String>() {{
            put("libz.dylib", "usr/lib/libz.dylib");
            put("libc++.dylib", "usr/lib/libc++.dylib");
        }};
	}

	@Override
	protected String getTestDriverLibraryPath() {
		// Built with File.separator, so on Windows this yields mPulse\libMPulse.a.
		return LinkStep.folderName + File.separator + LinkStep.libraryFileName;
	}
	
	@Override
	protected void processObject(AbstractMap.SimpleEntry<String, String> objectRec, NSMutableDictionary obj) throws Exception {
	    super.processObject(objectRec, obj);
	    
	    // Only resource build phases are rewritten. All other objects keep what the parent
	    // processing produced.
	    if (obj.get("isa").toString().equalsIgnoreCase("PBXResourcesBuildPhase")) {
	        NSMutableArray<String> objectFiles = (NSMutableArray<String>) obj.get("files");
	        // Entries whose file references no longer resolve are dropped before the resources are
	        // appended.
	        NSMutableArray<String> buildFiles = removeMissingFileRefs(projectReader, objectFiles);
	        for (String resourceFileRef : resourceFileRefs) {
	            String buildFileRef = projectReader.findBuildFileFor(resourceFileRef);
	            // An existing build file for the reference is reused. Only a missing one gets a fresh
	            // id and a new object, so no second build-file object is created for the same
	            // reference.
	            if (buildFileRef == null) {
	                buildFileRef = projectReader.generateUniqueId();
	                NSMutableDictionary buildFile = PbxObjectFactory.createBuildFile(projectReader, resourceFileRef);
	                projectReader.putObject(buildFile, buildFileRef);
	            }
	            buildFiles.add(buildFileRef);
	        }
	        // Writes the rebuilt list back so the phase holds the filtered array plus the
	        // resources.
	        obj.setObjectForKey(buildFiles, "files");
	    }
	}

	@Override
	protected boolean shouldAddUrlTypes() {
		return false;
	}

}
