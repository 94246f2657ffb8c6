/*
 * Tests the desktop resource provider. It serves Desktop Client installers from zip archives in
 * the install folder's installers directory, and language files from the bundle, through servlets
 * it registers with an HTTP service. Before each test, the install path system property is pointed
 * at a fresh temporary folder holding one 2.1.0-FINAL archive, the provider is started with
 * proxies for the component and bundle contexts, and the registered servlets are captured by
 * alias. Requests go through FakeHttp or a real Jetty server. The last two tests add, replace or
 * delete archives and poll until the folder watch has changed the served version.
 */
package com.evleren.panel.client.desktop.resource.servlet;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.client.desktop.resource.servlet.messages.LanguageMessage;
import com.evleren.panel.client.desktop.resource.servlet.messages.VersionMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;

public class DesktopResourceProviderTest {

	private static final String LINUX = "Mozilla/5.0 (X11; Linux x86_64)";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Map<String, HttpServlet> servlets = new HashMap<>();
	private final DesktopResourceProvider provider = new DesktopResourceProvider();
	private Path installers;

	/**
	 * Builds an installer archive that holds installer.properties for linux and windows, a
	 * panel.deb with the given content and a fixed panel.exe, first writing it to a temporary
	 * file.
	 */
	private void zip(Path target, String version, String debContent) throws Exception {
		File part = tmp.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
			zip.putNextEntry(new ZipEntry("installer.properties"));
			// The properties give each operating system the extension of the entry served for it,
			// so Linux gets panel.deb and Windows gets panel.exe.
			zip.write(("version=" + version + "\nos=linux, windows\nlinux.ext=.deb\nwindows.ext=.exe\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("panel.deb"));
			zip.write(debContent.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("panel.exe"));
			zip.write("exe".getBytes(StandardCharsets.UTF_8));
		}
		// moved in whole, as an administrator's copy would finish
		Files.move(part.toPath(), target);
	}

	@Before
	public void start() throws Exception {
		File install = tmp.newFolder("install");
		// The installers directory is resolved under this property, so the property must be set
		// before startup.
		System.setProperty("com.evleren.panel.path.install", install.getAbsolutePath());
		installers = install.toPath().resolve("installers");
		Files.createDirectories(installers);
		zip(installers.resolve("client-2.1.0.zip"), "2.1.0-FINAL", "deb 2.1.0");
		File ts = tmp.newFile("de_DE.ts");
		Files.write(ts.toPath(), "<TS language=\"de_DE\"/>".getBytes(StandardCharsets.UTF_8));

		// The fake bundle has the given location, and the German language file's URL is its one
		// entry.
		Bundle bundle = FakeHttp.bundle("file:/opt/panel/modules/desktop.jar", Collections.singletonList(ts.toURI().toURL()));
		// Each proxy answers every method with one fixed object: the component context yields the
		// bundle context, which yields the bundle.
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> bundle);
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
		// Only registerServlet calls are recorded, keyed by alias; every other call returns null.
		provider.setHttpService((HttpService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpService.class }, (proxy, method, args) -> {
					if (method.getName().equals("registerServlet")) {
						servlets.put((String) args[0], (HttpServlet) args[1]);
					}
					return null;
				}));
		provider.startup(context);
	}

	@After
	public void stop() {
		// Shutting down after each test keeps one provider's watch and servlets from carrying into
		// the next test.
		provider.shutdown();
	}

	@Test
	public void servesTheInstallerAndLanguageFiles() throws Exception {
		// The version comes from the archive's properties ("2.1.0-FINAL"), not from the "2.1.0" in
		// its file name.
		assertEquals("2.1.0-FINAL", ((VersionMessage) provider.getVersion()).getVersion());
		assertEquals("2.1.0-FINAL", FakeHttp.get(servlets.get("/desktop"), null, "/desktop/latest-version", LINUX).body.toString("UTF-8"));
		FakeHttp installer = FakeHttp.get(servlets.get("/desktop"), null, "/desktop/client", LINUX);
		assertEquals("deb 2.1.0", installer.body.toString("UTF-8"));
		// The download name is the archive entry's name, not the archive's name.
		assertEquals("attachment; filename=\"panel.deb\"", installer.headers.get("Content-Disposition"));
		// A Windows user agent gets the exe entry of the same archive.
		assertEquals("exe", FakeHttp.get(servlets.get("/desktop"), null, "/desktop/client", "Windows NT 10.0").body.toString("UTF-8"));

		// Language entries are keyed by base name, with the ".ts" extension dropped.
		LanguageMessage.Language german = ((LanguageMessage) provider.getLanguage()).getLanguages().get("de_DE");
		assertEquals("de_DE.ts", german.getFilename());
		// The i18n servlet is given the full request URL and serves the file it names.
		assertEquals("<TS language=\"de_DE\"/>", FakeHttp.get(servlets.get("/desktop/i18n"),
				"http://127.0.0.1/desktop/i18n/de_DE.ts", null, null).body.toString("UTF-8"));
	}

	@Test
	public void theServersJettyServesTheInstallerWithItsLength() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(servlets.get("/desktop")), "/desktop/*");
		server.setHandler(context);
		server.start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/desktop/client").openConnection();
			connection.setRequestProperty("User-Agent", LINUX);
			assertEquals(200, connection.getResponseCode());
			// A length of 9 is the byte count of "deb 2.1.0", which shows that the servlet sets
			// the length a real Jetty server reports.
			assertEquals(9, connection.getContentLength());
			assertEquals("deb 2.1.0", IOUtils.toString(connection.getInputStream(), "UTF-8"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unknownRequestsGetNotFound() throws Exception {
		// An unknown path, a Mac user agent for which the archive has no installer, and a language
		// file the bundle lacks all give 404.
		assertEquals(404, FakeHttp.get(servlets.get("/desktop"), null, "/desktop/other", LINUX).status);
		assertEquals(404, FakeHttp.get(servlets.get("/desktop"), null, "/desktop/client", "Macintosh; Intel Mac OS X").status);
		assertEquals(404, FakeHttp.get(servlets.get("/desktop/i18n"), "http://127.0.0.1/desktop/i18n/fr_FR", null, null).status);
	}

	/**
	 * Polls the served version up to 100 times, 100 ms apart, which is about ten seconds. It
	 * returns the last value read, or null while no version message exists, so a failing assertion
	 * shows what was actually served.
	 */
	private String versionWithin(String expected) throws InterruptedException {
		String version = null;
		for (int i = 0; i < 100 && !expected.equals(version = provider.getVersion() == null ? null
				: ((VersionMessage) provider.getVersion()).getVersion()); i++) {
			Thread.sleep(100);
		}
		return version;
	}

	@Test
	public void droppedArchiveIsServedAndItsRemovalFallsBack() throws Exception {
		// the folder watch registers on its own thread after startup
		Thread.sleep(1000);
		zip(installers.resolve("client-2.2.0.zip"), "2.2.0", "deb 2.2.0");
		// The newer archive is served once the watch has picked it up.
		assertEquals("2.2.0", versionWithin("2.2.0"));
		assertEquals("deb 2.2.0", FakeHttp.get(servlets.get("/desktop"), null, "/desktop/client", LINUX).body.toString("UTF-8"));

		// With 2.2.0 removed, the provider falls back to the remaining 2.1.0-FINAL archive.
		Files.delete(installers.resolve("client-2.2.0.zip"));
		assertEquals("2.1.0-FINAL", versionWithin("2.1.0-FINAL"));
	}

	@Test
	public void archiveReplacedUnderTheSameNameServesItsNewContents() throws Exception {
		// This is the same wait for the folder watch to register as in the test above.
		Thread.sleep(1000);
		zip(installers.resolve("client-2.2.0.zip"), "2.2.0", "deb 2.2.0");
		assertEquals("2.2.0", versionWithin("2.2.0"));
		// overwritten in place, as a copy over the old file would
		Path newer = tmp.getRoot().toPath().resolve("newer.zip");
		zip(newer, "2.3.0", "deb 2.3.0");
		// Files.write overwrites the existing file in place instead of moving a new file in, so
		// the watch sees a known name change its contents.
		Files.write(installers.resolve("client-2.2.0.zip"), Files.readAllBytes(newer));
		assertEquals("2.3.0", versionWithin("2.3.0"));
		assertEquals("deb 2.3.0", FakeHttp.get(servlets.get("/desktop"), null, "/desktop/client", LINUX).body.toString("UTF-8"));
	}
}
