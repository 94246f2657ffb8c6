/*
 * Checks that the it_it client chat LangProvider, once added to a fresh registry, supplies
 * "Disconnesso" for the account status key under it_IT.
 */
package com.evleren.panel.client.i18n.chat.it_it;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import org.junit.Test;

public class LangProviderTest {

	private static final String KEY = "com.evleren.panel.client.chat.account.status.disconnected";

	@Test
	public void suppliesItsTextsToTheRegistry() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(new LangProvider());
		assertEquals("Disconnesso", registry.getLanguage("it_IT").get(KEY));
	}
}
