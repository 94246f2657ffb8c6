/*
 * Starts Xvfb once for the class and runs the launcher as a separate Java process on that display,
 * with its settings given as system properties. One test serves a page from a local HTTP server
 * and expects the launcher to request the configured path. The other leaves out the host and
 * expects exit code 1 with an error in the log. Both skip rather than fail when the log shows the
 * browser could not initialize.
 */
package com.evleren.panel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher as its own program on a virtual X display (Xvfb); skipped where Xvfb is not
 * installed.
 */
public class LauncherTest {

	/**
	 * Shared by all tests; xvfb stays null when the class is skipped, which stopDisplay checks.
	 */
	private static Process xvfb;
	private static String display;

	@BeforeClass
	public static void startDisplay() throws IOException {
		// Looks for an executable named Xvfb in each PATH directory.
		boolean found = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
				.anyMatch(dir -> new File(dir, "Xvfb").canExecute());
		assumeTrue("Xvfb is not installed", found);
		// -displayfd 1 makes Xvfb pick a free display and print its number once it is ready
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").redirectErrorStream(false).start();
		// readLine blocks until Xvfb prints the display number; a line of "1" gives ":1".
		display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopDisplay() {
		if (xvfb != null) {
			xvfb.destroy();
		}
	}

	/**
	 * Uses the running JVM's java binary and class path. The settings come before the main class
	 * name, so they take effect as system properties. Standard output and error both go to err,
	 * and DISPLAY points the process at Xvfb.
	 */
	private static Process launch(List<String> settings, File err) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(settings);
		command.add(Launcher.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(err);
		builder.environment().put("DISPLAY", display);
		return builder.start();
	}

	@Test
	public void windowLoadsTheClientPage() throws Exception {
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port, which is read back for the port setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the requested path for the test thread before answering with a small HTML
			// page.
			requests.add(exchange.getRequestURI().getPath());
			byte[] page = "<html><body>client</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		File err = File.createTempFile("launcher", ".err");
		Process launcher = launch(Arrays.asList("-Dcom.evleren.panel.launcher.host=127.0.0.1",
				"-Dcom.evleren.panel.launcher.port=" + server.getAddress().getPort(),
				"-Dcom.evleren.panel.launcher.path=client"), err);
		try {
			// Waits up to 60 seconds for the launcher's first request.
			String path = requests.poll(60, TimeUnit.SECONDS);
			// With no request, the test is skipped only if the log names the browser
			// initialization failure; otherwise assertEquals fails on the null path.
			if (path == null) {
				String log = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
				// SWT's browser needs WebKitGTK; without it the launcher stops before loading a page
				assumeTrue("no browser engine: " + log, !log.contains("Failed to initialize browser"));
			}
			// A path setting of "client" must produce a request for "/client".
			assertEquals("/client", path);
		} finally {
			launcher.destroy();
			server.stop(0);
			err.delete();
		}
	}

	@Test
	public void missingHostEndsWithError() throws Exception {
		File err = File.createTempFile("launcher", ".err");
		Process launcher = launch(Arrays.asList("-Dcom.evleren.panel.launcher.port=8080",
				"-Dcom.evleren.panel.launcher.path=client"), err);
		try {
			// The launcher must exit by itself within 60 seconds; only then are its exit code and
			// log checked.
			assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
			String log = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
			assumeTrue("no browser engine", !log.contains("Failed to initialize browser"));
			assertEquals(1, launcher.exitValue());
			assertTrue(log, log.contains("No host value given"));
		} finally {
			launcher.destroy();
			err.delete();
		}
	}
}
