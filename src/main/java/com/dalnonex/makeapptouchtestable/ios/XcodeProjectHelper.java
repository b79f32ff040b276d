package com.dalnonex.makeapptouchtestable.ios;

import com.dalnonex.makeapptouchtestable.xcodeproj.PbxprojParser;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads targets and names from Xcode project files.
 *
 */
public class XcodeProjectHelper
{
    /**
     * the default target
     * */
    public static String defaultTarget = null;
    /**
     * initialized
     * */
    public static boolean initialized = false;

    /**
     * getSingleTarget()
     *
     * @param pbxprojPath path of the project.pbxproj file
     * @return targetname
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
    public static String getSingleTarget(String pbxprojPath) throws FileNotFoundException, IOException, Exception
    {
        // Each call parses the project file again; nothing is cached between calls.
        PbxprojParser parser = new PbxprojParser(pbxprojPath);
        NSMutableArray targets = (NSMutableArray) parser.getRootObject().get("targets");
        // Returns an id only when there is exactly one target; zero or several targets both give
        // "".
        if (targets.size() == 1)
        {
            return (String) targets.get(0);
        }

        return "";
    }

    /**
     * listTargets()
     *
     * @param pbxprojPath path of the project.pbxproj file
     * @return targets
     * @throws Exception exception
     */
    public static List<String> listTargets(String pbxprojPath) throws Exception
    {
        PbxprojParser parser = new PbxprojParser(pbxprojPath);
        NSMutableArray targets = (NSMutableArray) parser.getRootObject().get("targets");

        List<String> listTargets = new ArrayList<String>();

        for (int i = 0; i < targets.count(); i++)
        {
            // The entries are target object ids as stored in the root object, not display names.
            String targetId = targets.get(i).toString();
            listTargets.add(targetId);
        }

        return listTargets;
    }

    /**
     * findTargetByName()
     *
     * @param pbxprojPath
     * @param targetName
     * @return targetId
     * @throws Exception
     */
    public static String findTargetByName(String pbxprojPath, String targetName) throws Exception
    {
        PbxprojParser parser = new PbxprojParser(pbxprojPath);
        NSMutableArray targets = (NSMutableArray) parser.getRootObject().get("targets");

        String ret = null;

        for (int i = 0; i < targets.count(); i++)
        {
            String targetId = targets.get(i).toString();
            // Looks up each target object's name; the first exact, case-sensitive match wins.
            String _targetName = parser.getObject(targetId).get("name").toString();
            if (_targetName.equals(targetName))
            {
                ret = targetId;
                break;
            }
        }

        // Null when no target has that name.
        return ret;
    }

    /**
     * Extracts the project name from the project path
     *
     * @param path the path
     * @return the project name
     */
    public static String extractProjectName(String path)
    {
        String projectName = "";
        // Example: "/a/MyApp.xcodeproj/project.pbxproj" gives "MyApp". The first segment
        // containing ".xcodeproj" is used; "" if none does.
        String[] pathParts = path.split(Pattern.quote(File.separator));

        for (int i = 0; i < pathParts.length; i++)
        {
            if (pathParts[i].contains(".xcodeproj"))
            {
                projectName = pathParts[i].replace(".xcodeproj", "");
                return projectName;
            }
        }
        return projectName;
    }


}
