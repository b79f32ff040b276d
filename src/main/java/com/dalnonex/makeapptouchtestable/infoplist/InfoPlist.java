package com.dalnonex.makeapptouchtestable.infoplist;

import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides convenience methods for manipulating a project's Info.plist file
 */
public class InfoPlist
{
    private File file = null;
    /**
     * Parsed once at construction and only queried; every edit goes through PlistBuddy on the
     * file, so counts taken from it reflect the file as it was loaded.
     */
    private XmlDocument document = null;
    private Log log = LogFactory.getLog(getClass());

    /** The URL type dictionaries: one for each entry of the CFBundleURLTypes array. */
    private static final String URL_TYPES = "//key[text()='CFBundleURLTypes']/following-sibling::*[1]/dict";

    /**
     * Parse failures are logged with the cause and rethrown as an InstrumentationException
     * carrying the message key and absolute path.
     */
    public InfoPlist(String filePath) throws Exception
    {
        this.file = new File(filePath);
        
        try {
        this.document = new XmlDocument(this.file);
        } catch (Exception e) {
            log.error("Unable to parse Info.plist file: " + this.file.getAbsolutePath(), e);
            throw new InstrumentationException("InstrumentationException.UnableToParseXMLFile", new String[] { file.getAbsolutePath() });
        }
    }

    public InfoPlist(String filePath, XmlDocument document) throws Exception
    {
        this.file = new File(filePath);
        this.document = document;
    }

    /**
     * The document is used as given and is expected to describe the same file that PlistBuddy will
     * edit.
     */
    public InfoPlist(File file, XmlDocument document) throws Exception
    {
        this.file = file;
        this.document = document;
    }

    /**
     * Adds the specified URL scheme to the file, if required
     *
     * @param appName Name of the application
     * @param scheme Scheme to be added, if required
     * @param ensureUniqueness Whether to enforce our scheme: if a compatible scheme is already present, replace it
     * with this one. Otherwise, the existing compatible scheme is kept.
     * @return String indicating the scheme that is currently configured. This is either the new one, if it was added
     * or replaced an existing compatible scheme, or the existing compatible scheme, if uniqueness was not requested.
     */
    public String ensureUrlScheme(final String appName, final String scheme, boolean ensureUniqueness) throws Exception
    {
        // Nodes should be:
        // <key>CFBundleURLTypes</key>
        // <array>
        //     <dict>
        //         <key>CFBundleTypeRole</key>
        //         <string>Editor</string>
        //         <key>CFBundleURLName</key>
        //         <string>ApplicationName</string>
        //         <key>CFBundleURLSchemes</key>
        //         <array>
        //             <string>application-scheme</string>
        //         </array>
        //     </dict>
        // </array>

        // Look for existing nodes to decide how to proceed
        String existingUrlScheme = null; 
        // This XPath matches a key with this text at any depth, not just at the top level of the
        // plist.
        Object existingUrlTypes = document.selectSingleNode("//key[text()='CFBundleURLTypes']");
        if (existingUrlTypes == null) {
            // CFBundleURLTypes doesn't exist yet. Need to create the array and add the URL scheme
            addEntry(":CFBundleURLTypes array");
            // The array was just created, so the new URL type goes at index 0.
            addUrlType(appName, scheme, 0);
        } else {
            existingUrlScheme = findExistingScheme();
            if (existingUrlScheme != null && !ensureUniqueness) {
                // Do nothing: scheme already exists, uniqueness has not been requested. Just return.
                return existingUrlScheme;
            }
            
            if (existingUrlScheme != null && ensureUniqueness) {
                // Replace the current scheme with ours
                replaceExistingScheme(scheme);
                return scheme;
            }
            
            // If we got here, then we are adding a new scheme to the array
            addUrlType(appName, scheme, document.selectNodeList(URL_TYPES).getLength());
        }

        return scheme;
    }

    /**
     * The count is the index the new URL type is written at. With two types present it is 2,
     * giving ":CFBundleURLTypes:2:CFBundleTypeRole string Editor". The schemes array must be added
     * before its element 0.
     */
    private void addUrlType(final String appName, final String scheme, int count) throws IOException
    {
        this.addEntry(":CFBundleURLTypes:" + count + ":CFBundleTypeRole string Editor");
        this.addEntry(":CFBundleURLTypes:" + count + ":CFBundleURLName string " + appName);
        this.addEntry(":CFBundleURLTypes:" + count + ":CFBundleURLSchemes array");
        this.addEntry(":CFBundleURLTypes:" + count + ":CFBundleURLSchemes:0 string " + scheme);
    }

    private void addEntry(final String key) throws IOException
    {
        runPlistBuddy("Add " + key);
    }

    private void setEntry(final String key) throws IOException
    {
        runPlistBuddy("Set " + key);
    }

    /**
     * The number of URL types is taken as the number of dictionaries in the CFBundleURLTypes array
     * of the parsed document. Only the first scheme of each type is checked, and the first match
     * is returned.
     */
    private String findExistingScheme() throws Exception
    {
        int roleCount = document.selectNodeList(URL_TYPES).getLength();
        for (int i = 0; i < roleCount; i++) {
            String currScheme = runPlistBuddy("Print :CFBundleURLTypes:" + i + ":CFBundleURLSchemes:0");  
            if (currScheme.contains("dalnonex-mobile-test-") || currScheme.contains("touchtest-")) {
                return currScheme;
            }
        }
        
        return null;
    }
    
    /**
     * Every matching type is rewritten, not just the first one found.
     */
    private void replaceExistingScheme(String newScheme) throws Exception
    {
        int roleCount = document.selectNodeList(URL_TYPES).getLength();
        for (int i = 0; i < roleCount; i++) {
            String currScheme = runPlistBuddy("Print :CFBundleURLTypes:" + i + ":CFBundleURLSchemes:0");  
            if (currScheme.contains("dalnonex-mobile-test-") || currScheme.contains("touchtest-")) {
                setEntry(":CFBundleURLTypes:" + i + ":CFBundleURLSchemes:0 " + newScheme);
            }
        }
    }
    
    public void ensureArbitraryLoads() throws Exception
    {
        // <key>NSAppTransportSecurity</key>
        // <dict>
        //     <key>NSAllowsArbitraryLoads</key>
        //     <true/>
        // </dict>

        String appTransportSecurity = runPlistBuddy("Print :NSAppTransportSecurity");
        // This is a text check on the printed dictionary, so an existing entry is kept whatever
        // its value.
        if (appTransportSecurity.contains("AllowsArbitraryLoads"))
            return;

        addEntry(":NSAppTransportSecurity:NSAllowsArbitraryLoads bool true");
    }

    private String runPlistBuddy(final String command) throws IOException
    {
        // Arguments go straight to the process without a shell, so a command containing spaces
        // stays one -c argument.
        String[] arguments = { "/usr/libexec/PlistBuddy", "-c", command, file.getAbsolutePath() };
        Process process = Runtime.getRuntime().exec(arguments);
        StringBuilder result = new StringBuilder();
        // Lines of standard output are joined with no separator, so a printed dictionary comes
        // back as one string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String output;
        while ((output = reader.readLine()) != null) {
            result.append(output);
        }
        reader.close();
        // A failed Print (an entry that does not exist) gives what was printed, usually nothing.
        // A failed Add or Set left the plist unchanged, so it stops the instrumentation.
        String errors = new String(process.getErrorStream().readAllBytes());
        if (process.onExit().join().exitValue() != 0 && !command.startsWith("Print"))
        {
            log.error("PlistBuddy failed on \"" + command + "\": " + errors);
            throw new InstrumentationException("InstrumentationException.UnableToModifyInfoPlist", new String[] { file.getAbsolutePath(), errors.trim() });
        }
        return result.toString();
    }
    
    public String getBundleVersion() throws IOException
    {
        return runPlistBuddy("Print :CFBundleVersion");
    }

    public String getIconFile() throws IOException
    {
        String iconFile = runPlistBuddy("Print :CFBundleIconFile");
        // runPlistBuddy never returns null. An empty result sends the lookup to the first
        // CFBundleIconFiles entry.
        if (iconFile != null && !iconFile.isEmpty())
            return iconFile;
        
        return runPlistBuddy("Print :CFBundleIconFiles:0");
    }

    /**
     * Get the icon filenames used by the app. Returns an empty array if none are found
     */
    public String[] getIconFiles() throws IOException
    {
        // <key>CFBundleIcons</key>
        // <dict>
        // <key>CFBundlePrimaryIcon</key>
        // <dict>
        // <key>CFBundleIconFiles</key>
        // <array>
        // <string>Icon-120</string>
        // <string>Icon-76</string>
        // <string>Icon-72@2x</string>
        // <string>Icon-72</string>
        List<String> result = readIconList("Print CFBundleIcons:CFBundlePrimaryIcon:CFBundleIconFiles:");

        // The alternative, legacy format, still used by some apps
        // <key>CFBundleIconFiles</key>
        // <array>
        // <string>Framed-57.png</string>
        // <string>Framed-72.png</string>
        // <string>Framed-57@2x.png</string>
        // <string>Framed-72@2x.png</string>
        if (result.size() == 0)
            result = readIconList("Print :CFBundleIconFiles:");

        return result.toArray(new String[0]);
    }

    /**
     * The index is appended to a command ending in a colon. Reading stops at the first empty
     * output, so an empty entry ends the list.
     */
    private List<String> readIconList(final String command) throws IOException
    {
        List<String> result = new ArrayList<>();
        for (int i = 0; ; ++i) {
            final String item = runPlistBuddy(command + i);
            if (item == null || item.isEmpty())
                break;
            result.add(item);
        }

        return result;
    }

}
