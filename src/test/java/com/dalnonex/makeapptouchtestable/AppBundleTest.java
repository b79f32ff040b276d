/*
 * Builds small .app bundles and IPAs in a temporary folder around hand-made Mach-O executables,
 * runs MakeAppTouchTestable or AddMPulse on them, and inspects the output. assertLoadCommandAdded
 * compares the new executable byte by byte with the input, the dylib and Info.plist are checked,
 * and codesign -v, a macOS tool, must accept each signed bundle. Failure cases must exit 2 with
 * their message and leave no output bundle.
 */
package com.dalnonex.makeapptouchtestable;

import static com.dalnonex.testutil.ProgramRunner.AMP;
import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnonex.testutil.ProgramRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An IPA or .app bundle gets the driver dylib, a load command for it, the
 * launch URL scheme and a new signature; the bundled agent IPA is only re-signed.
 */
public class AppBundleTest {

	/**
	 * The name Demo gives the output names Demo_TouchTest and Demo_MPulse and the scheme
	 * touchtest-demo. CFBundleExecutable names the Demo file that demoApp writes, and Icon matches
	 * the Icon.png it draws.
	 */
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
		+ "<plist version=\"1.0\">\n<dict>\n<key>CFBundleExecutable</key><string>Demo</string>\n"
		+ "<key>CFBundleName</key><string>Demo</string>\n<key>CFBundleIdentifier</key><string>com.example.demo</string>\n"
		+ "<key>CFBundleIconFiles</key><array><string>Icon</string></array>\n"
		+ "<key>UIDeviceFamily</key><array><integer>1</integer></array>\n</dict>\n</plist>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ipaGetsTheDriverTheSchemeAndASignature() throws Exception {
		File ipa = demoIpa(macho(true));
		ProgramRunner run = ProgramRunner.run(MATT, "-ipa", ipa.getPath(), "-signingidentity", "Test", "-donotcreateapp");
		File output = new File(tmp.getRoot(), "Demo_TouchTest.ipa");
		assertEquals(run.output, 0, run.exitCode);
		// The IPA is written beside the input in the temporary root, and the program prints its
		// path.
		assertTrue(run.output, run.output.contains("available at: " + output));

		File app = new File(unzip(output), "Payload/Demo.app");
		// A thin executable is a single slice at offset 0.
		assertLoadCommandAdded(macho(true), read(app, "Demo"), "libTouchTestDriver.dylib", 0);
		assertTrue(new File(app, "libTouchTestDriver.dylib").isFile());
		assertTrue(Files.readString(new File(app, "Info.plist").toPath()).contains("<string>touchtest-demo</string>"));
		assertEquals(0, new ProcessBuilder("codesign", "-v", app.getPath()).start().waitFor());
	}

	@Test
	public void appBundleGivesATouchTestAppBeside() throws Exception {
		File bundle = demoApp(tmp.newFolder("in"), macho(true));
		ProgramRunner run = ProgramRunner.run(MATT, "-appbundle", bundle.getPath(), "-signingidentity", "Test", "-donotcreateapp");
		assertEquals(run.output, 0, run.exitCode);

		// A .app input gives Demo_TouchTest.app in the input's own folder.
		File app = new File(tmp.getRoot(), "in/Demo_TouchTest.app");
		assertLoadCommandAdded(macho(true), read(app, "Demo"), "libTouchTestDriver.dylib", 0);
		assertTrue(new File(app, "libTouchTestDriver.dylib").isFile());
		assertEquals(0, new ProcessBuilder("codesign", "-v", app.getPath()).start().waitFor());
	}

	@Test
	public void touchTestAgentIsOnlyResigned() throws Exception {
		File out = tmp.newFolder("out");
		ProgramRunner run = ProgramRunner.run(MATT, "-touchtestagent", "-signingidentity", "Agent Id", "-outputdir", out.getPath());
		assertEquals(run.output, 0, run.exitCode);

		// The agent comes from ios/TouchTestAgent.ipa in the program folder. Its executable and
		// Info.plist must come out byte for byte the same, and no driver dylib may be added.
		File original = new File(unzip(new File(ProgramRunner.programDir(MATT), "ios/TouchTestAgent.ipa")), "Payload/TouchTestAgent.app");
		File app = new File(unzip(new File(out, "TouchTestAgent_TouchTest.ipa")), "Payload/TouchTestAgent.app");
		assertArrayEquals(read(original, "TouchTestAgent"), read(app, "TouchTestAgent"));
		assertArrayEquals(read(original, "Info.plist"), read(app, "Info.plist"));
		assertFalse(new File(app, "libTouchTestDriver.dylib").exists());
		assertTrue(new String(read(app, "_CodeSignature/CodeResources"), StandardCharsets.UTF_8).contains("<string>Agent Id</string>"));
		assertEquals(0, new ProcessBuilder("codesign", "-v", app.getPath()).start().waitFor());

		// An empty identity must fail with the agent signing message and exit code 2.
		run = ProgramRunner.run(MATT, "-touchtestagent", "-signingidentity", "", "-outputdir", out.getPath());
		assertEquals(run.output, 2, run.exitCode);
		assertTrue(run.output, run.output.contains("Unable to sign the TouchTest Agent."));
	}

	@Test
	public void addMPulseInsertsTheMPulseDylibOrItsTouchTestVariant() throws Exception {
		File ipa = demoIpa(macho(true));
		ProgramRunner run = ProgramRunner.run(AMP, "-ipa", ipa.getPath());
		assertEquals(run.output, 0, run.exitCode);
		File app = new File(unzip(new File(tmp.getRoot(), "Demo_MPulse.ipa")), "Payload/Demo.app");
		assertLoadCommandAdded(macho(true), read(app, "Demo"), "libMPulse.dylib", 0);
		assertTrue(new File(app, "libMPulse.dylib").isFile());

		File out = tmp.newFolder("ttd");
		// -touchtestdrivermode swaps in libMPulseTTD.dylib, and libMPulse.dylib must then be
		// absent. -outputdir moves the IPA into out.
		run = ProgramRunner.run(AMP, "-ipa", ipa.getPath(), "-touchtestdrivermode", "-outputdir", out.getPath());
		assertEquals(run.output, 0, run.exitCode);
		app = new File(unzip(new File(out, "Demo_MPulse.ipa")), "Payload/Demo.app");
		assertLoadCommandAdded(macho(true), read(app, "Demo"), "libMPulseTTD.dylib", 0);
		assertFalse(new File(app, "libMPulse.dylib").exists());
	}

	@Test
	public void everySliceOfAFatExecutableGetsTheCommand() throws Exception {
		byte[] fat = new byte[0x2000];
		// The fat header is big-endian, which is ByteBuffer's default. It holds the magic and 2
		// arches, then for each arch its cputype, cpusubtype, offset, size and align. The 32-bit
		// slice sits at 0x1000 and the 64-bit one at 0x1800, each 0x800 long with align 11 (2^11 =
		// 0x800), together filling the 0x2000 bytes.
		ByteBuffer.wrap(fat).putInt(0xCAFEBABE).putInt(2)
			.putInt(12).putInt(9).putInt(0x1000).putInt(0x800).putInt(11)
			.putInt(0x0100000C).putInt(0).putInt(0x1800).putInt(0x800).putInt(11);
		System.arraycopy(macho(false), 0, fat, 0x1000, 0x800);
		System.arraycopy(macho(true), 0, fat, 0x1800, 0x800);
		File bundle = demoApp(tmp.newFolder("fat"), fat);
		ProgramRunner run = ProgramRunner.run(MATT, "-appbundle", bundle.getPath(), "-donotcreateapp");
		assertEquals(run.output, 0, run.exitCode);
		// Both slices, at 0x1000 and at 0x1800, must have the command.
		assertLoadCommandAdded(fat, read(new File(tmp.getRoot(), "fat/Demo_TouchTest.app"), "Demo"), "libTouchTestDriver.dylib", 0x1000, 0x1800);
	}

	@Test
	public void faultsGiveTheirMessageAndExit2() throws Exception {
		byte[] noRoom = macho(true);
		// Sets the 64-bit section's file offset (the field at 32 + 72 + 48 = 152) to 200, which is
		// 16 bytes past the end of the load commands at 184. The command for
		// @executable_path/libTouchTestDriver.dylib needs (24 + 41 + 1 + 7) / 8 * 8 = 72 bytes, so
		// there is no room.
		ByteBuffer.wrap(noRoom).order(ByteOrder.LITTLE_ENDIAN).putInt(32 + 72 + 48, 32 + 152 + 16);
		// A shell script fails the Mach-O magic check, and null means demoApp writes no Demo file
		// at all.
		Object[][] cases = {
			{ noRoom, "Unable to modify the Mach-O headers of Demo." },
			{ "#!/bin/sh\necho hi\n".getBytes(StandardCharsets.US_ASCII), "Unable to modify the Mach-O headers of Demo." },
			{ null, "Unable to find the app executable Demo." },
		};
		for (int i = 0; i < cases.length; i++) {
			File bundle = demoApp(tmp.newFolder("case" + i), (byte[]) cases[i][0]);
			ProgramRunner run = ProgramRunner.run(MATT, "-appbundle", bundle.getPath(), "-donotcreateapp");
			assertEquals(run.output, 2, run.exitCode);
			assertTrue(run.output, run.output.contains((String) cases[i][1]));
			// A failed run must leave no Demo_TouchTest.app behind.
			assertFalse(new File(bundle.getParentFile(), "Demo_TouchTest.app").exists());
		}

		File entitlements = tmp.newFile("bad.entitlements");
		// An entitlements file that is not a plist must make signing fail.
		Files.writeString(entitlements.toPath(), "not a plist");
		File bundle = demoApp(tmp.newFolder("sign"), macho(true));
		ProgramRunner run = ProgramRunner.run(MATT, "-appbundle", bundle.getPath(), "-signingidentity", "Test",
			"-entitlementsfile", entitlements.getPath(), "-donotcreateapp");
		assertEquals(run.output, 2, run.exitCode);
		assertTrue(run.output, run.output.contains("Unable to code sign the app."));
	}

	/**
	 * A little-endian Mach-O executable of 0x800 bytes: the header, one __TEXT segment command
	 * whose one section's data starts at 0x400 (marked "code"), and zeros between.
	 */
	private static byte[] macho(boolean is64) {
		// Each segment command size is the command itself plus one section: 72 + 80 = 152 bytes in
		// 64-bit and 56 + 68 = 124 in 32-bit.
		int header = is64 ? 32 : 28, segment = is64 ? 152 : 124;
		ByteBuffer b = ByteBuffer.allocate(0x800).order(ByteOrder.LITTLE_ENDIAN);
		// Sets the header fields: magic, cputype, filetype 2 at 12, ncmds 1 at 16 and sizeofcmds
		// at 20. The cpusubtype and flags stay zero.
		b.putInt(0, is64 ? 0xFEEDFACF : 0xFEEDFACE).putInt(4, is64 ? 0x0100000C : 12).putInt(12, 2).putInt(16, 1).putInt(20, segment);
		// Writes LC_SEGMENT_64 or LC_SEGMENT, the command's size, a segment name starting with '_'
		// and nsects 1.
		b.putInt(header, is64 ? 0x19 : 0x1).putInt(header + 4, segment).put(header + 8, (byte) '_').putInt(header + (is64 ? 64 : 48), 1);
		// The section's file offset 0x400 bounds the free space, leaving 0x400 - 184 = 840 zero
		// bytes after a 64-bit header and its commands.
		b.putInt(header + (is64 ? 72 + 48 : 56 + 40), 0x400).put(0x400, "code".getBytes(StandardCharsets.US_ASCII));
		return b.array();
	}

	/**
	 * Checks that each slice got one LC_LOAD_DYLIB for @executable_path/dylib right after its load
	 * commands, with ncmds and sizeofcmds grown, and that nothing else changed.
	 */
	private static void assertLoadCommandAdded(byte[] before, byte[] after, String dylib, int... slices) {
		assertEquals(before.length, after.length);
		byte[] rest = after.clone();
		for (int slice : slices) {
			ByteBuffer a = ByteBuffer.wrap(before).order(ByteOrder.LITTLE_ENDIAN), b = ByteBuffer.wrap(after).order(ByteOrder.LITTLE_ENDIAN);
			// This is the end of the old load commands, where the new one must start; for a 64-bit
			// slice at 0 it is 0 + 32 + 152 = 184.
			int end = slice + (a.getInt(slice) == 0xFEEDFACF ? 32 : 28) + a.getInt(slice + 20);
			int size = b.getInt(end + 4);
			assertEquals(0xC, b.getInt(end));
			assertEquals(a.getInt(slice + 16) + 1, b.getInt(slice + 16));
			assertEquals(a.getInt(slice + 20) + size, b.getInt(slice + 20));
			// The name runs from the command's name offset to the command's end. Keeping only the
			// part before the first NUL drops the padding.
			String name = new String(after, end + b.getInt(end + 8), size - b.getInt(end + 8), StandardCharsets.UTF_8);
			assertEquals("@executable_path/" + dylib, name.substring(0, name.indexOf('\0')));
			// Copies the input's ncmds, sizeofcmds and old zero bytes back over the changed spots,
			// so the final comparison fails on any other change.
			System.arraycopy(before, slice + 16, rest, slice + 16, 8);
			System.arraycopy(before, end, rest, end, size);
		}
		assertArrayEquals(before, rest);
	}

	private File demoApp(File dir, byte[] executable) throws IOException {
		File app = new File(dir, "Demo.app");
		app.mkdirs();
		Files.writeString(new File(app, "Info.plist").toPath(), PLIST);
		ImageIO.write(new BufferedImage(57, 57, BufferedImage.TYPE_INT_RGB), "png", new File(app, "Icon.png"));
		// A null executable leaves the bundle without its Demo file.
		if (executable != null) {
			Files.write(new File(app, "Demo").toPath(), executable);
		}
		return app;
	}

	private File demoIpa(byte[] executable) throws IOException {
		File app = demoApp(tmp.newFolder(), executable);
		File ipa = new File(tmp.getRoot(), "Demo.ipa");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
			// Only the files directly in the bundle are zipped, under Payload/Demo.app/, and no
			// directory entries are written.
			for (File file : app.listFiles()) {
				zip.putNextEntry(new ZipEntry("Payload/Demo.app/" + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		return ipa;
	}

	private File unzip(File zipFile) throws IOException {
		File dir = tmp.newFolder();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(dir, entry.getName());
				if (!entry.isDirectory()) {
					// Entries may come without directory entries, so the parent folders are
					// created here. Files.copy reads the stream only to the end of the current
					// entry.
					file.getParentFile().mkdirs();
					Files.copy(zip, file.toPath());
				}
			}
		}
		return dir;
	}

	private static byte[] read(File dir, String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}
}
