/*
 * Checks that the en_us XMPP chat admin LangProvider, once added to a fresh registry, supplies the
 * English additional-settings label for the XMPPCoreSettingsChatDriverFormProvider key under
 * en_US.
 */
package com.evleren.panel.admin.i18n.chat.xmpp.en_us;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.vaadin.i18n.VaadinLanguageRegistry;

import org.junit.Test;

public class LangProviderTest {

	private static final String KEY = "com.evleren.panel.admin.chat.xmpp.ui.XMPPCoreSettingsChatDriverFormProvider.AdditionalSettingsLabel";

	@Test
	public void suppliesItsTextsToTheRegistry() throws Exception {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addLanguageProvider(new LangProvider());
		assertEquals("Additional settings", registry.getLanguage("en_US").get(KEY));
	}
}
