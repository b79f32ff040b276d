/*
 * Runs MakeAppTouchTestable with -project on several temporary Android projects: an Ant/Eclipse
 * project in the default text mode, a Gradle project with -usedomforandroidmanifest, a manifest
 * with another activity ahead of the launcher, and four projects it must turn away. The two full
 * runs are repeated to show that a second pass finds its own work and changes nothing. Each
 * refused project must keep its manifest as it was.
 */
package com.dalnonex.makeapptouchtestable;

import static com.dalnonex.testutil.AndroidProjectFixture.count;
import static com.dalnonex.testutil.AndroidProjectFixture.read;
import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnonex.testutil.AndroidProjectFixture;
import com.dalnonex.testutil.ProgramRunner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MakeAppTouchTestable -project on an Android source project (ProjectPreparer).
 */
public class AndroidProjectTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * These files are snapshotted before the second run of the first test and compared after it;
	 * the paths are relative to the project folder.
	 */
	private static final String[] FILES = { "AndroidManifest.xml", "custom_rules.xml", ".project",
			".externalToolBuilders/post_compile_touchtest.launch", "res/values/touchtest.xml", "src/com/example/app/SecondActivity.java" };

	/**
	 * Puts the fixed arguments first and any extras after them, so one extra gives a six-element
	 * argument list. Every run skips creating the app and passes the same URL.
	 */
	private ProgramRunner run(File project, String... more) throws Exception {
		String[] args = { "-project", project.getPath(), "-donotcreateapp", "-url", "http://host/concerto" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return ProgramRunner.run(MATT, all);
	}

	@Test
	public void instrumentsAnAntEclipseProjectOnceInTextMode() throws Exception {
		File p = AndroidProjectFixture.create(temp.newFolder("p"), "My App");
		ProgramRunner run = run(p);
		assertEquals(run.output, 0, run.exitCode);

		String manifest = read(p, "AndroidManifest.xml");
		// BLUETOOTH keeps its closing quote so that it does not also match BLUETOOTH_ADMIN, which
		// would give a count of 2.
		for (String perm : new String[] { "ACCESS_WIFI_STATE", "INTERNET", "READ_PHONE_STATE", "BLUETOOTH\"", "BLUETOOTH_ADMIN", "GET_TASKS" }) {
			assertEquals(manifest, 1, count(manifest, "android.permission." + perm));
		}
		assertEquals(manifest, 1, count(manifest, "com.dalnonex.android.touchtest.TouchTestService"));
		// Text mode writes " />" with a space. The new intent-filter must be the last thing in its
		// activity and must hold the data, the VIEW action and the two categories in that order.
		assertTrue(manifest, manifest.matches("(?s).*<intent-filter>\\s*<data android:scheme=\"touchtest-my-app\" />\\s*"
				+ "<action android:name=\"android.intent.action.VIEW\" />\\s*<category android:name=\"android.intent.category.BROWSABLE\" />\\s*"
				+ "<category android:name=\"android.intent.category.DEFAULT\" />\\s*</intent-filter>\\s*</activity>.*"));
		// The comment and uses-sdk lines must survive with their indentation and line breaks, so
		// text mode has to leave untouched text exactly as it was.
		assertTrue(manifest, manifest.contains("    <!-- keep this comment -->\n    <uses-sdk android:minSdkVersion=\"10\" android:targetSdkVersion=\"19\" />\n"));

		for (String jar : new String[] { "libs/TouchTestDriver.jar", "libs/TouchTestDriver-APIv12.jar", "libs/aspectjrt.jar",
				"TouchTestDriver/TouchTestDriverAntTasks.jar", "TouchTestDriver/httpclient-4.3.3.jar", "TouchTestDriver/cordova-3.7.2.jar",
				"TouchTestDriver/jarsForWeaving/TouchTestDriver-APIv11.jar" }) {
			assertTrue(jar, new File(p, jar).isFile());
		}
		assertTrue(read(p, "custom_rules.xml").contains("<touchtest-post-package/>"));
		String dotProject = read(p, ".project");
		assertTrue(dotProject, dotProject.matches("(?s).*ExternalToolBuilder.*post_compile_touchtest\\.launch.*ApkBuilder.*"));
		assertTrue(read(p, ".externalToolBuilders/post_compile_touchtest.launch").contains("PROJECT_ATTR\" value=\"My App\""));
		assertTrue(new File(p, "post_compile_touchtest.xml").isFile());
		// onNewIntent is expected in SecondActivity only; MainActivity must not get it.
		assertTrue(read(p, "src/com/example/app/SecondActivity.java").contains("public void onNewIntent(android.content.Intent intent)"));
		assertTrue(read(p, "src/com/example/app/MainActivity.java").indexOf("onNewIntent") < 0);
		assertTrue(read(p, "res/values/touchtest.xml").contains("<string name=\"com.dalnonex.touchtest.url\">http://host/concerto/touchtest</string>"));

		// A second run finds its own work and changes nothing.
		String[] before = new String[FILES.length];
		for (int i = 0; i < FILES.length; i++) {
			before[i] = read(p, FILES[i]);
		}
		// The second run uses the same arguments and must also exit 0.
		assertEquals(0, run(p).exitCode);
		for (int i = 0; i < FILES.length; i++) {
			assertEquals(FILES[i], before[i], read(p, FILES[i]));
		}
	}

	@Test
	public void instrumentsAGradleProjectOnceInDomMode() throws Exception {
		File p = AndroidProjectFixture.createGradle(temp.newFolder("g"), "Grad App");
		// DOM mode writes "/>" with no space, so the regex below differs from the text-mode one.
		assertEquals(0, run(p, "-usedomforandroidmanifest").exitCode);
		String manifest = read(p, "src/main/AndroidManifest.xml");
		assertEquals(manifest, 1, count(manifest, "com.dalnonex.android.touchtest.TouchTestService"));
		assertEquals(manifest, 1, count(manifest, "android.permission.GET_TASKS"));
		assertTrue(manifest, manifest.matches("(?s).*<intent-filter>\\s*<data android:scheme=\"touchtest-grad-app\"/>\\s*"
				+ "<action android:name=\"android.intent.action.VIEW\"/>.*DEFAULT\"/>\\s*</intent-filter>\\s*</activity>.*"));
		assertTrue(manifest, manifest.contains("<!-- keep this comment -->"));
		// There must be exactly one onNewIntent, both after the first run and after the second.
		assertEquals(1, count(read(p, "src/main/java/com/example/app/SecondActivity.java"), "void onNewIntent"));

		assertEquals(0, run(p, "-usedomforandroidmanifest").exitCode);
		assertEquals(manifest, read(p, "src/main/AndroidManifest.xml"));
		assertEquals(1, count(read(p, "src/main/java/com/example/app/SecondActivity.java"), "void onNewIntent"));
	}

	/** An activity with its own intent-filter before the launcher activity keeps its filter alone. */
	@Test
	public void launchFilterGoesIntoTheLauncherActivityInTextMode() throws Exception {
		File p = AndroidProjectFixture.create(temp.newFolder("share"), "Share");
		String share = "        <activity android:name=\".ShareActivity\">\n            <intent-filter>\n"
				+ "                <action android:name=\"android.intent.action.SEND\" />\n            </intent-filter>\n        </activity>\n";
		// Inserts the ShareActivity block, with its own SEND filter, just before MainActivity.
		AndroidProjectFixture.write(p, "AndroidManifest.xml", AndroidProjectFixture.MANIFEST.replace("        <activity android:name=\".MainActivity\"",
				share + "        <activity android:name=\".MainActivity\""));
		assertEquals(0, run(p).exitCode);
		String manifest = read(p, "AndroidManifest.xml");
		assertTrue(manifest, manifest.contains(share));
		// The [^<]* means the first tag inside MainActivity must be its MAIN filter. The touchtest
		// filter must follow as a separate intent-filter rather than join ShareActivity's.
		assertTrue(manifest, manifest.matches("(?s).*\\.MainActivity\"[^<]*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\" />.*"
				+ "</intent-filter>\\s*<intent-filter>\\s*<data android:scheme=\"touchtest-share\" />.*"));
	}

	@Test
	public void refusesProjectsItCannotInstrument() throws Exception {
		File p = AndroidProjectFixture.create(temp.newFolder("sdk9"), "Old");
		String manifest = AndroidProjectFixture.MANIFEST.replace("minSdkVersion=\"10\"", "minSdkVersion=\"9\"");
		AndroidProjectFixture.write(p, "AndroidManifest.xml", manifest);
		ProgramRunner run = run(p);
		// With minimum SDK 9 the program only prints a message and exits 0, but it must neither
		// change the manifest nor create libs.
		assertEquals(0, run.exitCode);
		assertTrue(run.output, run.output.contains("minimum Android SDK Version is 9. Android SDK Versions under 10 are not supported"));
		assertEquals(manifest, read(p, "AndroidManifest.xml"));
		assertTrue(!new File(p, "libs").exists());

		p = AndroidProjectFixture.create(temp.newFolder("noapp"), "NoApp");
		// This manifest has no application element. The assignment keeps it in manifest for the
		// comparison below, and the exit code is not checked here.
		AndroidProjectFixture.write(p, "AndroidManifest.xml", manifest = "<manifest package=\"a.b\"><uses-sdk/></manifest>\n");
		run = run(p);
		assertTrue(run.output, run.output.contains("Invalid Android Project; please provide a valid Android Project."));
		assertEquals(manifest, read(p, "AndroidManifest.xml"));

		p = AndroidProjectFixture.create(temp.newFolder("density"), "Density");
		manifest = AndroidProjectFixture.MANIFEST.replace("<uses-sdk", "<supports-screens android:anyDensity=\"false\" />\n    <uses-sdk");
		AndroidProjectFixture.write(p, "AndroidManifest.xml", manifest);
		run = run(p);
		// Both anyDensity="false" and a build.xml that does not import custom_rules.xml must end
		// with exit code 2.
		assertEquals(2, run.exitCode);
		assertTrue(run.output, run.output.contains("android:anyDensity=\"false\" in <supports-screens> is not supported"));
		assertEquals(manifest, read(p, "AndroidManifest.xml"));

		p = AndroidProjectFixture.create(temp.newFolder("noimport"), "NoImport");
		AndroidProjectFixture.write(p, "build.xml", "<project name=\"NoImport\"/>\n");
		run = run(p);
		assertEquals(2, run.exitCode);
		assertTrue(run.output, run.output.contains("build.xml does not import custom_rules.xml"));
		assertEquals(AndroidProjectFixture.MANIFEST, read(p, "AndroidManifest.xml"));
		// custom_rules.xml must not be created when this check fails.
		assertTrue(!new File(p, "custom_rules.xml").exists());
	}
}
