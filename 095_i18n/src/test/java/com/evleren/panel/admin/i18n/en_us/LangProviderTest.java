/*
 * Checks that the en_us admin LangProvider supplies the English save label, and that removing the
 * provider from the registry takes that text back.
 */
package com.evleren.panel.admin.i18n.en_us;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import org.junit.Test;

public class LangProviderTest {

	private static final String KEY = "com.evleren.panel.admin.permissions.save";

	@Test
	public void suppliesItsTextsToTheRegistry() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(new LangProvider());
		assertEquals("Save", registry.getLanguage("en_US").get(KEY));
	}

	@Test
	public void unloadTakesItsTextsBack() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		LangProvider provider = new LangProvider();
		registry.addLanguageProvider(provider);
		registry.removeLanguageProvider(provider);
		// After removal, the lookup yields the not-found prefix followed by the key, not the old
		// value.
		assertEquals(VaadinLanguageRegistry.I18N_KEY_NOT_FOUND_MESSAGE + KEY, registry.getLanguage("en_US").get(KEY));
	}
}
