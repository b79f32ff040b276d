package com.dalnonex.makeapptouchtestable;

import static com.dalnonex.testutil.ProgramRunner.AMP;
import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnonex.testutil.ProgramRunner;

import java.io.File;

import org.junit.Test;

/**
 * Jobs M1, M2, A1 and M11: help, version, unknown options and the log file, for both programs.
 */
public class UsageTest {

	@Test
	public void helpPrintsEachProgramsOwnText() throws Exception {
		ProgramRunner matt = ProgramRunner.run(MATT, "-help");
		assertEquals(0, matt.exitCode);
		assertTrue(matt.output, matt.output.contains("java -jar MakeAppTouchTestable.jar"));
		assertTrue(matt.output, matt.output.contains("-touchtestagent"));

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
			assertTrue(new File(ProgramRunner.programDir(tool), tool + ".log").exists());
		}
	}

	@Test
	public void unknownOptionPrintsItAndTheHelp() throws Exception {
		for (String tool : new String[] { MATT, AMP }) {
			ProgramRunner run = ProgramRunner.run(tool, "-nosuchoption", "x");
			assertEquals(0, run.exitCode);
			assertTrue(run.output, run.output.contains("Unsupported argument: nosuchoption"));
			assertTrue(run.output, run.output.contains("java -jar " + tool + ".jar"));
		}
	}
}
