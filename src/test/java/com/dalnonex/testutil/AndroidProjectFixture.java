/*
 * Writes small Android projects into a given folder for tests, in either the ant/Eclipse layout or
 * the Gradle layout. Both layouts go through writeSources, whose two prefixes decide where the
 * manifest, resources and Java sources land, and then add their own build files. read, count and
 * write are shared helpers that tests use to set up inputs and check what a program changed.
 */
package com.dalnonex.testutil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes an Android source project as ADT made them: package com.example.app, a MAIN/LAUNCHER
 * MainActivity and a singleTop SecondActivity with their sources, minSdkVersion 10, app_name in
 * strings.xml, a launcher icon, build.xml importing custom_rules.xml, .project with the ADT
 * builders and .classpath.
 */
public final class AndroidProjectFixture {

	/**
	 * Used for the source paths and package lines; the manifest spells the same package out
	 * literally.
	 */
	public static final String PACKAGE = "com.example.app";

	/**
	 * Shared by both layouts as the only manifest text.
	 */
	public static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
			+ "    package=\"com.example.app\" android:versionCode=\"1\" android:versionName=\"1.0\">\n"
			+ "\n"
			+ "    <!-- keep this comment -->\n"
			+ "    <uses-sdk android:minSdkVersion=\"10\" android:targetSdkVersion=\"19\" />\n"
			+ "    <uses-permission android:name=\"android.permission.INTERNET\" />\n"
			+ "\n"
			+ "    <application android:icon=\"@drawable/ic_launcher\" android:label=\"@string/app_name\">\n"
			+ "        <activity android:name=\".MainActivity\" android:label=\"@string/app_name\">\n"
			+ "            <intent-filter>\n"
			+ "                <action android:name=\"android.intent.action.MAIN\" />\n"
			+ "                <category android:name=\"android.intent.category.LAUNCHER\" />\n"
			+ "            </intent-filter>\n"
			+ "        </activity>\n"
			+ "        <activity android:name=\".SecondActivity\" android:launchMode=\"singleTop\" />\n"
			+ "    </application>\n"
			+ "\n"
			+ "</manifest>\n";

	/**
	 * Only static members; never instantiated.
	 */
	private AndroidProjectFixture() {
	}

	/** The ant/Eclipse layout: everything at the project root, sources under src/. */
	public static File create(File dir, String appName) throws IOException {
		// An empty prefix puts the manifest and res/ at the root and sources under
		// src/com/example/app/.
		writeSources(dir, "", "src/");
		// appName goes into the XML unescaped, so it must hold no XML special characters.
		write(dir, "build.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"" + appName
				+ "\" default=\"help\">\n    <property file=\"local.properties\" />\n"
				+ "    <import file=\"custom_rules.xml\" optional=\"true\" />\n"
				+ "    <import file=\"${sdk.dir}/tools/ant/build.xml\" />\n</project>\n");
		write(dir, ".project", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n"
				+ "\t<name>" + appName + "</name>\n\t<comment></comment>\n\t<projects>\n\t</projects>\n\t<buildSpec>\n"
				+ buildCommand("com.android.ide.eclipse.adt.ResourceManagerBuilder")
				+ buildCommand("com.android.ide.eclipse.adt.PreCompilerBuilder")
				+ buildCommand("org.eclipse.jdt.core.javabuilder")
				+ buildCommand("com.android.ide.eclipse.adt.ApkBuilder")
				+ "\t</buildSpec>\n\t<natures>\n\t\t<nature>com.android.ide.eclipse.adt.AndroidNature</nature>\n"
				+ "\t\t<nature>org.eclipse.jdt.core.javanature</nature>\n\t</natures>\n</projectDescription>\n");
		write(dir, ".classpath", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "\t<classpathentry kind=\"src\" path=\"src\"/>\n\t<classpathentry kind=\"src\" path=\"gen\"/>\n"
				+ "\t<classpathentry kind=\"con\" path=\"com.android.ide.eclipse.adt.ANDROID_FRAMEWORK\"/>\n"
				+ "\t<classpathentry kind=\"output\" path=\"bin/classes\"/>\n</classpath>\n");
		write(dir, "res/values/strings.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
				+ "    <string name=\"app_name\">" + appName + "</string>\n</resources>\n");
		return dir;
	}

	/**
	 * The Gradle layout: build.gradle at the root, manifest, resources and sources under src/main.
	 * It keeps build.xml, which the programs need to find a build to hook into.
	 */
	public static File createGradle(File dir, String appName) throws IOException {
		// Manifest and res/ go under src/main/, sources under src/main/java/com/example/app/.
		writeSources(dir, "src/main/", "src/main/java/");
		write(dir, "build.gradle", "apply plugin: 'android'\n");
		// Unlike the ant layout's build.xml, this import of custom_rules.xml is not marked
		// optional.
		write(dir, "build.xml", "<project name=\"" + appName + "\">\n    <import file=\"custom_rules.xml\" />\n</project>\n");
		write(dir, "src/main/res/values/strings.xml", "<resources>\n    <string name=\"app_name\">" + appName + "</string>\n</resources>\n");
		return dir;
	}

	private static void writeSources(File dir, String main, String java) throws IOException {
		write(dir, main + "AndroidManifest.xml", MANIFEST);
		// With java "src/" this gives "src/com/example/app/".
		String pkg = java + PACKAGE.replace('.', '/') + "/";
		for (String activity : new String[] { "MainActivity", "SecondActivity" }) {
			write(dir, pkg + activity + ".java", "package " + PACKAGE + ";\n\nimport android.app.Activity;\n\n"
					+ "public class " + activity + " extends Activity {\n}\n");
		}
		// An 8x8 image at the path the manifest's @drawable/ic_launcher resolves to in the hdpi
		// folder.
		File icon = new File(dir, main + "res/drawable-hdpi/ic_launcher.png");
		icon.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
	}

	private static String buildCommand(String name) {
		return "\t\t<buildCommand>\n\t\t\t<name>" + name + "</name>\n\t\t\t<arguments>\n\t\t\t</arguments>\n\t\t</buildCommand>\n";
	}

	public static String read(File dir, String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	/** How often part occurs in text. */
	public static int count(String text, String part) {
		// The limit -1 keeps trailing empty parts, so the pieces always number one more than the
		// matches: "a,b," split on "," gives three pieces and a count of 2. Matches do not
		// overlap, so "aaa" holds "aa" once.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Creates parent folders, overwrites any existing file and returns it so callers can pass it
	 * on.
	 */
	public static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
