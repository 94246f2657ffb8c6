/*
 * Checks that the it_it XMPP chat admin LangProvider, once added to a fresh registry, supplies the
 * Italian additional-settings label for the XMPPCoreSettingsChatDriverFormProvider key under
 * it_IT.
 */
package com.evleren.panel.admin.i18n.chat.xmpp.it_it;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import org.junit.Test;

public class LangProviderTest {

	private static final String KEY = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.AdditionalSettingsLabel";

	@Test
	public void suppliesItsTextsToTheRegistry() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(new LangProvider());
		assertEquals("Impostazioni aggiuntive", registry.getLanguage("it_IT").get(KEY));
	}
}
