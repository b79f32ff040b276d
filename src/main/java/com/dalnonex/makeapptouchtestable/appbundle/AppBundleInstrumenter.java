/*
 * Instruments an iOS app in two calls. validate checks the options and files, copies or unzips the
 * input into a new temporary folder, and reads Info.plist into fields; build then edits and
 * re-signs that copy and writes the output. validate must succeed before build or any getter,
 * because getTargetName, getIconFile and getAppDescriptor read what it stored. cleanup deletes
 * only the written output, and shutdown deletes only the temporary folder. With -codesignonly,
 * build skips the dylib and Info.plist edits and only signs and packages.
 */
package com.dalnonex.makeapptouchtestable.appbundle;

import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.common.app.descriptor.AppDescriptor;
import com.dalnonex.common.misc.ZipUtils;
import com.dalnonex.makeapptouchtestable.infoplist.InfoPlist;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Makes a built iOS app (an .ipa or an .app bundle) load the driver dylib: the dylib is copied
 * into the bundle, the executable gets an LC_LOAD_DYLIB command for it, Info.plist gets the
 * launch URL scheme, and the bundle is signed again. The result is written as
 * <name> + OUTPUT_SUFFIX + .ipa / .app beside the input or in -outputdir.
 */
public class AppBundleInstrumenter extends PlatformTarget
{
    /** Appended to the input's name to name the output; subclasses may replace it in validate. */
    protected static String OUTPUT_SUFFIX = "_TouchTest";

    private File inputFile;
    /**
     * True only for a name ending in ".ipa" (case-sensitive); any other name is treated as an .app
     * folder.
     */
    private boolean isIpa;
    /**
     * Created by validate once all checks pass and deleted by shutdown; it is null before that.
     */
    private File tempDir;
    /** The .app folder inside tempDir that is changed and signed. */
    private File appDir;
    /**
     * Set by build once the output name is known, and cleanup deletes only this file.
     */
    private File outputFile;

    /**
     * Defaults to an ios folder beside the jar when -driverdir is not given.
     */
    private String driverDir;
    private String signingIdentity;
    private String provisioningProfile;
    /**
     * Passed to codesign only when the bundle is signed, never when the dylib is signed.
     */
    private String entitlementsFile;

    private String bundleName;
    /**
     * The -executablename option takes priority; otherwise the name comes from CFBundleExecutable
     * in Info.plist.
     */
    private String executableName;
    private String deviceFamily;
    /**
     * Never null after readInfoPlist, and empty when Info.plist names no icon.
     */
    private String[] iconNames;

    /**
     * The dylib copied into the bundle from the driver directory.
     */
    public String getDriverLibraryName()
    {
        return "libTouchTestDriver.dylib";
    }

    /**
     * The .ipa or .app given with -ipa or -appbundle.
     */
    protected String getInputPath() throws Exception
    {
        // When both options are given, -ipa takes priority.
        String ipa = getOption("ipa");
        return ipa != null ? ipa : getOption("appbundle");
    }

    /**
     * With -codesignonly the bundle is only signed and packaged again.
     */
    protected boolean isCodeSignOnly()
    {
        return getOptionBoolean("codesignonly");
    }

    /**
     * The message id of a failed codesign run.
     */
    protected String getSigningErrorId()
    {
        return InstrumentationException.UNABLE_TO_CODE_SIGN_APP_BINARY;
    }

    /**
     * Reads the options, checks the files they name, and unpacks or copies the bundle into a
     * temporary folder, reading its Info.plist (so getTargetName works from here on).
     */
    @Override
    public boolean validate() throws Exception
    {
        String inputPath = getInputPath();
        if (inputPath == null)
        {
            reporter.logInfo("Missing app path; use the \"-ipa\" or \"-appbundle\" parameter.");
            log.error("Missing app path; use the \"-ipa\" or \"-appbundle\" parameter.");
            return false;
        }
        inputFile = new File(inputPath).getAbsoluteFile();
        isIpa = inputFile.getName().endsWith(".ipa");

        launchUrl = getOption("launchurl");
        if (launchUrl != null)
        {
            super.setLowercaseUrl(true);
        }

        driverDir = getOption("driverdir");
        if (driverDir == null)
        {
            driverDir = InstrumentationUtils.getJarDirectory() + File.separator + "ios";
        }
        signingIdentity = getOption("signingidentity");
        provisioningProfile = getOption("provisioningprofile");
        entitlementsFile = getOption("entitlementsfile");
        executableName = getOption("executablename");

        String outputDirPath = getOption("outputdir");
        // Without -outputdir, the result goes next to the input.
        outputDir = outputDirPath != null ? new File(outputDirPath).getAbsoluteFile() : inputFile.getParentFile();

        List<String> requiredPaths = new ArrayList<String>();
        requiredPaths.add(inputFile.getPath());
        // A sign-only run does not need the driver dylib, so its absence is not checked.
        if (!isCodeSignOnly())
        {
            requiredPaths.add(driverDir + File.separator + getDriverLibraryName());
        }
        if (provisioningProfile != null)
        {
            requiredPaths.add(provisioningProfile);
        }
        if (entitlementsFile != null)
        {
            requiredPaths.add(entitlementsFile);
        }
        // The first missing path stops validation before any temporary folder exists, so nothing
        // needs cleaning up.
        for (String path : requiredPaths)
        {
            if (!new File(path).exists())
            {
                reporter.logInfo(path + " does not exist. Cannot proceed.");
                log.error(path + " does not exist. Cannot proceed.");
                return false;
            }
        }

        tempDir = Files.createTempDirectory("Payload_").toFile();
        log.info("Unpacking " + inputFile + " into " + tempDir);
        if (isIpa)
        {
            ZipUtils.unzip(inputFile.getPath(), tempDir.getPath());
            // An .ipa holds its app under Payload; listFiles returns null when that folder is
            // missing, which leaves appDir null.
            File[] apps = new File(tempDir, "Payload").listFiles((dir, name) -> name.endsWith(".app"));
            appDir = apps != null && apps.length > 0 ? apps[0] : null;
        }
        else
        {
            appDir = new File(tempDir, inputFile.getName());
            // The .app is copied, so every later edit happens on the copy.
            FileUtils.copyDirectory(inputFile, appDir);
        }
        if (appDir == null || !appDir.isDirectory())
        {
            throw new InstrumentationException(InstrumentationException.UNABLE_TO_FIND_APP_BINARY, new Object[] { inputFile.getPath() });
        }

        readInfoPlist();
        return true;
    }

    private void readInfoPlist() throws Exception
    {
        File plistFile = new File(appDir, "Info.plist");
        if (!plistFile.exists())
        {
            throw new InstrumentationException(InstrumentationException.INFO_PLIST_FILE_NOT_FOUND, new Object[] { plistFile.getPath() });
        }
        // PropertyListParser detects the format itself, and the cast requires the root to be a
        // dictionary.
        NSDictionary info = (NSDictionary) PropertyListParser.parse(plistFile);

        // Built apps usually hold a binary Info.plist; InfoPlist edits XML ones.
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(plistFile))
        {
            // Only the first six bytes are needed to recognise a binary plist by its bplist
            // header.
            in.read(head);
        }
        if (new String(head, StandardCharsets.US_ASCII).equals("bplist"))
        {
            // The file is rewritten in place as XML, so the InfoPlist edits in build can read it.
            XMLPropertyListWriter.write(info, plistFile);
        }

        // Example: Demo.app gives Demo, which is used as the bundle name when CFBundleName is
        // absent.
        String appName = appDir.getName().substring(0, appDir.getName().length() - ".app".length());
        bundleName = info.containsKey("CFBundleName") ? info.get("CFBundleName").toString() : appName;
        if (executableName == null && info.containsKey("CFBundleExecutable"))
        {
            executableName = info.get("CFBundleExecutable").toString();
        }

        // UIDeviceFamily 1 alone is iPhone, 2 alone is iPad; anything else is Universal.
        NSObject family = info.get("UIDeviceFamily");
        // Example: [2] is unwrapped to 2 and gives iPad, while [1, 2] stays an array and a missing
        // key gives an empty string, and both of those give Universal.
        if (family instanceof NSArray && ((NSArray) family).count() == 1)
        {
            family = ((NSArray) family).objectAtIndex(0);
        }
        String familyText = family == null ? "" : family.toString();
        deviceFamily = familyText.equals("1") ? InstrumentationUtils.DEVICE_IPHONE
            : familyText.equals("2") ? InstrumentationUtils.DEVICE_IPAD : InstrumentationUtils.DEVICE_UNIVERSAL;

        // Icon names: CFBundleIcons' primary icon files, else CFBundleIconFiles, else CFBundleIconFile.
        NSObject icons = null;
        // Each later source is tried only when the earlier ones found nothing, so the first source
        // present wins even if it is empty.
        if (info.get("CFBundleIcons") instanceof NSDictionary)
        {
            NSObject primary = ((NSDictionary) info.get("CFBundleIcons")).get("CFBundlePrimaryIcon");
            if (primary instanceof NSDictionary)
            {
                icons = ((NSDictionary) primary).get("CFBundleIconFiles");
            }
        }
        if (icons == null)
        {
            icons = info.get("CFBundleIconFiles");
        }
        if (icons == null)
        {
            icons = info.get("CFBundleIconFile");
        }
        // An array gives one name per entry, and a single value gives one name.
        if (icons instanceof NSArray)
        {
            NSObject[] items = ((NSArray) icons).getArray();
            iconNames = new String[items.length];
            for (int i = 0; i < items.length; i++)
            {
                iconNames[i] = items[i].toString();
            }
        }
        else
        {
            iconNames = icons == null ? new String[0] : new String[] { icons.toString() };
        }
    }

    @Override
    public void build() throws Throwable
    {
        // A dry run stops before the bundle is touched, so no output is written and outputFile
        // stays null.
        if (InstrumentationUtils.dryRun)
        {
            return;
        }
        reporter.logVerbose("Processing " + inputFile.getName() + "...");
        log.info("Processing " + inputFile);

        String dylibName = getDriverLibraryName();
        if (!isCodeSignOnly())
        {
            // The executable is null when neither -executablename nor CFBundleExecutable supplied
            // a name.
            File executable = executableName == null ? null : new File(appDir, executableName);
            if (executable == null || !executable.isFile())
            {
                throw new InstrumentationException(InstrumentationException.UNABLE_TO_FIND_APP_BINARY,
                    new Object[] { executable == null ? appDir.getName() : executable.getName() });
            }

            // The dylib is placed next to the executable, which matches the @executable_path
            // prefix of the load command that dyld resolves to the executable's folder.
            FileUtils.copyFileToDirectory(new File(driverDir, dylibName), appDir);
            log.info("Adding a load command for " + dylibName + " to " + executable);
            MachOEditor.addLoadDylib(executable, "@executable_path/" + dylibName);

            String scheme = resolveLaunchUrl();
            String infoPlistPath = new File(appDir, "Info.plist").getPath();
            reporter.logVerbose("Adding URL Types to Info Plist file...");
            launchUrl = new InfoPlist(infoPlistPath).ensureUrlScheme(bundleName, scheme, forceUrl) + "://";
            if (getOptionBoolean("atsoff"))
            {
                reporter.logVerbose("Adding App Transport Security Exception to Info Plist file...");
                new InfoPlist(infoPlistPath).ensureArbitraryLoads();
            }
        }

        if (provisioningProfile != null)
        {
            // The profile is copied in before signing, so the bundle signature covers it.
            FileUtils.copyFile(new File(provisioningProfile), new File(appDir, "embedded.mobileprovision"));
        }
        if (signingIdentity != null)
        {
            reporter.logVerbose("Signing " + appDir.getName() + "...");
            File dylib = new File(appDir, dylibName);
            // In a sign-only run the dylib may be absent. When it is present it is signed before
            // the bundle, because the bundle's signature records nested code as it stands at that
            // moment.
            if (dylib.exists())
            {
                codesign(dylib, null);
            }
            codesign(appDir, entitlementsFile);
        }

        String inputName = inputFile.getName();
        // Example: Demo.ipa becomes Demo_TouchTest.ipa in outputDir.
        String outputName = inputName.substring(0, inputName.lastIndexOf('.')) + OUTPUT_SUFFIX + (isIpa ? ".ipa" : ".app");
        outputFile = new File(outputDir, outputName);
        if (isIpa)
        {
            // The whole temporary folder is zipped, so the entries keep their Payload/ prefix.
            zip(tempDir, outputFile);
        }
        else
        {
            // Any earlier output is removed first, because copyDirectory merges into an existing
            // folder and would leave old files behind.
            FileUtils.deleteDirectory(outputFile);
            FileUtils.copyDirectory(appDir, outputFile);
        }

        reporter.logInfo(InstrumentationUtils.projectName + " enabled app is now available at: " + outputFile);
        log.info(InstrumentationUtils.projectName + " enabled app is now available at: " + outputFile);
    }

    /**
     * Runs codesign on path; a non-zero exit (or no codesign to run) fails with getSigningErrorId.
     */
    private void codesign(File path, String entitlements) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add("codesign");
        // -f replaces any signature that is already present.
        command.add("-f");
        command.add("-s");
        command.add(signingIdentity);
        if (entitlements != null)
        {
            command.add("--entitlements");
            command.add(entitlements);
        }
        command.add(path.getPath());
        log.info("Running " + command);

        StringBuilder output = new StringBuilder();
        int exitCode;
        try
        {
            // Merging stderr into stdout lets one reader drain all the output before waitFor, so
            // codesign cannot stall on a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    output.append(line).append('\n');
                }
            }
            exitCode = process.waitFor();
        }
        catch (IOException e)
        {
            // An IOException, such as codesign not being found, is treated as exit code -1 and so
            // counts as a failure.
            output.append(e.getMessage());
            exitCode = -1;
        }
        log.info(output);
        if (exitCode != 0)
        {
            // codesign's output is shown to the user before the failure is raised.
            reporter.logInfo(output.toString().trim());
            throw new InstrumentationException(getSigningErrorId(), new Object[] { path.getName() });
        }
    }

    private static void zip(File dir, File zipFile) throws IOException
    {
        Path root = dir.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root))
        {
            // The root itself is dropped and the paths are sorted, so each directory comes before
            // its contents and the entry order is the same on every run.
            paths = walk.filter(p -> !p.equals(root)).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
        {
            for (Path path : paths)
            {
                // Zip entry names use / whatever the platform's separator is.
                String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path))
                {
                    // A trailing / marks an entry as a directory.
                    out.putNextEntry(new ZipEntry(name + "/"));
                }
                else
                {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
    }

    @Override
    public String getTargetName()
    {
        // Null until validate has read Info.plist.
        return bundleName;
    }

    @Override
    public String getLaunchUrl()
    {
        // Holds the -launchurl value from validate until build replaces it with the registered
        // scheme plus "://".
        return launchUrl;
    }

    /**
     * The app's icon, found in the bundle from the Info.plist icon names, or null.
     */
    @Override
    public File getIconFile() throws Exception
    {
        // When there are no icon names, no search is made.
        return iconNames.length == 0 ? null : InstrumentationUtils.findIconFile(iconNames, appDir.getPath());
    }

    @Override
    public String getAppDescriptor() throws Exception
    {
        return AppDescriptor.create(bundleName, "iOS", "", deviceFamily, "", launchUrl, null);
    }

    @Override
    public String getAppId()
    {
        return "iOS";
    }

    /**
     * Removes the output written by build.
     */
    @Override
    public void cleanup()
    {
        // outputFile stays null if build never reached the packaging step, and then nothing is
        // deleted.
        if (outputFile != null)
        {
            log.info("Removing " + outputFile);
            FileUtils.deleteQuietly(outputFile);
        }
    }

    /**
     * Removes the temporary folder.
     */
    @Override
    public void shutdown() throws Exception
    {
        // deleteQuietly accepts a null folder and does not throw when deletion fails.
        FileUtils.deleteQuietly(tempDir);
    }
}
