/*
 * Makes a recursive copy of a parsed property list, so the copy can be changed without touching
 * the source. The two methods call each other: nested arrays and dictionaries are copied into
 * fresh containers, while strings are shared because they are immutable. The class checks are
 * exact, so a value whose class is not exactly NSMutableArray, NSMutableDictionary or String is
 * dropped from the copy and only logged as a warning.
 */
package com.dalnonex.makeapptouchtestable.xcodeproj;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlistDeepCloner
{
  private static Log log = LogFactory.getLog(PlistDeepCloner.class);

  public static NSMutableDictionary deepCloneDictionary(NSMutableDictionary inputDict)
  {
    NSMutableDictionary newDict = new NSMutableDictionary(inputDict.size());
    
    NSArray<String> keys = inputDict.allKeys();
    for (int i = 0; i < keys.count(); i++)
    {
      Object key = keys.get(i);
      // Each value is matched by its exact class, so a subclass or an immutable NSArray falls to
      // the warning branch and its key is absent from the result.
      if(inputDict.get(key).getClass() == NSMutableArray.class)
      {
        newDict.put(key, deepCloneArray((NSMutableArray)inputDict.get(key)));
      }
      else if (inputDict.get(key).getClass() == String.class)
      {
        newDict.put(key, inputDict.get(key));
      }
      else if (inputDict.get(key).getClass() == NSMutableDictionary.class)
      {
        newDict.put(key, deepCloneDictionary((NSMutableDictionary)inputDict.get(key)));
      }
      else{
        log.warn("New class type found in Dictionary createDeepClone method: " 
            + inputDict.get(key).getClass() + "\n");
      }
    }
    return newDict;
  }
  
  public static NSMutableArray deepCloneArray(NSMutableArray inputArray)
  {
    NSMutableArray newArray = new NSMutableArray(inputArray.size());
    
    for(int i = 0; i < inputArray.size(); i++)
    {
      Object temp = inputArray.get(i);
      
      if(temp.getClass() == NSMutableArray.class)
      {
        newArray.add(deepCloneArray((NSMutableArray)temp));
      }
      else if (temp.getClass() == String.class)
      {
        newArray.add(temp);
      }
      else if (temp.getClass() == NSMutableDictionary.class)
      {
        newArray.add(deepCloneDictionary((NSMutableDictionary)temp));
      }
      else{
        log.warn("New class type found in Array createDeepClone method: " + temp.getClass() + "\n");
      }
    }
    return newArray;
  }
}
