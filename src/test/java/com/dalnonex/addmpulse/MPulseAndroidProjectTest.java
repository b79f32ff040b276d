/*
 * Runs AddMPulse with -project on a temporary Android project that already has its own
 * custom_rules.xml. It then checks the manifest, the copied jars, the merged Ant rules and the
 * Eclipse builder, and checks that none of MakeAppTouchTestable's changes appear. A second run
 * over the same folder must leave the manifest and .project unchanged and add nothing to
 * custom_rules.xml.
 */
package com.dalnonex.addmpulse;

import static com.dalnonex.testutil.AndroidProjectFixture.count;
import static com.dalnonex.testutil.AndroidProjectFixture.read;
import static com.dalnonex.testutil.ProgramRunner.AMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnonex.testutil.AndroidProjectFixture;
import com.dalnonex.testutil.ProgramRunner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AddMPulse -project on an Android source project (MPulseTool).
 */
public class MPulseAndroidProjectTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void addsMPulseOnceAndMergesCustomRules() throws Exception {
		// The project name "My App" is what later appears as the scheme touchtest-my-app and as
		// the builder's PROJECT_ATTR value.
		File p = AndroidProjectFixture.create(temp.newFolder("p"), "My App");
		// AddMPulse does not check the minimum SDK version.
		AndroidProjectFixture.write(p, "AndroidManifest.xml", AndroidProjectFixture.MANIFEST.replace("minSdkVersion=\"10\"", "minSdkVersion=\"9\""));
		// A custom_rules.xml with its own -pre-build target makes the tool merge into an existing
		// file. The checks below need that target kept, the mpulse steps placed after it, and no
		// second copy of it after the second run.
		AndroidProjectFixture.write(p, "custom_rules.xml", "<project name=\"custom_rules\">\n    <target name=\"-pre-build\"/>\n</project>\n");
		ProgramRunner run = ProgramRunner.run(AMP, "-project", p.getPath());
		assertEquals(run.output, 0, run.exitCode);

		String manifest = read(p, "AndroidManifest.xml");
		assertEquals(manifest, 1, count(manifest, "android.permission.ACCESS_NETWORK_STATE"));
		assertEquals(manifest, 1, count(manifest, "android.permission.INTERNET"));
		// Two uses-permission elements in all, with one of each kind, means nothing else was added
		// and nothing was duplicated.
		assertEquals(manifest, 2, count(manifest, "<uses-permission"));
		assertTrue(manifest, manifest.matches("(?s).*<data android:scheme=\"touchtest-my-app\"/>\\s*<action android:name=\"android.intent.action.VIEW\"/>.*"));
		// No service element is expected here, while MakeAppTouchTestable adds TouchTestService.
		assertFalse(manifest, manifest.contains("<service"));
		assertTrue(manifest, manifest.contains("<!-- keep this comment -->"));

		for (String jar : new String[] { "libs/MPulse.jar", "libs/aspectjrt.jar", "MPulse/MPulseAntTasks.jar", "MPulse/aspectjtools.jar",
				"MPulse/jarsForWeaving/MPulse.jar" }) {
			assertTrue(jar, new File(p, jar).isFile());
		}
		String rules = read(p, "custom_rules.xml");
		assertTrue(rules, rules.matches("(?s).*-pre-build.*mpulse\\.anttasks\\.properties.*<mpulse-post-compile/>.*<mpulse-post-package/>.*"));
		assertTrue(read(p, ".project").matches("(?s).*post_compile_mpulse\\.launch.*ApkBuilder.*"));
		assertTrue(read(p, ".externalToolBuilders/post_compile_mpulse.launch").contains("PROJECT_ATTR\" value=\"My App\""));
		assertTrue(new File(p, "post_compile_mpulse.xml").isFile());
		// The touchtest.xml resource and the onNewIntent method are MakeAppTouchTestable's
		// changes, and AddMPulse must make neither.
		assertFalse(new File(p, "res/values/touchtest.xml").exists());
		assertFalse(read(p, "src/com/example/app/SecondActivity.java").contains("onNewIntent"));

		// A second run replaces its own parts of custom_rules.xml and adds nothing.
		String project = read(p, ".project");
		assertEquals(0, ProgramRunner.run(AMP, "-project", p.getPath()).exitCode);
		assertEquals(manifest, read(p, "AndroidManifest.xml"));
		assertEquals(project, read(p, ".project"));
		rules = read(p, "custom_rules.xml");
		assertEquals(rules, 1, count(rules, "<taskdef"));
		assertEquals(rules, 1, count(rules, "<mpulse-post-compile/>"));
		assertEquals(rules, 1, count(rules, "<mpulse-post-package/>"));
		assertEquals(rules, 1, count(rules, "-pre-build"));
	}
}
