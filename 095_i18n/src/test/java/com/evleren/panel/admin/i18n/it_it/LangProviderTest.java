/*
 * Checks that the it_it admin LangProvider, once added to a fresh registry, supplies "Salva" for
 * the permissions save key under it_IT.
 */
package com.evleren.panel.admin.i18n.it_it;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import org.junit.Test;

public class LangProviderTest {

	private static final String KEY = "com.evleren.panel.admin.permissions.save";

	@Test
	public void suppliesItsTextsToTheRegistry() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(new LangProvider());
		assertEquals("Salva", registry.getLanguage("it_IT").get(KEY));
	}
}
