/*
 * Checks that the it_it client LangProvider supplies "Chiama" for a key written with underscores
 * instead of dots, looked up under it_IT.
 */
package com.evleren.panel.client.i18n.it_it;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import org.junit.Test;

public class LangProviderTest {

	private static final String KEY = "com_evleren_panel_client_pbx_action_ui_OriginatePanel_CallLabel";

	@Test
	public void suppliesItsTextsToTheRegistry() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(new LangProvider());
		assertEquals("Chiama", registry.getLanguage("it_IT").get(KEY));
	}
}
