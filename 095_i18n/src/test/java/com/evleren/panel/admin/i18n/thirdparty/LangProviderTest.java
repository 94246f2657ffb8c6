/*
 * Tests the admin LangProvider that serves language files found in the i18n folder under the
 * configured path. startWith writes one file into a new i18n folder and starts a provider on a
 * context whose bundle answers the config path. The tests check several cases:
 * messages_de-at.properties is served as de_AT, en-us files and files without a language are
 * refused when loaded into a registry, any other file name stops startup, a missing config path is
 * refused, and startup creates the folder.
 */
package com.evleren.panel.admin.i18n.thirdparty;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class LangProviderTest {

	@Rule
	public TemporaryFolder config = new TemporaryFolder();

	/** The component context as the framework hands it in, with the config path property set or not. */
	private static ComponentContext context(String configPath) {
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(LangProviderTest.class.getClassLoader(),
				new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? configPath : null);
		return (ComponentContext) Proxy.newProxyInstance(LangProviderTest.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
	}

	private LangProvider startWith(String fileName, String content) throws Exception {
		// newFolder fails if i18n already exists, so each test calls startWith at most once.
		Path i18n = config.newFolder("i18n").toPath();
		Files.write(i18n.resolve(fileName), content.getBytes(StandardCharsets.UTF_8));
		LangProvider provider = new LangProvider();
		provider.startup(context(config.getRoot().getAbsolutePath()));
		return provider;
	}

	@Test
	public void suppliesLanguageFilesFromTheConfigFolder() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(startWith("messages_de-at.properties", "save=Speichern\n"));
		assertEquals("Speichern", registry.getLanguage("de_AT").get("save"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesToOverrideEnUs() throws Exception {
		// startWith must succeed first; the refusal comes only when load is called.
		startWith("messages_en-us.properties", "save=Keep\n").load(new VaadinLanguageRegistry());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAFileWithoutLanguage() throws Exception {
		startWith("messages.properties", "save=Keep\n").load(new VaadinLanguageRegistry());
	}

	@Test(expected = InvalidParameterException.class)
	public void strayFileNameStopsStartup() throws Exception {
		// Unlike the refusals above, a stray file name fails inside startup itself.
		startWith("notes.txt", "");
	}

	@Test(expected = IllegalArgumentException.class)
	public void startupNeedsTheConfigPath() {
		new LangProvider().startup(context(null));
	}

	@Test
	public void createsTheI18nFolder() throws Exception {
		new LangProvider().startup(context(config.getRoot().getAbsolutePath()));
		assertEquals(true, new File(config.getRoot(), "i18n").isDirectory());
	}
}
