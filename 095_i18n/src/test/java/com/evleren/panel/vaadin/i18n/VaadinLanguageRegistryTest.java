/*
 * Tests how VaadinLanguageRegistry resolves a key. Values are stored per language and country,
 * with empty strings meaning the default, and a lookup by locale string falls back to less
 * specific entries or to a fallback text.
 */
package com.evleren.panel.vaadin.i18n;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.i18n.Language;

import java.util.Properties;

import org.junit.Test;

public class VaadinLanguageRegistryTest {

	@Test
	public void lookupFallsBackFromCountryToLanguageToDefault() {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addValue("", "", "save", "Save");
		registry.addValue("", "", "cancel", "Cancel");
		registry.addValue("it", "", "save", "Salva");
		registry.addValue("de", "at", "save", "Speichern");

		// There is no Italian entry with a country, so save comes from "it", and cancel, which is
		// missing there, comes from the default.
		Language italian = registry.getLanguage("it_IT");
		assertEquals("Salva", italian.get("save"));
		assertEquals("Cancel", italian.get("cancel"));
		// no German default country: the one country present answers
		assertEquals("Speichern", registry.getLanguage("de_DE").get("save"));
		// fr has no entries at all, so the default answers.
		assertEquals("Save", registry.getLanguage("fr").get("save"));
	}

	@Test
	public void missingKeyGivesTheDefaultValueOrTheNotFoundText() {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		registry.addValue("it", "it", "save", "Salva");

		Language italian = registry.getLanguage("it_IT");
		assertEquals("Annulla?", italian.get("cancel", "Annulla?"));
		// Without a default value, the missing key yields the not-found prefix followed by the
		// key.
		assertEquals(VaadinLanguageRegistry.I18N_KEY_NOT_FOUND_MESSAGE + "cancel", italian.get("cancel"));
	}

	@Test
	public void removeLanguageDropsOnlyThatCountry() {
		VaadinLanguageRegistry registry = new VaadinLanguageRegistry();
		Properties italy = new Properties();
		italy.setProperty("save", "Salva");
		Properties switzerland = new Properties();
		switzerland.setProperty("save", "Salva (CH)");
		registry.addLanguage("it", "it", italy.entrySet());
		registry.addLanguage("it", "ch", switzerland.entrySet());

		registry.removeLanguage("it", "it");
		// With it/it removed, it_IT is answered by ch, the only Italian country left. Once ch goes
		// too, nothing remains and the given default "x" is returned.
		assertEquals("Salva (CH)", registry.getLanguage("it_IT").get("save"));
		registry.removeLanguage("it", "ch");
		assertEquals("x", registry.getLanguage("it_IT").get("save", "x"));
	}
}
