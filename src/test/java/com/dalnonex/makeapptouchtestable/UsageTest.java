/*
 * Runs both programs, MATT and AMP, as processes and checks the help, version and unknown-option
 * output along with the log file each writes. The last test runs a private copy of MATT whose
 * log4j config is raised to DEBUG, then scans the resulting log for password values.
 */
package com.dalnonex.makeapptouchtestable;

import static com.dalnonex.testutil.ProgramRunner.AMP;
import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnonex.testutil.ProgramRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Help, version, unknown options and the log file, for both programs.
 */
public class UsageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpPrintsEachProgramsOwnText() throws Exception {
		ProgramRunner matt = ProgramRunner.run(MATT, "-help");
		assertEquals(0, matt.exitCode);
		assertTrue(matt.output, matt.output.contains("java -jar MakeAppTouchTestable.jar"));
		assertTrue(matt.output, matt.output.contains("-touchtestagent"));

		// AMP with no arguments prints its help and exits with 0.
		ProgramRunner amp = ProgramRunner.run(AMP);
		assertEquals(0, amp.exitCode);
		assertTrue(amp.output, amp.output.contains("java -jar AddMPulse.jar"));
		assertTrue(amp.output, amp.output.contains("-touchtestdrivermode"));
	}

	@Test
	public void versionPrintsTheBuildVersion() throws Exception {
		for (String tool : new String[] { MATT, AMP }) {
			ProgramRunner run = ProgramRunner.run(tool, "-version");
			assertEquals(0, run.exitCode);
			assertEquals("Utility Version: " + System.getProperty("project.version"), run.output.trim());
			// The log file is written into the program's own folder even for -version.
			assertTrue(new File(ProgramRunner.programDir(tool), tool + ".log").exists());
		}
	}

	@Test
	public void unknownOptionPrintsItAndTheHelp() throws Exception {
		for (String tool : new String[] { MATT, AMP }) {
			ProgramRunner run = ProgramRunner.run(tool, "-nosuchoption", "x");
			// An unknown option still exits with 0. The message names it without the leading dash,
			// followed by the help.
			assertEquals(0, run.exitCode);
			assertTrue(run.output, run.output.contains("Unsupported argument: nosuchoption"));
			assertTrue(run.output, run.output.contains("java -jar " + tool + ".jar"));
		}
	}

	/** With the log level raised to DEBUG in lib/log4j.properties, the values of password options stay out of the log. */
	@Test
	public void debugLogLeavesPasswordValuesOut() throws Exception {
		File built = ProgramRunner.programDir(MATT).getAbsoluteFile();
		File copy = new File(tmp.newFolder(), MATT);
		File lib = new File(copy, "lib");
		lib.mkdirs();
		Files.copy(new File(built, MATT + ".jar").toPath(), new File(copy, MATT + ".jar").toPath());
		// Each jar is linked one by one rather than linking lib itself, because lib must also hold
		// the edited log4j.properties.
		for (File jar : new File(built, "lib").listFiles((dir, name) -> name.endsWith(".jar")))
			Files.createSymbolicLink(new File(lib, jar.getName()).toPath(), jar.toPath());
		String config = Files.readString(new File(built, "lib/log4j.properties").toPath());
		Files.writeString(new File(lib, "log4j.properties").toPath(), config.replace("rootLogger=INFO", "rootLogger=DEBUG"));
		// Both -password and -storepass are given. Neither value may reach the log, and the
		// password option is logged as "(not logged)".
		assertEquals(0, ProgramRunner.runIn(copy, MATT, new String[0], "-version", "-password", "Secret1", "-storepass", "Secret2").exitCode);
		String log = Files.readString(new File(copy, MATT + ".log").toPath());
		assertTrue(log, log.contains("\"password\" = (not logged)"));
		assertTrue(log, !log.contains("Secret1") && !log.contains("Secret2"));
	}
}
