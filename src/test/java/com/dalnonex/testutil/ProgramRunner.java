package com.dalnonex.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a built program the way a user does: java -jar <build dir>/<Tool>/<Tool>.jar in a child
 * JVM, returning its exit code and console output.
 */
public final class ProgramRunner {

	public static final String MATT = "MakeAppTouchTestable";
	public static final String AMP = "AddMPulse";

	public final int exitCode;
	public final String output;

	private ProgramRunner(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static File programDir(String tool) {
		return new File(System.getProperty("build.dir", "target"), tool);
	}

	public static ProgramRunner run(String tool, String... args) throws IOException, InterruptedException {
		return runWith(tool, new String[0], args);
	}

	/** Runs the program with extra JVM options, such as -Dos.name=Mac OS X. */
	public static ProgramRunner runWith(String tool, String[] jvmOptions, String... args) throws IOException, InterruptedException {
		return runIn(programDir(tool), tool, jvmOptions, args);
	}

	/** Runs <dir>/<tool>.jar: a copy of the program laid out elsewhere. */
	public static ProgramRunner runIn(File dir, String tool, String[] jvmOptions, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(jvmOptions));
		command.add("-jar");
		command.add(new File(dir, tool + ".jar").getAbsolutePath());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new ProgramRunner(process.waitFor(), output);
	}
}
