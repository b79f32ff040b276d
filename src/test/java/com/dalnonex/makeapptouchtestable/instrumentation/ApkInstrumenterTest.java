/*
 * Builds a small APK for each test: it compiles Java sources against android.jar, turns them into
 * classes.dex with dx, writes a binary manifest with AxmlWriter and adds a 48x48 icon. It then
 * runs MATT or AMP with -apk and an SDK folder made by sdk(). checkApk opens the result, renders
 * the manifest as text, lists the dex class types, and verifies signing with jarsigner and
 * alignment with zipalign. aapt and zipalign must exist in /usr/bin, and jarsigner and zipalign
 * must be on the PATH.
 */
package com.dalnonex.makeapptouchtestable.instrumentation;

import static com.dalnonex.testutil.ProgramRunner.AMP;
import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.dex.ClassDef;
import com.android.dex.Dex;
import com.android.dx.command.dexer.Main;
import com.dalnonex.common.repository.webservice.RepositoryServiceClientFactory;
import com.dalnonex.common.repository.webservice.Selector;
import com.dalnonex.testutil.ProgramRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;
import stubs.repository.RepositoryStubServer;

/**
 * -apk app.apk -androidsdk SDK in both programs, on an APK made here (binary
 * manifest, classes.dex from dx, an icon) with an SDK folder of the Debian aapt and zipalign.
 */
public class ApkInstrumenterTest {
	private static final String NS = "http://schemas.android.com/apk/res/android";
	private static final String SERVICE = "com.dalnonex.android.touchtest.TouchTestService";
	/**
	 * Each of these must appear exactly once in the output manifest. apk() already declares
	 * INTERNET, so that one would be doubled if added blindly.
	 */
	private static final String[] PERMISSIONS = { "ACCESS_WIFI_STATE", "INTERNET", "READ_PHONE_STATE", "BLUETOOTH",
			"BLUETOOTH_ADMIN", "GET_TASKS" };
	/**
	 * The class matches the activity the manifest declares.
	 */
	private static final String ACTIVITY = "package com.example.app; public class MainActivity extends android.app.Activity {"
			+ " protected void onCreate(android.os.Bundle b) { super.onCreate(b); } }";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makeAppTouchTestableInstrumentsAnApk() throws Exception {
		File apk = apk(true, false, false, ACTIVITY);
		RepositoryStubServer server = new RepositoryStubServer(0, "u", "p", 1000000, tmp.newFolder());
		String url = "http://127.0.0.1:" + server.start() + "/concerto";
		try {
			ProgramRunner run = ProgramRunner.run(MATT, "-apk", apk.getPath(), "-androidsdk", sdk().getPath(), "-url", url,
					"-username", "u", "-password", "p", "-nobackup");
			assertEquals(run.output, 0, run.exitCode);
			// Without -outputdir the result is written beside the input, with the _TouchTest
			// suffix.
			String manifest = checkApk(new File(apk.getParentFile(), "app_TouchTest.apk"), run.output, SERVICE);
			assertTrue(manifest, manifest.contains("<data scheme=touchtest-app "));
			Selector images = new Selector();
			images.setObjectType("image");
			// The APK's icon is uploaded under the name "App_icon.png".
			assertEquals("App_icon.png", RepositoryServiceClientFactory.getRepositoryServiceClient(url
					+ "/services/hessian/RepositoryService", null, null).getListWithAuthentication(null, "u", "p", images, null)
					.getObjects()[0].getName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void addMPulseInstrumentsAnApk() throws Exception {
		File apk = apk(true, false, false, ACTIVITY);
		ProgramRunner run = ProgramRunner.run(AMP, "-apk", apk.getPath(), "-androidsdk", sdk().getPath(), "-launchurl", "MyApp://");
		assertEquals(run.output, 0, run.exitCode);
		String manifest = checkApk(new File(apk.getParentFile(), "app_MPulse.apk"), run.output);
		assertTrue(manifest, manifest.contains("<data scheme=myapp "));
	}

	/**
	 * An app that already requests a permission and declares the service, with classes dx rejects
	 * after weaving (lambdas, from a dex for API 26) in a deep package and in the default package:
	 * the permission and service stay single, and dx's failure names the split jars to leave out,
	 * whose classes then come from the original dex.
	 */
	@Test
	public void declaredPermissionsAndServiceStaySingleAndRejectedJarsFallBack() throws Exception {
		// The service flag declares SERVICE in advance. Two lambda classes follow, one in a deep
		// package and one in the default package.
		File apk = apk(true, true, false, ACTIVITY,
				"package com.example.app.a.b.c.d; public class Caller { Runnable r() { return () -> {}; } }",
				"public class Top { Runnable r() { return () -> {}; } }");
		File outDir = tmp.newFolder();
		ProgramRunner run = ProgramRunner.run(MATT, "-apk", apk.getPath(), "-androidsdk", sdk().getPath(), "-outputdir",
				outDir.getPath(), "-donotcreateapp", "-url", "http://host/concerto", "-nobackup");
		assertEquals(run.output, 0, run.exitCode);
		// Caller and Top must still be present in the output dex, even though dx rejected their
		// woven versions.
		checkApk(new File(outDir, "app_TouchTest.apk"), run.output, SERVICE, "com.example.app.a.b.c.d.Caller", "Top");
	}

	/** An app's own AspectJ classes (the warning ignored) are not woven: they come from its original dex. */
	@Test
	public void bundledAspectjClassesAreKeptWhenTheWarningIsIgnored() throws Exception {
		// A class under org.aspectj is bundled here. -ignoreaspectjwarning lets the run go on.
		File apk = apk(true, false, false, ACTIVITY, "package org.aspectj.bundled; public class Helper { }");
		File outDir = tmp.newFolder();
		ProgramRunner run = ProgramRunner.run(MATT, "-apk", apk.getPath(), "-androidsdk", sdk().getPath(), "-outputdir",
				outDir.getPath(), "-donotcreateapp", "-url", "http://host/concerto", "-nobackup", "-ignoreaspectjwarning");
		assertEquals(run.output, 0, run.exitCode);
		List<String> types;
		try (ZipFile zip = new ZipFile(new File(outDir, "app_TouchTest.apk"))) {
			types = dexTypes(zip);
		}
		assertTrue(types.toString(), types.containsAll(List.of("Lorg/aspectj/bundled/Helper;", "Lcom/example/app/MainActivity;")));
	}

	@Test
	public void faultsPrintTheirMessages() throws Exception {
		File apk = apk(true, false, false, ACTIVITY);
		File noBuildTools = tmp.newFolder();
		new File(noBuildTools, "tools").mkdir();
		// Each row holds an APK path, an SDK path (or null to omit -androidsdk) and the expected
		// message. The second APK lacks the LAUNCHER category, which triggers the manifest error.
		String[][] cases = { { apk.getPath(), null, "Missing Android SDK directory path; use the \"-androidsdk\" parameter." },
				{ apk.getPath(), noBuildTools.getPath(), "Invalid Android SDK directory path. Cannot proceed." },
				{ apk(true, false, true, ACTIVITY).getPath(), sdk().getPath(), "APK contains multiple dex files." },
				{ apk(false, false, false, ACTIVITY).getPath(), sdk().getPath(), "Unable to modify the AndroidManifest.xml of the APK." } };
		for (String[] c : cases) {
			List<String> args = new ArrayList<>(List.of("-apk", c[0], "-donotcreateapp", "-url", "http://host/concerto", "-nobackup"));
			if (c[1] != null)
				args.addAll(List.of("-androidsdk", c[1]));
			// A refused multi-dex APK leaves the program's temp folder behind: keep it in tmp.
			ProgramRunner run = ProgramRunner.runWith(MATT, new String[] { "-Djava.io.tmpdir=" + tmp.getRoot() },
					args.toArray(new String[0]));
			assertTrue(run.output, run.output.contains(c[2]));
			// Only messages starting with "Unable" exit with 2. The SDK and multi-dex refusals
			// exit with 0.
			assertEquals(run.output, c[2].startsWith("Unable") ? 2 : 0, run.exitCode);
			// In no case may an output APK appear beside the input.
			assertTrue(!new File(new File(c[0]).getParentFile(), "app_TouchTest.apk").exists());
		}
	}

	/** Reads the output APK back: the manifest (returned as text), classes.dex, signature and alignment. */
	private String checkApk(File out, String output, String... classes) throws Exception {
		assertTrue(output, out.exists());
		String manifest;
		List<String> types;
		try (ZipFile zip = new ZipFile(out)) {
			manifest = text(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
			// These resources from the TouchTest library must be packed into the APK under
			// com/dalnonex/android/touchtest.
			for (String asset : new String[] { "recording/listener/webkit/TTAUTResourceLoader.bin", "touchlocator/addButton@2x.png" })
				assertTrue(asset, zip.getEntry("com/dalnonex/android/touchtest/" + asset) != null);
			types = dexTypes(zip);
		}
		for (String permission : PERMISSIONS)
			assertEquals(manifest, 1, manifest.split("name=android.permission." + permission + " ", -1).length - 1);
		assertEquals(manifest, 1, manifest.split("name=" + SERVICE + " ", -1).length - 1);
		// The added intent-filter must list VIEW, BROWSABLE and DEFAULT in this order.
		assertTrue(manifest, manifest.contains("<action name=android.intent.action.VIEW </action><category name="
				+ "android.intent.category.BROWSABLE </category><category name=android.intent.category.DEFAULT </category>"));
		List<String> wanted = new ArrayList<>(List.of(classes));
		wanted.addAll(List.of("com.example.app.MainActivity", "org.aspectj.lang.JoinPoint"));
		for (String c : wanted)
			assertTrue(types.toString(), types.contains("L" + c.replace('.', '/') + ";"));
		// The program signs with SHA1 (as old Android wants), which this JDK disables by default.
		File security = tmp.newFile();
		// This file replaces the disabled-algorithm list with only MD2 and MD5 for the jarsigner
		// JVM.
		Files.writeString(security.toPath(), "jdk.jar.disabledAlgorithms=MD2, MD5\n");
		String verify = exec("jarsigner", "-J-Djava.security.properties=" + security, "-verify", out.getPath());
		assertTrue(verify, verify.contains("jar verified"));
		// exec asserts exit code 0, so a failed 4-byte alignment check fails the test.
		exec("zipalign", "-c", "4", out.getPath());
		return manifest;
	}

	/** The type names of the classes in the APK's classes.dex. */
	private static List<String> dexTypes(ZipFile zip) throws Exception {
		// Only classes.dex is read. A classes2.dex would be ignored.
		Dex dex = new Dex(zip.getInputStream(zip.getEntry("classes.dex")));
		List<String> types = new ArrayList<>();
		for (ClassDef def : dex.classDefs())
			types.add(dex.typeNames().get(def.getTypeIndex()));
		return types;
	}

	/** An APK: a binary manifest with one of the six permissions and an activity, a dx classes.dex, an icon. */
	private File apk(boolean launcher, boolean service, boolean multiDex, String... sources) throws Exception {
		File dir = tmp.newFolder();
		File src = new File(dir, "src"), classes = new File(dir, "classes");
		// The sources are compiled for release 8 against android.jar. The source files are
		// appended to these options.
		List<String> args = new ArrayList<>(List.of("--release", "8", "-cp", androidJar().getPath(), "-d", classes.getPath()));
		for (String source : sources) {
			// Each source gets a folder named after the current argument count, so the file name
			// comes only from the captured class name. For example, the first source goes to
			// src/6/MainActivity.java, since six options come first, and the next to src/7/….
			File file = new File(src, args.size() + "/" + source.replaceAll("(?s).*? class (\\w+).*", "$1") + ".java");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), source);
			args.add(file.getPath());
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		File dex = new File(dir, "classes.dex");
		Main.Arguments dx = new Main.Arguments();
		// A minimum SDK of 26 lets dx convert the lambdas that javac compiled to invokedynamic.
		dx.parseFlags(new String[] { "--min-sdk-version=26", "--output=" + dex });
		dx.fileNames = new String[] { classes.getPath() };
		dx.makeOptionsObjects();
		assertEquals(0, Main.run(dx));

		AxmlWriter writer = new AxmlWriter();
		// The android namespace is declared once, so the attributes below that use NS get the
		// android prefix.
		writer.ns("android", NS, -1);
		NodeVisitor manifest = writer.child(null, "manifest");
		manifest.attr(null, "package", -1, NodeVisitor.TYPE_STRING, "com.example.app");
		manifest.child(null, "uses-permission").attr(NS, "name", 0x01010003, NodeVisitor.TYPE_STRING, "android.permission.INTERNET");
		NodeVisitor application = manifest.child(null, "application");
		application.attr(NS, "name", 0x01010003, NodeVisitor.TYPE_STRING, "com.example.app.App");
		NodeVisitor activity = application.child(null, "activity");
		activity.attr(NS, "name", 0x01010003, NodeVisitor.TYPE_STRING, "com.example.app.MainActivity");
		NodeVisitor filter = activity.child(null, "intent-filter");
		filter.child(null, "action").attr(NS, "name", 0x01010003, NodeVisitor.TYPE_STRING, "android.intent.action.MAIN");
		// Without LAUNCHER the activity has only MAIN, which the program refuses as an
		// unmodifiable manifest.
		if (launcher)
			filter.child(null, "category").attr(NS, "name", 0x01010003, NodeVisitor.TYPE_STRING, "android.intent.category.LAUNCHER");
		if (service)
			application.child(null, "service").attr(NS, "name", 0x01010003, NodeVisitor.TYPE_STRING, SERVICE);

		File apk = new File(dir, "app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(writer.toByteArray());
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(Files.readAllBytes(dex.toPath()));
			// The same dex is stored a second time as classes2.dex, only so the APK has two dex
			// files.
			if (multiDex) {
				zip.putNextEntry(new ZipEntry("classes2.dex"));
				zip.write(Files.readAllBytes(dex.toPath()));
			}
			zip.putNextEntry(new ZipEntry("res/drawable-hdpi/icon.png"));
			// ImageIO writes the PNG into the current zip entry. The stream is closed by the try
			// block.
			ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", zip);
		}
		return apk;
	}

	/** An SDK folder: tools/, build-tools/<ver>/ with aapt and zipalign, platforms/android-23/android.jar. */
	private File sdk() throws Exception {
		File sdk = tmp.newFolder();
		new File(sdk, "tools").mkdir();
		// The build-tools version matches the android-23 platform created below.
		File buildTools = new File(sdk, "build-tools/23.0.3");
		buildTools.mkdirs();
		for (String tool : new String[] { "aapt", "zipalign" })
			Files.createSymbolicLink(new File(buildTools, tool).toPath(), new File("/usr/bin", tool).toPath());
		File platform = new File(sdk, "platforms/android-23");
		platform.mkdirs();
		Files.copy(androidJar().toPath(), new File(platform, "android.jar").toPath());
		return sdk;
	}

	private static File androidJar() throws Exception {
		// Finds the jar holding android.app.Activity on the test classpath. The false flag loads
		// the class without initializing it.
		return new File(Class.forName("android.app.Activity", false, ApkInstrumenterTest.class.getClassLoader())
				.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/** The binary manifest as text: "<tag attr=value ... </tag>" for each element. */
	private static String text(byte[] axml) throws Exception {
		StringBuilder sb = new StringBuilder();
		new AxmlReader(axml).accept(new AxmlVisitor() {
			@Override
			public NodeVisitor child(String ns, String name) {
				return element(sb, name);
			}
		});
		return sb.toString();
	}

	private static NodeVisitor element(StringBuilder sb, String tag) {
		// Every tag and value is followed by a space, which the "name=X " matches in checkApk rely
		// on.
		sb.append('<').append(tag).append(' ');
		return new NodeVisitor() {
			@Override
			public void attr(String ns, String name, int id, int type, Object value) {
				sb.append(name).append('=').append(value).append(' ');
			}

			@Override
			public NodeVisitor child(String ns, String name) {
				return element(sb, name);
			}

			@Override
			public void end() {
				// Child elements are appended before this close, so nesting shows in the text.
				sb.append("</").append(tag).append('>');
			}
		};
	}

	private static String exec(String... command) throws Exception {
		// stderr is merged into stdout, and all output is read before waitFor, so a full pipe
		// cannot stall the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}
}
