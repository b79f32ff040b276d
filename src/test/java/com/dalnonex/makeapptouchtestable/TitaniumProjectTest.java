/*
 * Builds a minimal Titanium project in a temp folder: a tiapp.xml whose iphone, ipad and android
 * targets are toggled, plus a 4x4 PNG icon. It runs MATT on the project with -project, then reads
 * tiapp.xml back through XPath to check the modules, plugins, properties, URL schemes and Android
 * manifest nodes it now holds. Most tests pass -donotcreateapp and need no server. The last test
 * starts a RepositoryStubServer and checks the registered app and the id written back into
 * tiapp.xml. Whole-file text comparisons prove that a re-run changes nothing and that a failed run
 * restores the original.
 */
package com.dalnonex.makeapptouchtestable;

import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnonex.common.repository.webservice.ObjectSet;
import com.dalnonex.common.repository.webservice.RepositoryServiceClientFactory;
import com.dalnonex.common.repository.webservice.Selector;
import com.dalnonex.testutil.ProgramRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import stubs.repository.RepositoryStubServer;

/**
 * A Titanium project (-project DIR holding tiapp.xml) through IosTiProject and/or
 * AndroidTiProject.
 */
public class TitaniumProjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String ANDROID_NAME = "@*[name()='android:name']";

	private File project(boolean ios, boolean android, String extra) throws Exception {
		File dir = tmp.newFolder();
		// The ios flag sets both the iphone and ipad targets. extra is put just before the closing
		// tag to seed existing ios or android sections. The name "Kitchen Sink" is what the
		// assertions expect as the scheme "touchtest-kitchen-sink" and the activity
		// ".KitchenSinkActivity".
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ti:app xmlns:ti=\"http://ti.appcelerator.org\">\n"
				+ "    <id>com.example.kitchen</id>\n    <name>Kitchen Sink</name>\n    <icon>appicon.png</icon>\n"
				+ "    <deployment-targets>\n        <target device=\"iphone\">" + ios + "</target>\n"
				+ "        <target device=\"ipad\">" + ios + "</target>\n"
				+ "        <target device=\"android\">" + android + "</target>\n    </deployment-targets>\n" + extra + "</ti:app>\n";
		Files.writeString(new File(dir, "tiapp.xml").toPath(), text);
		File icon = new File(dir, "Resources/iphone/appicon.png");
		icon.getParentFile().mkdirs();
		// The icon sits at Resources/iphone/appicon.png, matching the <icon> entry. Registration
		// uploads it as "Kitchen Sink_icon.png".
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", icon);
		return dir;
	}

	private static String tiapp(File dir) throws Exception {
		return Files.readString(new File(dir, "tiapp.xml").toPath(), StandardCharsets.UTF_8);
	}

	/** Evaluates an XPath expression on tiapp.xml (parsed without namespaces: android: is undeclared). */
	private static String xpath(File dir, String expression) throws Exception {
		// The default factory is not namespace aware, so prefixed names such as ti:app keep their
		// prefix. Unprefixed paths like //modules match directly.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "tiapp.xml"));
		// The result is a string: a count() gives e.g. "1", and a path with no match gives "".
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	private static ProgramRunner run(File dir, String... more) throws Exception {
		// Two slots are reserved for "-project" and the folder, and the caller's arguments are
		// copied in after them.
		String[] args = new String[more.length + 2];
		args[0] = "-project";
		args[1] = dir.getPath();
		System.arraycopy(more, 0, args, 2, more.length);
		return ProgramRunner.run(MATT, args);
	}

	@Test
	public void bothSidesAreInstrumentedOnceEach() throws Exception {
		File dir = project(true, true, "");
		// -donotcreateapp skips registration, so no -url or credentials are needed.
		ProgramRunner run = run(dir, "-donotcreateapp");
		assertEquals(run.output, 0, run.exitCode);

		for (String platform : new String[] { "iphone", "android" }) {
			// For each platform, exactly one module entry with version 1.0 must exist, and that
			// module must be unpacked under modules/.
			assertEquals("1", xpath(dir, "count(//modules/module[@platform='" + platform + "' and @version='1.0' and .='com.dalnonex.touchtest'])"));
			assertTrue(new File(dir, "modules/" + platform + "/com.dalnonex.touchtest/1.0/manifest").isFile());
		}
		assertEquals("1", xpath(dir, "count(//plugins/plugin[.='com.dalnonex.touchtest.android'])"));
		// The written version property must equal the build's project.version system property.
		assertEquals(System.getProperty("project.version"), xpath(dir, "//property[@name='com-dalnonex-touchtest-version']"));
		// The Android side is the second project: it gets the iOS side's launch URL.
		String scheme = xpath(dir, "//ios/plist/dict/array/dict[key='CFBundleURLSchemes']/array/string");
		assertEquals("touchtest-kitchen-sink", scheme);
		String activity = "//android/manifest/application/activity[" + ANDROID_NAME + "='.KitchenSinkActivity']";
		assertEquals("1", xpath(dir, "count(" + activity + "/intent-filter/action[" + ANDROID_NAME + "='android.intent.action.MAIN'])"));
		assertEquals("1", xpath(dir, "count(" + activity + "/intent-filter/data[@*[name()='android:scheme']='" + scheme + "'])"));
		// Six uses-permission entries are expected in the generated Android manifest.
		assertEquals("6", xpath(dir, "count(//android/manifest/uses-permission)"));
		assertEquals("1", xpath(dir, "count(//application/service[" + ANDROID_NAME + "='com.dalnonex.android.touchtest.TouchTestService'])"));

		File plugin = new File(dir, "plugins/com.dalnonex.touchtest.android");
		for (String file : new String[] { "plugin.py", "hooks/touchtest.js", "blacklist.txt", "lib/TouchTestDriver.jar",
				"lib/TouchTestDriver-APIv11.jar", "lib/TouchTestDriver-APIv12.jar", "lib/TouchTestDriver-Titanium.jar",
				"lib/aspectjrt.jar", "lib/aspectjtools.jar" }) {
			assertTrue(file, new File(plugin, file).isFile());
		}
		// The Android module zip must not be left behind in the project folder.
		assertFalse(new File(dir, "com.dalnonex.touchtest-android-1.0.zip").exists());

		// A re-run adds nothing twice.
		String first = tiapp(dir);
		run = run(dir, "-donotcreateapp");
		assertEquals(run.output, 0, run.exitCode);
		assertEquals(first, tiapp(dir));
	}

	@Test
	public void existingTouchTestSchemeIsKeptUnlessForced() throws Exception {
		// The iOS plist is seeded with an existing "touchtest-old" scheme.
		File dir = project(true, true, "    <ios><plist><dict><key>CFBundleURLTypes</key><array><dict><key>CFBundleURLSchemes</key>"
				+ "<array><string>touchtest-old</string></array></dict></array></dict></plist></ios>\n");
		// This is the union of the iOS scheme strings and the Android scheme attributes. A count
		// of 2 means one on each side.
		String schemes = "//ios//array/string | //intent-filter/data/@*[name()='android:scheme']";
		assertEquals(0, run(dir, "-donotcreateapp").exitCode);
		assertEquals("2", xpath(dir, "count(" + schemes + ")"));
		// No value other than touchtest-old may remain, so the existing scheme was kept and copied
		// to Android.
		assertEquals("0", xpath(dir, "count((" + schemes + ")[.!='touchtest-old'])"));

		assertEquals(0, run(dir, "-donotcreateapp", "-launchurl", "touchtest-New://").exitCode);
		assertEquals("2", xpath(dir, "count(" + schemes + ")"));
		assertEquals("0", xpath(dir, "count((" + schemes + ")[.!='touchtest-new'])"));
	}

	/** Another activity with its own intent-filter keeps it; the launch activity gets a filter of its own. */
	@Test
	public void otherActivitiesKeepTheirIntentFilters() throws Exception {
		// An Android-only project whose ShareActivity already has its own SEND intent-filter.
		File dir = project(false, true, "    <android><manifest><application><activity android:name=\".ShareActivity\"><intent-filter>"
				+ "<action android:name=\"android.intent.action.SEND\"/><category android:name=\"android.intent.category.DEFAULT\"/>"
				+ "</intent-filter></activity></application></manifest></android>\n");
		ProgramRunner run = run(dir, "-donotcreateapp");
		assertEquals(run.output, 0, run.exitCode);
		String share = "//activity[" + ANDROID_NAME + "='.ShareActivity']/intent-filter/";
		assertEquals("android.intent.action.SEND", xpath(dir, share + "action/" + ANDROID_NAME));
		assertEquals("android.intent.category.DEFAULT", xpath(dir, share + "category/" + ANDROID_NAME));
		String launch = "//activity[" + ANDROID_NAME + "='.KitchenSinkActivity']/intent-filter/";
		// The LAUNCHER category must sit in the same intent-filter as the MAIN action, which is
		// what the ../action predicate checks.
		assertEquals("android.intent.category.LAUNCHER", xpath(dir, launch + "category[../action/" + ANDROID_NAME + "='android.intent.action.MAIN']/" + ANDROID_NAME));
	}

	@Test
	public void iosOnlyProjectWithoutCopiesStillGetsItsNodes() throws Exception {
		File dir = project(true, false, "");
		// -donotcopyjars still writes the tiapp.xml nodes but copies no module files.
		ProgramRunner run = run(dir, "-donotcreateapp", "-donotcopyjars");
		assertEquals(run.output, 0, run.exitCode);
		assertEquals("1", xpath(dir, "count(//modules/module)"));
		assertEquals("iphone", xpath(dir, "//modules/module/@platform"));
		assertEquals("touchtest-kitchen-sink", xpath(dir, "//ios//array/string"));
		// With the android target false, neither android nor plugins nodes may appear.
		assertEquals("0", xpath(dir, "count(//android | //plugins)"));
		assertFalse(new File(dir, "modules").exists());
	}

	@Test
	public void failedBuildRestoresTiapp() throws Exception {
		File dir = project(true, true, "");
		String original = tiapp(dir);
		// A resource folder holding the modules but no Android plugin: the iOS side saves tiapp.xml,
		// then the Android side fails.
		File resources = tmp.newFolder("res", "titanium");
		for (String platform : new String[] { "android", "iphone" }) {
			String zip = "com.dalnonex.touchtest-" + platform + "-1.0.zip";
			// Only the two module zips are copied, not the Android plugin script. The run must
			// fail naming touchtest-android-plugin.py.
			Files.copy(new File(ProgramRunner.programDir(MATT), "titanium/" + zip).toPath(), new File(resources, zip).toPath());
		}
		ProgramRunner run = run(dir, "-donotcreateapp", "-resourcedir", resources.getParent());
		assertEquals(run.output, 2, run.exitCode);
		assertTrue(run.output, run.output.contains("touchtest-android-plugin.py"));
		// After the failure, tiapp.xml must match the original text exactly.
		assertEquals(original, tiapp(dir));
	}

	@Test
	public void registrationWritesTheAppIdAndBothPlatforms() throws Exception {
		File dir = project(true, true, "");
		RepositoryStubServer server = new RepositoryStubServer(0, "u", "p", 100000, tmp.newFolder());
		String url = "http://127.0.0.1:" + server.start() + "/concerto";
		try {
			ProgramRunner run = run(dir, "-url", url, "-username", "u", "-password", "p");
			assertEquals(run.output, 0, run.exitCode);
			Selector selector = new Selector();
			selector.setObjectType("mobileapp");
			// The selector names only the type, so every mobileapp object is listed.
			ObjectSet apps = RepositoryServiceClientFactory.getRepositoryServiceClient(url + "/services/hessian/RepositoryService", null, null)
					.getListWithAuthentication(null, "u", "p", selector, null);
			assertEquals(1, apps.getObjects().length);
			com.dalnonex.common.repository.webservice.Object app = apps.getObjects()[0];
			assertEquals("Kitchen Sink", app.getName());
			// Both platforms are listed, in the order iOS,Android, with the derived launch URL.
			assertTrue(app.getBody(), app.getBody().contains("<platforms>iOS,Android</platforms>"));
			assertTrue(app.getBody(), app.getBody().contains("<launchURL>touchtest-kitchen-sink://</launchURL>"));
			assertEquals("Kitchen Sink_icon.png", app.getReferences()[0].getName());
			// The repository id of the app is written back into tiapp.xml as the iOS appId
			// property.
			assertEquals(Long.toString(app.getId()), xpath(dir, "//property[@name='com-dalnonex-touchtest-ios-appId']"));
		} finally {
			// The server is stopped in finally, so it goes down even when an assertion fails.
			server.stop();
		}
	}
}
