// Stand-in for WebObjects' com.webobjects.foundation.NSPropertyListSerialization: reads and
// writes ASCII (OpenStep) property lists such as an Xcode project.pbxproj. dd-plist does the
// parsing and writing; this class converts its objects to and from NSMutableDictionary,
// NSMutableArray and String.
package com.webobjects.foundation;

import com.dd.plist.ASCIIPropertyListParser;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class NSPropertyListSerialization {

    /** Dictionaries become NSMutableDictionary, arrays NSMutableArray, every other value a String. */
    public static Object propertyListFromString(String text) {
        try {
            return fromPlist(ASCIIPropertyListParser.parse(text));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse property list: " + e.getMessage(), e);
        }
    }

    /** Writes a dictionary or array as an ASCII property list under the "// !$*UTF8*$!" line Xcode project files begin with. */
    public static String stringFromPropertyList(Object plist) {
        NSObject root = toPlist(plist);
        String text = root instanceof com.dd.plist.NSArray
                ? ((com.dd.plist.NSArray) root).toASCIIPropertyList()
                : ((com.dd.plist.NSDictionary) root).toASCIIPropertyList();
        return "// !$*UTF8*$!\n" + text;
    }

    private static Object fromPlist(NSObject value) {
        if (value instanceof com.dd.plist.NSDictionary) {
            com.dd.plist.NSDictionary in = (com.dd.plist.NSDictionary) value;
            NSMutableDictionary<String, Object> out = new NSMutableDictionary<String, Object>(in.size());
            for (Map.Entry<String, NSObject> entry : in.entrySet()) {
                out.put(entry.getKey(), fromPlist(entry.getValue()));
            }
            return out;
        }
        if (value instanceof com.dd.plist.NSArray) {
            com.dd.plist.NSArray in = (com.dd.plist.NSArray) value;
            NSMutableArray<Object> out = new NSMutableArray<Object>(in.count());
            for (NSObject item : in.getArray()) {
                out.add(fromPlist(item));
            }
            return out;
        }
        return value.toString();
    }

    private static NSObject toPlist(Object value) {
        if (value instanceof Map) {
            com.dd.plist.NSDictionary out = new com.dd.plist.NSDictionary();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(entry.getKey().toString(), toPlist(entry.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<?> in = (List<?>) value;
            com.dd.plist.NSArray out = new com.dd.plist.NSArray(in.size());
            for (int i = 0; i < in.size(); i++) {
                out.setValue(i, toPlist(in.get(i)));
            }
            return out;
        }
        return new NSString(value.toString());
    }
}
