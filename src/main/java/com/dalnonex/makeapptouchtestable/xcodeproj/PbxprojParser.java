/*
 * Reads an Xcode project file as a property list and keeps three views of it: the top-level
 * dictionary, its objects dictionary keyed by 24-character ids, and the root object. Lookups scan
 * objects by isa and match fields, and edits add or remove entries in objects and in the children
 * arrays of groups. New ids come from an IdGenerator and are retried until unused. addFiles
 * mirrors a directory tree as groups and file references under the main group, and
 * isSdkVersionSupported inspects the SDKROOT build settings. toPropertyListString serializes the
 * top-level dictionary that objects was taken from.
 */
package com.dalnonex.makeapptouchtestable.xcodeproj;

import com.dalnonex.lib.common.io.file.util.TextFileReader;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PbxprojParser {
    // Fields
    private IdGenerator idGenerator;

    /**
     * The whole deserialized document, which toPropertyListString writes back out.
     */
    private NSDictionary<String, NSMutableDictionary<String, NSMutableDictionary<String, String>>> plist;
    private NSMutableDictionary<String, Object> rootObject;
    /**
     * Every project object keyed by its id; all the find methods scan this dictionary.
     */
    private NSMutableDictionary<String, NSMutableDictionary<String, String>> objects;
    private String rootObjectId;
    private Log log;

    public PbxprojParser(String projectPath) throws FileNotFoundException, IOException
    {
        this.idGenerator = new IdGenerator();
        this.log = LogFactory.getLog(getClass());
        // Check the project file before reading it.
        //
        InstrumentationUtils.verifyReadWritePermissions(new File(projectPath));

        // Extract and deserialize a PLIST from the project file, then
        // pull a few objects from that PLIST.
        //
        this.plist = (NSDictionary) NSPropertyListSerialization.propertyListFromString(
                TextFileReader.readString(new FileInputStream(projectPath), "UTF-8"));

        HashMap plistHash = this.plist.hashMap();
        // %s gives the stored value's string form, so a missing rootObject key becomes the text
        // "null".
        this.rootObjectId = String.format("%s", plistHash.get("rootObject"));
        this.objects = (NSMutableDictionary) plistHash.get("objects");
        this.rootObject = (NSMutableDictionary) this.objects.objectForKey(this.rootObjectId);
    }

    /**
     * The id must be exactly 24 ASCII letters or digits or an InstrumentationException is thrown;
     * a well-formed id with no entry returns null. Ids from IdGenerator are 24 uppercase hex
     * characters, so they pass.
     */
    public NSMutableDictionary<String, ?> getObject(String uuid) throws Exception {
        if (!uuid.matches("^[0-9a-zA-Z]{24}$")) {
            throw new InstrumentationException("InstrumentationException.InvalidUUID", new String[]{uuid});
        }
        return this.objects.objectForKey(uuid);
    }

    /**
     * Uses the same id check as getObject and returns the removed dictionary, or null if there was
     * none.
     */
    public NSMutableDictionary<String, ?> removeObject(String uuid) throws Exception {
        if (!uuid.matches("^[0-9a-zA-Z]{24}$")) {
            throw new InstrumentationException("InstrumentationException.InvalidUUID", new String[]{uuid});
        }
        return this.objects.remove(uuid);
    }

    /**
     * Stores the object under uuid without the id format check, replacing any entry with that key,
     * as putObject does.
     */
    public void setObject(NSMutableDictionary object, String uuid) {
        this.objects.setObjectForKey(object, uuid);
    }

    public void putObject(NSMutableDictionary object, String uuid) {
        this.objects.put(uuid, object);
    }

    public NSMutableDictionary<String, Object> getRootObject() {
        return this.rootObject;
    }

    /**
     * Compares isa case-insensitively and expects every object to carry an isa entry. Ids come
     * back in allKeys order, which decides what the first-match finders return.
     */
    public NSMutableArray<String> findIdsByIsa(String isa) {
        NSArray<String> keys = this.objects.allKeys();

        NSMutableArray<String> ids = new NSMutableArray<String>();
        for (int i = 0; i < keys.count(); ++i) {
            NSMutableDictionary<?,?> object = this.objects.get(keys.get(i));
            String objectISA = object.get("isa").toString();
            if (objectISA.equalsIgnoreCase(isa)) {
                ids.add(keys.get(i).toString());
            }
        }
        return ids;
    }

    /**
     * Each nextId call advances the generator's seconds field, so every retry offers a new id
     * until one has no entry in objects.
     */
    public String generateUniqueId() throws Exception {
        String nextId = this.idGenerator.nextId();

        while (this.getObject(nextId) != null) {
            nextId = this.idGenerator.nextId();
        }

        return nextId;
    }

    public String toPropertyListString() {
        return NSPropertyListSerialization.stringFromPropertyList(this.plist);
    }

    // Public instrumentation methods
    public ArrayList<String> addFiles(String path, String name, ArrayList<String> plugIds) throws Exception {
        ArrayList<String> archiveIds = new ArrayList<String>();
        File probeDirectory = new File(path);
        ArrayList<String> newPlugIds = new ArrayList<String>();
        String groupId = null;

        // Add the files under the directory to the project, wrapped in a group
        // that is added to the main group.
        //
        String existingGroupId = this.findGroup(name, "<group>");
        if (existingGroupId != null)
        {
            groupId = existingGroupId;

            // Remove the group from the list of children and also remove it from its children recursively.
            //
            this.removeFromMainGroup(groupId);
            // The group is taken out of the main group's children before its objects are deleted,
            // so main group never keeps an id with no object behind it; the delete also walks all
            // descendants.
            this.removeReference(existingGroupId, true);
        }

        // Create the file and folder references
        NSMutableArray<String> children = this.createChildren(probeDirectory, archiveIds, newPlugIds);

        // Create a group for the directory
        groupId = this.generateUniqueId();
        this.putObject(PbxObjectFactory.createGroup(children, probeDirectory.getName(), name, "<group>"), groupId);

        this.addToMainGroup(groupId);

        if (plugIds != null) {
            plugIds.addAll(newPlugIds);
        }
        return archiveIds;
    }

    public NSMutableDictionary getMainGroup() throws Exception {
        return this.getObject(this.getRootObject().get("mainGroup").toString());
    }

    /**
     * Adds groupId to the main group's children unless an id equal ignoring case is already there,
     * so repeat calls add nothing.
     */
    public void addToMainGroup(String groupId) throws Exception {
        NSMutableArray<String> children = (NSMutableArray<String>)this.getMainGroup().get("children");
        for (String child : children) {
            if (child.equalsIgnoreCase(groupId)) {
                return;
            }
        }
        children.add(groupId);
    }

    /**
     * Removes only the first matching child; returning right away also keeps the loop from running
     * over shifted indexes.
     */
    public void removeFromMainGroup(String fileId) throws Exception {
        NSMutableArray<String> children = (NSMutableArray<String>)this.getMainGroup().get("children");
        for (int i = 0; i < children.size(); ++i) {
            if (children.get(i).equalsIgnoreCase(fileId)) {
                children.remove(i);
                return;
            }
        }
    }

    /**
     * Every call creates a new SDKROOT-relative file reference, even when one with the same name
     * exists.
     */
    public String addSdkFramework(String name, String path, String isa) throws Exception {
        String frameworkId = this.generateUniqueId();
        this.putObject(PbxObjectFactory.createFileReference(isa, name, path, "SDKROOT", null), frameworkId);

        this.addToFrameworksGroup(frameworkId);
        return frameworkId;
    }

    /**
     * Reuses the first build file whose fileRef equals the given id. Only when a new build file is
     * created is fileRef also put into the frameworks group.
     */
    public String getOrCreateBuildFile(String fileRef)  throws Exception {
        String buildFile = this.findBuildFileFor(fileRef);
        if (buildFile == null) {
            buildFile = this.generateUniqueId();
            this.putObject(PbxObjectFactory.createBuildFile(this, fileRef), buildFile);
            this.addToFrameworksGroup(fileRef);
        }
        return buildFile;
    }

    /**
     * Picks the first PBXGroup, in findIdsByIsa order, that already holds a wrapper.framework
     * child, and adds fileRef to it if absent. If no group qualifies, nothing changes.
     */
    public void addToFrameworksGroup(String fileRef) throws Exception {
        NSMutableArray<String> groups = this.findIdsByIsa("PBXGroup");
        for (String group : groups) {
            if (this.containsFramework(group)) {
                NSMutableArray<String> children = (NSMutableArray<String>)this.getObject(group).get("children");
                if (!children.contains(fileRef)){
                    children.add(fileRef);
                }

                return;
            }
        }
    }

    /**
     * Looks up each child id and compares its lastKnownFileType with wrapper.framework, ignoring
     * case; ret is never changed, so reaching the end means false.
     */
    private boolean containsFramework(String groupId) throws Exception {
        NSMutableDictionary group = this.getObject(groupId);
        NSMutableArray<String> children = (NSMutableArray<String>)group.get("children");
        boolean ret = false;
        if (children != null) {
            for (String child : children) {
                NSMutableDictionary item = this.getObject(child);
                if (item.get("lastKnownFileType") != null) {
                    if ("wrapper.framework".equalsIgnoreCase((String)item.get("lastKnownFileType")))
                        return true;
                }
            }
        }
        return ret;
    }

    /*
     * Creates file references and groups for the contents of a directory and
     * returns their ids; archive ids and plist/plug-in ids are also collected.
     */
    private NSMutableArray createChildren(File directory, ArrayList<String> archiveIds, ArrayList<String> plugIds) throws Exception {
        NSMutableArray<String> children = new NSMutableArray<String>();

        File[] files = directory.listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; ++i) {
            File f = files[i];
            if (f.isFile()) {
                File destFile = null;

                // Determine the type of file we're dealing with.
                String options = "4";

                // fileTypeFor returns null for any name not ending in .a, .plist, .h, .m or .mm,
                // so such files are logged and left out.
                String fileType = this.fileTypeFor(f.getName());
                if (fileType == null) {
                    log.debug("PbxprojParser.createChildren: Received unexpected file type: " + f);
                }
                else {
                    if ( f.getName().endsWith(".a") ){
                        options = null;
                    }
                    // Create a new file reference for this file only if it does not
                    // already exist.
                    String fileRef = this.findFileReference(fileType, f.getName(), "<group>");
                    String fileId = null;
                    if (fileRef == null) {
                        fileId = this.generateUniqueId();
                        this.putObject(PbxObjectFactory.createFileReference(fileType, f.getName(), f.getName(), "<group>", options), fileId);
                    }
                    else{
                        fileId = fileRef;
                    }
                    // Of the types fileTypeFor returns, only text.plist.xml matches this branch,
                    // so .plist files are the ones that fill plugIds.
                    if (fileType.equalsIgnoreCase("archive.ar")) {
                        archiveIds.add(fileId);
                    }
                    else if (fileType.equalsIgnoreCase("text.plist.xml") || fileType.equalsIgnoreCase("wrapper.plug-in")) {
                        plugIds.add(fileId);
                    }

                    children.add(fileId);
                }
            }
            else if (f.isDirectory()) {
                // Skips any name that starts with .svn, such as .svn itself.
                if (!f.getName().startsWith(".svn")) {
                    // The subdirectory is handled depth-first, so its child ids exist before a
                    // group can be made to hold them.
                    NSMutableArray<String> grandKids = this.createChildren(f, archiveIds, plugIds);

                    String fileRef = this.findGroup(f.getName(), "<group>");
                    String fileId = null;
                    if (fileRef == null) {
                        // Create a new group for this directory only if it does not
                        // already exist.
                        fileId = this.generateUniqueId();
                        this.putObject(PbxObjectFactory.createGroup(grandKids, f.getName(), f.getName(), "<group>"), fileId);
                    }
                    else {
                        fileId = fileRef;
                    }
                    children.add(fileId);
                }
            }
        }
        return children;
    }

    /**
     * Suffix checks are case-sensitive: "Probe.mm" gives sourcecode.c.objc, while "LIB.A" gives
     * null.
     */
    private String fileTypeFor(String filename) {
        String fileType = null;
        if (filename.endsWith(".a")) {
            fileType = "archive.ar";
        }
        else if (filename.endsWith(".plist")) {
            fileType = "text.plist.xml";
        }
        else if (filename.endsWith(".h")) {
            fileType = "sourcecode.c.h";
        }
        else if (filename.endsWith(".m") || filename.endsWith(".mm")) {
            fileType = "sourcecode.c.objc";
        }
        return fileType;
    }

    /**
     * Deletes children before their parent by recursing depth-first. A PBXFileReference of type
     * archive.ar also loses the first build file that points to it. A missing id just makes
     * removeObject return null.
     */
    public void removeReference(String rootId, boolean withChildren) throws Exception {
        if (withChildren) {
            NSMutableDictionary root = this.getObject(rootId);
            if (root != null) {
                NSMutableArray<String> children = (NSMutableArray<String>)root.get("children");
                if (children != null) {
                    for (String child : children) {
                        this.removeReference(child, true);
                    }
                }
            }
        }

        NSMutableDictionary referent = this.getObject(rootId);
        if (referent != null && referent.get("isa").toString().equalsIgnoreCase("PBXFileReference") && referent.get("lastKnownFileType").toString().equalsIgnoreCase("archive.ar")) {
            String buildFileId = this.findBuildFileFor(rootId);
            if (buildFileId != null) {
                this.removeObject(buildFileId);
            }
        }
        this.removeObject(rootId);
    }

    /**
     * The name must match exactly, while the file type is compared ignoring case; the first match
     * in key order wins.
     */
    public String findFileRefByName(String name, String type) throws Exception {
        NSMutableArray<String> fileRefIds = this.findIdsByIsa("PBXFileReference");
        for (String fileRefId : fileRefIds) {
            NSMutableDictionary fileRef = this.getObject(fileRefId);
            String lastKnownFileType = (String)fileRef.get("lastKnownFileType");

            if (lastKnownFileType != null && lastKnownFileType.equalsIgnoreCase(type) && name.equals((String)fileRef.get("name"))) {
                return fileRefId;
            }
        }
        return null;
    }

    /**
     * References lacking a type, path or sourceTree are skipped; all three are compared ignoring
     * case.
     */
    public String findFileReference(String type, String path, String sourceTree) throws Exception {
        NSMutableArray<String> fileRefIds = this.findIdsByIsa("PBXFileReference");
        for (String fileRefId : fileRefIds) {
            NSMutableDictionary fileRef = this.getObject(fileRefId);
            String lastKnownFileType = (String)fileRef.get("lastKnownFileType");
            String filePath = (String)fileRef.get("path");
            String fileST = (String)fileRef.get("sourceTree");

            if (lastKnownFileType != null && filePath != null && fileST != null && lastKnownFileType.equalsIgnoreCase(type) && filePath.equalsIgnoreCase(path) && fileST.equalsIgnoreCase(sourceTree)) {
                return fileRefId;
            }
        }
        return null;
    }

    /**
     * fileRef is compared exactly, and the first build file found in key order is returned.
     */
    public String findBuildFileFor(String fileRef) throws Exception {
        NSMutableArray<String> buildFiles = this.findIdsByIsa("PBXBuildFile");
        for (String buildFile : buildFiles) {
            NSMutableDictionary child = this.getObject(buildFile);
            String child_file_ref = (String)child.get("fileRef");
            if (child_file_ref != null && child_file_ref.equals(fileRef)) {
                return buildFile;
            }
        }
        return null;
    }

    /**
     * Groups with no path entry are never matched; path and sourceTree are compared ignoring case.
     */
    public String findGroup(String path, String sourceTree) throws Exception {
        NSMutableArray<String> groupIds = this.findIdsByIsa("PBXGroup");
        for (String groupId : groupIds) {
            NSMutableDictionary group = this.getObject(groupId);
            String filePath = (String)group.get("path");
            String fileST = (String)group.get("sourceTree");

            if (filePath != null && fileST != null && filePath.equalsIgnoreCase(path) && fileST.equalsIgnoreCase(sourceTree)) {
                return groupId;
            }
        }
        return null;
    }

    /**
     * Checks the target's configuration list first and treats a list with no SDKROOT as supported.
     * When an SDKROOT is found but rejected, it falls back to the project-level list from the root
     * object, where a SDKRootNotFound exception is not caught.
     */
    public boolean isSdkVersionSupported(String id) throws FileNotFoundException, IOException, Exception {
        String targetBuildConfigurationListId = this.getObject(id).get("buildConfigurationList").toString();

        boolean success = false;
        try {
            success = this.checkSdkRoot(targetBuildConfigurationListId);
        }
        catch (InstrumentationException ex) {
            // Only SDKRootNotFound is turned into a pass; any other InstrumentationException goes
            // to the caller.
            if (ex.getMessageID().equals("InstrumentationException.SDKRootNotFound")) {
                this.log.info("isSDKVersionSupported: No SDKRoot element found. Bypassing the check.");
                return success = true;
            }
            throw ex;
        }
        if (!success) {
            success = this.checkSdkRoot(this.getRootObject().get("buildConfigurationList").toString());
        }
        return success;
    }

    /**
     * success reflects the last configuration whose SDKROOT was checked. Debug at iphoneos4.3 and
     * then Release at iphoneos gives false and then true, so true is returned.
     */
    private boolean checkSdkRoot(String configurationListId) throws Exception {
        boolean success = false;

        NSMutableDictionary xcConfigurationList = this.getObject(configurationListId);
        NSMutableArray xcBuildConfigurations = (NSMutableArray)xcConfigurationList.get("buildConfigurations");
        String sdkRootValue = null;
        for (int i = 0; i < xcBuildConfigurations.count(); ++i) {
            NSMutableDictionary build_config = this.getObject(xcBuildConfigurations.get(i).toString());
            if (build_config.get("isa").toString().equalsIgnoreCase("XCBuildConfiguration")) {
                NSMutableDictionary bs = (NSMutableDictionary)build_config.get("buildSettings");
                if (bs.get("SDKROOT") != null) {
                    sdkRootValue = bs.get("SDKROOT").toString();
                    this.log.info("checkIfSDKRootIsAcceptable: Found sdkRoot element - " + sdkRootValue);
                    success = this.isSdkRootAcceptable(sdkRootValue);
                    if (!success){
                        this.log.error("SDK version for " + build_config.get("name") + " mode: " + sdkRootValue);
                     }
                }
                else {
                    // The scan stops at the first XCBuildConfiguration with no SDKROOT; if that is
                    // the first one, sdkRootValue stays null and the exception below is thrown.
                    break;
                }
            }
        }

        if (sdkRootValue == null) {
            this.log.info("checkIfSDKRootIsAcceptable: No SDKRoot element found in XcodeBuildConfiguration object.");
            throw new InstrumentationException("InstrumentationException.SDKRootNotFound");
        }

        return success;
    }

    /**
     * "iphoneos" passes, and "iphoneos5.1" becomes "5.1", whose major 5 passes, while
     * "iphoneos4.3" fails. "iphonesimulator" does not contain "iphoneos", so it reaches the
     * simulator check and passes. Other values fail, and a remainder whose first part is not an
     * integer makes parseInt throw.
     */
    private boolean isSdkRootAcceptable(String sdkRoot) {
        if (sdkRoot.contains("iphoneos")) {
            if (sdkRoot.equalsIgnoreCase("iphoneos")) {
                return true;
            }
            String versionString = sdkRoot.replace("iphoneos", "");
            String[] smallVersions = versionString.split("\\.");
            int sdkMajorVersion = Integer.parseInt(smallVersions[0]);
            if (sdkMajorVersion < 5) {
                return false;
            }
            return true;
        }
        if (sdkRoot.contains("iphonesimulator")) {
            return true;
        }

        return false;
    }
}
