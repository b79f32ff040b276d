/*
 * Tests how the two programs instrument an Xcode project, by running each built jar in a child JVM
 * with os.name set to Mac OS X and then reading back the rewritten project.pbxproj, Info.plist and
 * shared scheme. Every test writes its own project with project(), whose object keys come from
 * id(n), so the assertions can name the target (10), the main group (3) and the target's build
 * configurations (20 onward) directly. Some tests skip the child process and drive
 * IosProjectConfigurator in this JVM through configure(). The helpers objects, phase, names and
 * find walk the parsed objects dictionary by following those id references.
 */
package com.dalnonex.makeapptouchtestable.ios;

import static com.dalnonex.testutil.ProgramRunner.AMP;
import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnonex.makeapptouchtestable.xcodeproj.PbxprojParser;
import com.dalnonex.testutil.ProgramRunner;
import com.dd.plist.PropertyListParser;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "-project X.xcodeproj" in both programs (run with os.name faked to Mac OS X),
 * then the rules they rest on: linker flags, device family, icon, SDK version check.
 */
public class XcodeProjectTest {

	/**
	 * Passed to the child JVM so the program's Mac check passes; the test that expects the refusal
	 * passes no options instead.
	 */
	private static final String[] MAC = { "-Dos.name=Mac OS X" };
	/**
	 * Settings text for one build configuration, with the iphoneos SDK and device family "1,2".
	 */
	private static final String UNIVERSAL = "SDKROOT = iphoneos; TARGETED_DEVICE_FAMILY = \"1,2\";";
	/**
	 * Relative to the folder holding App.xcodeproj, and also the exact argument expected after
	 * -force_load.
	 */
	private static final String DRIVER_LIB = "TouchTestDriver/libTouchTestDriver.a";

	/**
	 * project() calls newFolder on every use, so a test can write several projects without them
	 * sharing files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makeAppTouchTestableInstrumentsTheTarget() throws Exception {
		// Two target configurations, 20 (Debug) and 21 (Release), both universal.
		File proj = project(false, "iphoneos", UNIVERSAL, UNIVERSAL);
		File dir = proj.getParentFile();
		ProgramRunner run = ProgramRunner.runWith(MATT, MAC, "-project", proj.getPath(), "-donotcreateapp", "-url", "http://host/concerto", "-atsoff");
		// The child's console output is the failure message, so a failing exit code shows what the
		// program printed.
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(new File(dir, DRIVER_LIB).isFile());

		Map<String, Map<String, Object>> objects = objects(proj);
		List<String> linked = phase(objects, "PBXFrameworksBuildPhase");
		assertTrue(linked.toString(), linked.containsAll(Arrays.asList("UIKit.framework", "IOKit.framework", "CFNetwork.framework",
				"CoreGraphics.framework", "CoreLocation.framework", "OpenGLES.framework", "MapKit.framework", "QuartzCore.framework",
				"WebKit.framework", "libz.dylib", "libxml2.dylib", "libTouchTestDriver.a")));
		// The fixture's phase already links UIKit.framework and the list above holds 12 names, so
		// a size of 12 means each library is linked once and UIKit is not added a second time.
		assertEquals(12, linked.size());
		// find returns null when no such group exists, and contains(null) at the next step then
		// fails.
		String group = find(objects, "PBXGroup", "TouchTestDriver");
		// id(3) is the project's main group, so the new group must hang directly under it.
		assertTrue(((List<?>) objects.get(id(3)).get("children")).contains(group));
		// names() sorts its result, so this holds whatever order the program adds the children in.
		assertEquals(Arrays.asList("TouchTestDriver.h", "TouchTestDriver.plist", "libTouchTestDriver.a"), names(objects, group, "children"));
		// One pass for each of the two target configurations written above.
		for (int config = 20; config <= 21; config++) {
			assertEquals(Arrays.asList("-force_load", DRIVER_LIB), settings(objects, config).get("OTHER_LDFLAGS"));
			assertEquals(Arrays.asList("$(inherited)", "\"$(SRCROOT)/TouchTestDriver\""), settings(objects, config).get("LIBRARY_SEARCH_PATHS"));
		}

		File infoPlist = new File(dir, "App/Info.plist");
		// The casts below rely on dd-plist turning plist dictionaries into Maps and plist arrays
		// into Object[].
		Map<?, ?> info = (Map<?, ?>) PropertyListParser.parse(infoPlist).toJavaObject();
		Object[] urlTypes = (Object[]) info.get("CFBundleURLTypes");
		assertEquals(1, urlTypes.length);
		// The fixture's Info.plist has no CFBundleURLTypes, so the single entry must be the one
		// the program added.
		assertTrue(((Object[]) ((Map<?, ?>) urlTypes[0]).get("CFBundleURLSchemes"))[0].toString().startsWith("touchtest-"));
		assertEquals(true, ((Map<?, ?>) info.get("NSAppTransportSecurity")).get("NSAllowsArbitraryLoads"));

		File scheme = new File(proj, "xcshareddata/xcschemes/App-TouchTest.xcscheme");
		String text = read(scheme);
		// The scheme must carry the URL with /touchtest appended, the target's id and the product
		// name App.app.
		assertTrue(text, text.contains("http://host/concerto/touchtest") && text.contains(id(10)) && text.contains("App.app"));
		assertFalse(text, text.contains("%"));

		// A second run only updates the scheme's URL.
		String infoBefore = read(infoPlist);
		// Run again with a different URL and without -atsoff; the Info.plist must come out
		// byte-for-byte as it was.
		run = ProgramRunner.runWith(MATT, MAC, "-project", proj.getPath(), "-donotcreateapp", "-url", "http://other/concerto");
		assertEquals(run.output, 0, run.exitCode);
		text = read(scheme);
		assertTrue(text, text.contains("http://other/concerto/touchtest") && !text.contains("host/concerto") && text.contains(id(10)));
		assertEquals(infoBefore, read(infoPlist));
		objects = objects(proj);
		// Still 12, so the rerun adds no second copy of any library.
		assertEquals(12, phase(objects, "PBXFrameworksBuildPhase").size());
		assertEquals(Arrays.asList("-force_load", DRIVER_LIB), settings(objects, 20).get("OTHER_LDFLAGS"));
	}

	@Test
	public void addMPulseLinksTheLibraryAndItsFrameworks() throws Exception {
		File proj = project(false, "iphoneos", UNIVERSAL, UNIVERSAL);
		File dir = proj.getParentFile();
		ProgramRunner run = ProgramRunner.runWith(AMP, MAC, "-project", proj.getPath());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(new File(dir, "mPulse/libMPulse.a").isFile());

		Map<String, Map<String, Object>> objects = objects(proj);
		List<String> linked = phase(objects, "PBXFrameworksBuildPhase");
		assertTrue(linked.toString(), linked.containsAll(Arrays.asList("CoreTelephony.framework", "CoreLocation.framework",
				"SystemConfiguration.framework", "libz.dylib", "libc++.dylib", "libMPulse.a")));
		// The six names above plus the fixture's UIKit.framework make 7.
		assertEquals(7, linked.size());
		// The fixture's resources phase is empty, so MPulse.plist must be its only file.
		assertEquals(Arrays.asList("MPulse.plist"), phase(objects, "PBXResourcesBuildPhase"));
		assertEquals(Arrays.asList("-force_load", "mPulse/libMPulse.a"), settings(objects, 20).get("OTHER_LDFLAGS"));
		// AddMPulse adds no URL type and writes no shared scheme.
		assertNull(((Map<?, ?>) PropertyListParser.parse(new File(dir, "App/Info.plist")).toJavaObject()).get("CFBundleURLTypes"));
		assertFalse(new File(proj, "xcshareddata").exists());

		// A second run replaces the mPulse group: the phases hold its new files once each.
		run = ProgramRunner.runWith(AMP, MAC, "-project", proj.getPath());
		assertEquals(run.output, 0, run.exitCode);
		objects = objects(proj);
		// Counts are unchanged after the rerun, so no file appears twice in either phase.
		assertEquals(7, phase(objects, "PBXFrameworksBuildPhase").size());
		assertEquals(Arrays.asList("MPulse.plist"), phase(objects, "PBXResourcesBuildPhase"));
	}

	@Test
	public void xcodeProjectErrorsPrintTheirMessageAndStop() throws Exception {
		// Two targets sharing one configuration, which makes the run stop unless -target names one
		// of them.
		File two = project(true, "iphoneos", UNIVERSAL);
		String path = two.getPath();
		// expect() appends -donotcreateapp; these argument errors still end with exit code 0.
		expect(0, "Project has multiple targets; use the \"-target <name>\" parameter.", MAC, "-project", path);
		expect(0, "The target \"Nope\" does not exist.", MAC, "-project", path, "-target", "Nope");
		// Passing the folder instead of the .xcodeproj bundle makes the message suggest the bundle
		// path.
		expect(0, two.getParent() + " is not a valid Xcode project directory. Did you mean " + path + "?", MAC, "-project", two.getParent());
		// No JVM options here, so the child sees its host's os.name.
		expect(0, "iOS Project processing is only available on a Mac operating system.", new String[0], "-project", path);
		// None of these errors got far enough to copy the driver folder.
		assertFalse(new File(two.getParentFile(), "TouchTestDriver").exists());

		// Both the project and the target's only configuration name iphoneos4.3, so the SDK check
		// fails.
		File old = project(false, "iphoneos4.3", "SDKROOT = iphoneos4.3;");
		String before = read(new File(old, "project.pbxproj"));
		expect(2, "The SDK version of this project is not supported.", MAC, "-project", old.getPath());
		assertFalse(new File(old.getParentFile(), "TouchTestDriver").exists());
		// A rejected project is left untouched.
		assertEquals(before, read(new File(old, "project.pbxproj")));

		// A PlistBuddy edit that fails (CFBundleURLTypes is no array) stops the run.
		File badTypes = project(false, "iphoneos", UNIVERSAL);
		infoPlist(badTypes, "<key>CFBundleURLTypes</key><string>none</string>");
		// The failed edit ends with exit code 2, like the SDK rejection.
		expect(2, "Unable to modify the Info.plist file", MAC, "-project", badTypes.getPath(), "-url", "http://host/concerto");
	}

	/** The new URL type goes after the existing ones, counted in CFBundleURLTypes and not by CFBundleTypeRole keys. */
	@Test
	public void urlTypeIsAddedAfterTheExistingOnes() throws Exception {
		// One configuration; configure() runs the edits in this JVM.
		File proj = project(false, "iphoneos", UNIVERSAL);
		File info = infoPlist(proj, "<key>CFBundleDocumentTypes</key><array><dict><key>CFBundleTypeRole</key><string>Viewer</string></dict>"
				+ "<dict><key>CFBundleTypeRole</key><string>Editor</string></dict></array>"
				+ "<key>CFBundleURLTypes</key><array><dict><key>CFBundleURLSchemes</key><array><string>myapp</string></array></dict></array>");
		// configure() passes "touchtest-app" as the scheme that the last URL type must carry.
		configure(proj);
		Object[] urlTypes = (Object[]) ((Map<?, ?>) PropertyListParser.parse(info).toJavaObject()).get("CFBundleURLTypes");
		assertEquals(2, urlTypes.length);
		assertEquals("myapp", ((Object[]) ((Map<?, ?>) urlTypes[0]).get("CFBundleURLSchemes"))[0]);
		assertEquals("touchtest-app", ((Object[]) ((Map<?, ?>) urlTypes[1]).get("CFBundleURLSchemes"))[0]);
	}

	@Test
	public void linkerFlagsFollowTheExistingSettings() throws Exception {
		// Configurations 20 to 25: none, a string, a string that is -ObjC, an array with -ObjC, an
		// array without it, and only an SDK-conditioned key.
		File proj = project(false, "iphoneos", "", "OTHER_LDFLAGS = \"-lsqlite3\";", "OTHER_LDFLAGS = \"-ObjC\";",
				"OTHER_LDFLAGS = (\"-lz\", \"-ObjC\");", "OTHER_LDFLAGS = (\"-lz\");", "\"OTHER_LDFLAGS[sdk=iphoneos*]\" = \"-lz\";");
		// Every configuration names id(13), Base.xcconfig, as its base, so only configuration 20,
		// which has no OTHER_LDFLAGS, picks these flags up.
		write(new File(proj.getParentFile(), "Base.xcconfig"), "OTHER_LDFLAGS = -lc++ -lz\n");
		configure(proj);
		Map<String, Map<String, Object>> objects = objects(proj);
		// With no OTHER_LDFLAGS the flags of the base configuration file are merged in.
		assertEquals(Arrays.asList("-force_load", DRIVER_LIB, "-lc++", "-lz"), settings(objects, 20).get("OTHER_LDFLAGS"));
		// A string setting becomes a list with -ObjC appended and no -force_load.
		assertEquals(Arrays.asList("-lsqlite3", "-ObjC"), settings(objects, 21).get("OTHER_LDFLAGS"));
		assertEquals(Arrays.asList("-ObjC"), settings(objects, 22).get("OTHER_LDFLAGS"));
		assertEquals(Arrays.asList("-lz", "-ObjC"), settings(objects, 23).get("OTHER_LDFLAGS"));
		// Without -ObjC the array gets it appended; with it (config 23) it is left as it was.
		assertEquals(Arrays.asList("-lz", "-ObjC"), settings(objects, 24).get("OTHER_LDFLAGS"));
		// The conditioned key is edited in place and no plain OTHER_LDFLAGS key is created beside
		// it.
		assertEquals(Arrays.asList("-lz", "-ObjC"), settings(objects, 25).get("OTHER_LDFLAGS[sdk=iphoneos*]"));
		assertNull(settings(objects, 25).get("OTHER_LDFLAGS"));

		// -useforceloadlinkerflag adds -force_load unless it or -ObjC is there; -tbdformat adds
		// -lz and -lxml2 and links no dylibs.
		proj = project(false, "iphoneos", "OTHER_LDFLAGS = \"-lsqlite3\";", "OTHER_LDFLAGS = (\"-lz\");",
				"OTHER_LDFLAGS = (\"-lz\", \"-force_load\", \"" + DRIVER_LIB + "\");", "OTHER_LDFLAGS = (\"-ObjC\");");
		// Flags go in as option keys with null values.
		configure(proj, "useforceloadlinkerflag", "tbdformat");
		objects = objects(proj);
		// Config 20: -lsqlite3 gets -force_load, the library, -lz and -lxml2 appended.
		assertEquals(Arrays.asList("-lsqlite3", "-force_load", DRIVER_LIB, "-lz", "-lxml2"), settings(objects, 20).get("OTHER_LDFLAGS"));
		// Config 21 already has -lz, so only -force_load, the library and -lxml2 are appended.
		assertEquals(Arrays.asList("-lz", "-force_load", DRIVER_LIB, "-lxml2"), settings(objects, 21).get("OTHER_LDFLAGS"));
		// Config 22 already has -force_load with the library, so only -lxml2 is added.
		assertEquals(Arrays.asList("-lz", "-force_load", DRIVER_LIB, "-lxml2"), settings(objects, 22).get("OTHER_LDFLAGS"));
		// Config 23 has -ObjC, so no -force_load is added; -lz and -lxml2 still are.
		assertEquals(Arrays.asList("-ObjC", "-lz", "-lxml2"), settings(objects, 23).get("OTHER_LDFLAGS"));
		assertFalse(phase(objects, "PBXFrameworksBuildPhase").contains("libz.dylib"));

		// An empty OTHER_LDFLAGS in the base configuration file adds nothing; an array nested in a
		// setting is walked.
		proj = project(false, "iphoneos", "WARNING_CFLAGS = ((\"-Wall\"));");
		write(new File(proj.getParentFile(), "Base.xcconfig"), "OTHER_LDFLAGS =\n");
		configure(proj);
		assertEquals(Arrays.asList("-force_load", DRIVER_LIB), settings(objects(proj), 20).get("OTHER_LDFLAGS"));
	}

	@Test
	public void deviceFamilyComesFromTheFirstConfigurationAndTheIconFromInfoPlist() throws Exception {
		// Each case pairs the first configuration's family setting with the expected result, while
		// the second configuration always says 1; an empty first setting gives Universal.
		String[][] cases = { { "TARGETED_DEVICE_FAMILY = 2;", "iPad" }, { "TARGETED_DEVICE_FAMILY = \"1,2\";", "Universal" }, { "", "Universal" } };
		for (String[] c : cases) {
			File proj = project(false, "iphoneos", c[0], "TARGETED_DEVICE_FAMILY = 1;");
			IosProjectConfigurator configurator = configure(proj);
			assertEquals(c[0], c[1], configurator.targetConfigurator.getDeviceFamily());
			// The icon is resolved from CFBundleIconFiles next to App/Info.plist; canonical files
			// are compared so relative and absolute forms of the same path match.
			assertEquals(new File(proj.getParentFile(), "App/Icon.png").getCanonicalFile(), configurator.getIconFile().getCanonicalFile());
		}
	}

	@Test
	public void sdkVersionCheck() throws Exception {
		// The target's configurations (5.1 and the simulator) pass although the project itself
		// names 4.3.
		assertTrue(sdkSupported("iphoneos4.3", "SDKROOT = iphoneos5.1;", "SDKROOT = iphonesimulator;"));
		assertFalse(sdkSupported("iphoneos4.3", "SDKROOT = iphoneos4.3;"));
		assertFalse(sdkSupported("macosx", "SDKROOT = macosx;"));
		// The last configuration with SDKROOT decides; the project's list is asked when it fails.
		assertTrue(sdkSupported("iphoneos4.3", "SDKROOT = iphoneos4.3;", "SDKROOT = iphoneos;"));
		// The last configuration names 4.3 and the project's list does too, so the check fails.
		assertFalse(sdkSupported("iphoneos4.3", "SDKROOT = iphoneos;", "SDKROOT = iphoneos4.3;"));
		// The target's 4.3 fails, but the project's own iphoneos passes.
		assertTrue(sdkSupported("iphoneos", "SDKROOT = iphoneos4.3;"));
		// No SDKROOT in the target: the check is skipped.
		assertTrue(sdkSupported("macosx", ""));
	}

	private boolean sdkSupported(String projectSdk, String... configs) throws Exception {
		// The settings become target configurations 20 onward; the check is asked about target
		// id(10).
		return new PbxprojParser(new File(project(false, projectSdk, configs), "project.pbxproj").getPath()).isSdkVersionSupported(id(10));
	}

	/**
	 * Runs MakeAppTouchTestable with -donotcreateapp always appended, then checks both the exit
	 * code and that the message occurs anywhere in the output.
	 */
	private void expect(int exitCode, String message, String[] jvm, String... args) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.add("-donotcreateapp");
		ProgramRunner run = ProgramRunner.runWith(MATT, jvm, all.toArray(new String[0]));
		assertEquals(run.output, exitCode, run.exitCode);
		assertTrue(run.output, run.output.contains(message));
	}

	/** Runs the Xcode project part of the program in this JVM, without the Mac check. */
	private static IosProjectConfigurator configure(File proj, String... flags) throws Exception {
		IosProjectConfigurator configurator = new IosProjectConfigurator();
		Map<String, String> options = new HashMap<>();
		// Only the keys matter; each flag maps to null.
		for (String flag : flags)
			options.put(flag, null);
		configurator.setOptions(options);
		configurator.initReporter(System.out, false);
		// resolveProjectPath must accept the bundle; the pbxproj path and target id are then set
		// directly before configureTarget, the last call.
		assertTrue(configurator.resolveProjectPath(proj.getPath()));
		configurator.pbxprojPath = new File(proj, "project.pbxproj").getPath();
		configurator.targetId = id(10);
		configurator.configureTarget("touchtest-app");
		return configurator;
	}

	/**
	 * Writes App.xcodeproj in a new folder: one application target App (and a second, Other,
	 * when asked) with one XCBuildConfiguration per settings text (Debug, Release, C2...), each
	 * based on Base.xcconfig (read only where a test writes it),
	 * frameworks and resources phases, a main group with a Frameworks group, and the project's
	 * own Debug configuration with projectSdk; beside it App/Info.plist and its 120x120 icon.
	 */
	private File project(boolean twoTargets, String projectSdk, String... settings) throws Exception {
		// Keys used: 1 project, 2 and 4 the project's configuration list and its Debug
		// configuration, 3 main group, 5 Frameworks group, 6 UIKit reference, 7 its build file, 8
		// frameworks phase, 9 resources phase, 10 and 11 targets, 12 the targets' configuration
		// list, 13 Base.xcconfig, 20 onward target configurations.
		File dir = tmp.newFolder();
		StringBuilder o = new StringBuilder();
		StringBuilder configs = new StringBuilder();
		// Names run Debug, Release, then C2, C3 and so on; three settings texts give Debug,
		// Release, C2.
		for (int i = 0; i < settings.length; i++) {
			// Leaves ", " after the last id, and an empty list when no settings text is given.
			configs.append(id(20 + i)).append(", ");
			o.append(obj(20 + i, "XCBuildConfiguration; name = " + (i == 0 ? "Debug" : i == 1 ? "Release" : "C" + i)
					+ "; baseConfigurationReference = " + id(13) + "; buildSettings = {INFOPLIST_FILE = App/Info.plist; PRODUCT_NAME = App; " + settings[i] + "}"));
		}
		o.append(obj(1, "PBXProject; buildConfigurationList = " + id(2) + "; mainGroup = " + id(3) + "; targets = (" + id(10)
				+ (twoTargets ? ", " + id(11) : "") + ")"));
		o.append(obj(2, "XCConfigurationList; buildConfigurations = (" + id(4) + ")"));
		// The project-level SDKROOT that the SDK check falls back to.
		o.append(obj(4, "XCBuildConfiguration; name = Debug; buildSettings = {SDKROOT = \"" + projectSdk + "\";}"));
		o.append(obj(3, "PBXGroup; sourceTree = \"<group>\"; children = (" + id(5) + ")"));
		o.append(obj(5, "PBXGroup; name = Frameworks; sourceTree = \"<group>\"; children = (" + id(6) + ")"));
		o.append(obj(6, "PBXFileReference; lastKnownFileType = wrapper.framework; name = UIKit.framework; path = System/Library/Frameworks/UIKit.framework; sourceTree = SDKROOT"));
		o.append(obj(7, "PBXBuildFile; fileRef = " + id(6)));
		o.append(obj(8, "PBXFrameworksBuildPhase; files = (" + id(7) + ")"));
		o.append(obj(9, "PBXResourcesBuildPhase; files = ()"));
		// Both targets share configuration list 12 and phases 8 and 9.
		for (int t = 10; t <= (twoTargets ? 11 : 10); t++)
			o.append(obj(t, "PBXNativeTarget; name = " + (t == 10 ? "App" : "Other") + "; productType = \"com.apple.product-type.application\"; buildConfigurationList = "
					+ id(12) + "; buildPhases = (" + id(8) + ", " + id(9) + ")"));
		o.append(obj(12, "XCConfigurationList; buildConfigurations = (" + configs + ")"));
		o.append(obj(13, "PBXFileReference; lastKnownFileType = text.xcconfig; path = Base.xcconfig; sourceTree = \"<group>\""));
		File proj = new File(dir, "App.xcodeproj");
		// rootObject points at id(1), the PBXProject.
		write(new File(proj, "project.pbxproj"), "// !$*UTF8*$!\n{\n\tarchiveVersion = 1;\n\tobjectVersion = 46;\n\tobjects = {\n" + o
				+ "\t};\n\trootObject = " + id(1) + ";\n}\n");
		write(new File(dir, "App/Info.plist"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
				+ "\t<key>CFBundleVersion</key>\n\t<string>1.0</string>\n\t<key>CFBundleIconFiles</key>\n\t<array>\n\t\t<string>Icon.png</string>\n"
				+ "\t</array>\n</dict>\n</plist>\n");
		// The 120x120 image that CFBundleIconFiles names as Icon.png.
		ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "App/Icon.png"));
		return proj;
	}

	/** Replaces App/Info.plist beside the project with one holding CFBundleVersion and the given entries. */
	private static File infoPlist(File proj, String entries) throws Exception {
		// Overwrites the Info.plist that project() wrote, dropping its CFBundleIconFiles.
		File info = new File(proj.getParentFile(), "App/Info.plist");
		write(info, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n<key>CFBundleVersion</key><string>1.0</string>"
				+ entries + "</dict>\n</plist>\n");
		return info;
	}

	private static String id(int n) {
		// A fixed 20-character prefix plus n padded to four digits, so id(7) ends in 0007 and ids
		// 0 to 9999 stay 24 characters long.
		return String.format("A0B1C2D3E4F5A6B7C8D9%04d", n);
	}

	private static String obj(int n, String body) {
		// obj(9, "PBXResourcesBuildPhase; files = ()") gives a line holding id(9) = {isa =
		// PBXResourcesBuildPhase; files = ();};, so the body's last entry gets its semicolon here.
		return "\t\t" + id(n) + " = {isa = " + body + ";};\n";
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> objects(File proj) throws Exception {
		// The casts here and in the helpers below rely on this parser returning dictionaries as
		// Maps and arrays as Lists.
		Map<String, Object> root = (Map<String, Object>) NSPropertyListSerialization.propertyListFromString(read(new File(proj, "project.pbxproj")));
		return (Map<String, Map<String, Object>>) root.get("objects");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> settings(Map<String, Map<String, Object>> objects, int config) {
		// Throws NullPointerException when no object has that id.
		return (Map<String, Object>) objects.get(id(config)).get("buildSettings");
	}

	/** Names of the files in the phase with that isa (through their build files). */
	private static List<String> phase(Map<String, Map<String, Object>> objects, String isa) {
		// Gathers files from every phase with that isa and keeps duplicates, which is what lets
		// the size checks catch a file linked twice.
		List<String> names = new ArrayList<>();
		for (Map<String, Object> object : objects.values())
			if (isa.equals(object.get("isa")))
				for (Object buildFile : (List<?>) object.get("files"))
					names.add((String) objects.get(objects.get(buildFile).get("fileRef")).get("name"));
		return names;
	}

	private static List<String> names(Map<String, Map<String, Object>> objects, String id, String key) {
		List<String> names = new ArrayList<>();
		for (Object child : (List<?>) objects.get(id).get(key))
			names.add((String) objects.get(child).get("name"));
		// Natural string order, so callers can compare with a sorted list.
		names.sort(null);
		return names;
	}

	/**
	 * Returns the first match in the map's iteration order, or null when none exists.
	 */
	private static String find(Map<String, Map<String, Object>> objects, String isa, String name) {
		for (Map.Entry<String, Map<String, Object>> e : objects.entrySet())
			if (isa.equals(e.getValue().get("isa")) && name.equals(e.getValue().get("name")))
				return e.getKey();
		return null;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing folders such as App/ and App.xcodeproj/ first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
