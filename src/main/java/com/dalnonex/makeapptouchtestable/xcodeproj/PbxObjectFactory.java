/*
 * Builds new plist dictionaries for three pbxproj object kinds (file references, groups and build
 * files), each tagged with its isa. Optional fields such as name, children and fileEncoding are
 * left out entirely when null rather than stored. The caller must still choose an id and insert
 * the result into the project's objects.
 */
package com.dalnonex.makeapptouchtestable.xcodeproj;

import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class PbxObjectFactory
{
  public static NSMutableDictionary<String, String> createFileReference(String fileType, String name, 
      String path, String sourceTree, String fileEncoding) throws Exception
  {
    NSMutableDictionary<String, String> newFileRef = new NSMutableDictionary<String, String>();
    newFileRef.put("isa", "PBXFileReference");
    newFileRef.put("lastKnownFileType", fileType);
    if (name != null)
    {
      newFileRef.put("name", name);
    }
    newFileRef.put("path", path);
    newFileRef.put("sourceTree", sourceTree);
    if (fileEncoding!=null)
    {
      newFileRef.put("fileEncoding", fileEncoding);
    }
    return newFileRef;
  } 
  
  public static NSMutableDictionary createGroup(NSMutableArray children, String name, String path, 
      String sourceTree) throws Exception
  {
    NSMutableDictionary group = new NSMutableDictionary();
    group.put("isa", "PBXGroup");
    if (children != null)
    {
      group.put("children", children);
    }
    if (name != null)
    {
      group.put("name", name);
    }
    group.put("path", path);
    group.put("sourceTree", sourceTree);
    return group;
  }
  
 
  public static NSMutableDictionary<String, String> createBuildFile(PbxprojParser projectReader, String frameworkRef) 
      throws Exception
  {
    NSMutableDictionary<String, String> newBuildFile = new NSMutableDictionary<String, String>();
    newBuildFile.put("isa", "PBXBuildFile");
    // fileRef links this build file to an existing file reference id, such as one returned by
    // findFileRefByName or addSdkFramework.
    newBuildFile.put("fileRef", frameworkRef);
    return newBuildFile;
  }
}
