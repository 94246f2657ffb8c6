/*
 * Checks that the client LangProvider, started on a context whose config path points at the
 * temporary folder, serves messages_fr.properties from the i18n folder there.
 */
package com.evleren.panel.client.i18n.thirdparty;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class LangProviderTest {

	@Rule
	public TemporaryFolder config = new TemporaryFolder();

	@Test
	public void suppliesLanguageFilesFromTheConfigFolder() throws Exception {
		Path i18n = config.newFolder("i18n").toPath();
		Files.write(i18n.resolve("messages_fr.properties"), "save=Enregistrer\n".getBytes(StandardCharsets.UTF_8));
		String configPath = config.getRoot().getAbsolutePath();
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> "com.evleren.panel.config.path".equals(args[0]) ? configPath : null);
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> bundleContext);
		LangProvider provider = new LangProvider();
		provider.startup(context);

		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(provider);
		// The file names only a language, yet it answers the lookup for fr_FR.
		assertEquals("Enregistrer", registry.getLanguage("fr_FR").get("save"));
	}
}
