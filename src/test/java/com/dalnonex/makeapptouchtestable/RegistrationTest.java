/*
 * Runs the MATT program as a separate process against a RepositoryStubServer on a loopback port,
 * then checks its exit code, its printed messages and what the server ended up storing. A fresh
 * server and reports folder are made before each test and the server is stopped after it, so no
 * test sees another's objects. The assertions expect exit code 0 for success and 2 for a reported
 * failure. find reads objects back through the server's Hessian repository service with the same
 * credentials the runs use.
 */
package com.dalnonex.makeapptouchtestable;

import static com.dalnonex.testutil.ProgramRunner.MATT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnonex.common.repository.webservice.Object;
import com.dalnonex.common.repository.webservice.RepositoryServiceClientFactory;
import com.dalnonex.common.repository.webservice.Selector;
import com.dalnonex.testutil.AndroidProjectFixture;
import com.dalnonex.testutil.ProgramRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.repository.RepositoryStubServer;

/**
 * Registration of an Android project in the repository stand-in, its faults,
 * and the error report with the log.
 */
public class RegistrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RepositoryStubServer server;
	private File reports;
	private String url;

	@Before
	public void startServer() throws Exception {
		reports = tmp.newFolder("reports");
		// Port 0 lets the server pick a free port, which start() returns and which is built into
		// url. Each run authenticates as "u"/"p", so the wrong-password case depends on these
		// values. Error reports are saved under the reports folder, which the last test reads.
		server = new RepositoryStubServer(0, "u", "p", 100000, reports);
		// Every URL passed to the program ends in "/concerto". find appends the service path to
		// it, and the error-report test swaps that segment for "/errorreport".
		url = "http://127.0.0.1:" + server.start() + "/concerto";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The shared Android project fixture named DemoApp, with its manifest replaced when one is given. */
	private File project(String manifest) throws Exception {
		// A new temp folder for each call, so several projects in one test do not collide.
		File dir = AndroidProjectFixture.create(tmp.newFolder(), "DemoApp");
		// With null the fixture's own manifest is kept. The failure test passes the truncated
		// "<manifest" so that parsing fails.
		if (manifest != null)
			AndroidProjectFixture.write(dir, "AndroidManifest.xml", manifest);
		return dir;
	}

	/**
	 * A type or name of null is passed straight into the Selector. The preview check calls
	 * find(null, null) to count every stored object.
	 */
	private Object[] find(String type, String name) throws Exception {
		Selector s = new Selector();
		s.setObjectType(type);
		s.setObjectName(name);
		// The client is built without credentials. Authentication goes with each call instead, as
		// "u"/"p".
		return RepositoryServiceClientFactory.getRepositoryServiceClient(url + "/services/hessian/RepositoryService", null, null)
				.getListWithAuthentication(null, "u", "p", s, null).getObjects();
	}

	@Test
	public void registersTheAppWithItsIconAndOnlyOverwritesWhenAsked() throws Exception {
		String dir = project(null).getPath();
		// This is the first registration on an empty server, so it must succeed and name the
		// created App Object.
		ProgramRunner run = ProgramRunner.run(MATT, "-project", dir, "-url", url, "-username", "u", "-password", "p");
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("App Object \"DemoApp\""));

		Object[] apps = find("mobileapp", "DemoApp");
		assertEquals(1, apps.length);
		// The body is the app's XML and must mention Android. The first reference must be the
		// uploaded icon image.
		assertTrue(apps[0].getBody(), apps[0].getBody().startsWith("<mobileApp>") && apps[0].getBody().contains("Android"));
		assertEquals("image", apps[0].getReferences()[0].getType());
		assertEquals("DemoApp_icon.png", apps[0].getReferences()[0].getName());
		// The icon referenced by the app is stored as its own image object, with the bytes in
		// getBinaryData().
		byte[] png = find("image", "DemoApp_icon.png")[0].getBinaryData();
		// Only the first four bytes are compared, so an array shorter than four is padded with
		// zeros by copyOf and fails instead of throwing.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));

		// The same run again now finds the name taken: exit code 2, with a message that points to
		// -overwriteapp.
		run = ProgramRunner.run(MATT, "-project", dir, "-url", url, "-username", "u", "-password", "p");
		assertEquals(run.output, 2, run.exitCode);
		assertTrue(run.output, run.output.contains("The server already has an app named \"DemoApp\""));
		assertTrue(run.output, run.output.contains("-overwriteapp"));

		// With -overwriteapp the run succeeds, and the count stays at one, so the app is replaced
		// rather than added.
		run = ProgramRunner.run(MATT, "-project", dir, "-url", url, "-username", "u", "-password", "p", "-overwriteapp");
		assertEquals(run.output, 0, run.exitCode);
		assertEquals(1, find("mobileapp", "DemoApp").length);
	}

	@Test
	public void accessFaultsAndMissingOptionsPrintTheirMessages() throws Exception {
		String dir = project(null).getPath();
		// The password differs from the server's "p", so the server refuses the login.
		ProgramRunner run = ProgramRunner.run(MATT, "-project", dir, "-url", url, "-username", "u", "-password", "wrong");
		assertEquals(run.output, 2, run.exitCode);
		assertTrue(run.output, run.output.contains("The user name or password is not valid."));

		// A URL into the service layer is cut after "concerto"; preview mode creates nothing.
		run = ProgramRunner.run(MATT, "-project", dir, "-url", url + "/services/public/TouchTestAccount", "-username", "u",
				"-password", "p", "-previewmode");
		// The URL given here points deeper than "concerto", yet the run still succeeds. find then
		// shows that no object was stored.
		assertEquals(run.output, 0, run.exitCode);
		assertEquals(0, find(null, null).length);

		int closedPort;
		// Binding port 0 and closing the socket at once yields a port number with no listener, so
		// the connection fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		run = ProgramRunner.run(MATT, "-project", dir, "-url", "http://127.0.0.1:" + closedPort + "/concerto", "-username", "u", "-password", "p");
		assertEquals(run.output, 2, run.exitCode);
		assertTrue(run.output, run.output.contains("Unable to connect to the server"));

		// Only the messages are checked for the three missing options, not their exit codes.
		assertTrue(ProgramRunner.run(MATT, "-project", dir, "-username", "u", "-password", "p").output.contains("Missing URL"));
		assertTrue(ProgramRunner.run(MATT, "-project", dir, "-url", url, "-password", "p").output.contains("Missing user name"));
		assertTrue(ProgramRunner.run(MATT, "-project", dir, "-url", url, "-username", "u").output.contains("Missing password"));
	}

	/**
	 * The manifest fails before any backup exists. The program runs from a folder named "jars"
	 * (its jar copied, lib linked), where the log lies beside the jar and must still be attached.
	 */
	@Test
	public void unexpectedFailureSendsAnErrorReportWithTheLog() throws Exception {
		String dir = project("<manifest").getPath();
		// The built program folder holds MATT.jar and its lib folder. They are copied into
		// tmp/jars/MATT so the run happens under a folder named "jars".
		File built = ProgramRunner.programDir(MATT).getAbsoluteFile();
		File copy = new File(tmp.newFolder("jars"), MATT);
		copy.mkdirs();
		Files.copy(new File(built, MATT + ".jar").toPath(), new File(copy, MATT + ".jar").toPath());
		// The jar is copied but lib is only linked, so dependencies resolve without copying them
		// all.
		Files.createSymbolicLink(new File(copy, "lib").toPath(), new File(built, "lib").toPath());
		// runIn starts from the copy, so the log is written beside the copied jar. The system
		// property sends the error report to the stub server's /errorreport path instead of a real
		// one.
		ProgramRunner run = ProgramRunner.runIn(copy, MATT, new String[] { "-Dcom.dalnonex.errorreport.url=" + url.replace("/concerto", "/errorreport") },
				"-project", dir, "-url", url, "-username", "u", "-password", "p", "-reporterrors");
		assertEquals(run.output, 2, run.exitCode);
		// The first report the server saves is expected in reports/report-1, holding system
		// properties, the zipped log and report.txt.
		File report = new File(reports, "report-1");
		assertTrue(run.output, new File(report, "system.properties.txt").exists());
		assertTrue(Arrays.toString(report.list()), new File(report, MATT + ".log.zip").exists());
		String text = new String(Files.readAllBytes(new File(report, "report.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("An unexpected error occurred") && text.contains("System demographics"));
	}
}
