/*
 * Stores translations in a three-level map from language to country to key to value, which
 * language providers fill by calling back into addValue or addLanguage while they load, and which
 * get reads. A lookup tries the requested country, then the default country, then the first
 * country the map yields for that language. If the key is still missing, it tries the
 * default-language table and finally the caller's default. Removals delete country and language
 * maps once they become empty.
 */
package com.evleren.panel.vaadin.i18n;

import com.evleren.panel.lib.i18n.ILanguageRegistryService;
import com.evleren.panel.lib.i18n.Language;
import com.evleren.panel.lib.i18n.LanguageProvider;
import com.evleren.panel.lib.i18n.service.LanguageRegistry;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaadinLanguageRegistry implements LanguageRegistry, ILanguageRegistryService {
	private static final Logger logger = LoggerFactory.getLogger(VaadinLanguageRegistry.class);
	/**
	 * Keyed language, then country, then translation key; the default language and country are
	 * both the empty string.
	 */
	private final Map<String, Map<String, Map<String, String>>> registry =
			new BPConcurrentHashMap<String, Map<String, Map<String, String>>>();

	private static final String DEFAULT_LANGUAGE = "";
	private static final String DEFAULT_COUNTRY = "";
	public static final String I18N_KEY_NOT_FOUND_MESSAGE = "i18n No translation value found:";

	public VaadinLanguageRegistry() {
		logger.debug("Starting up.");
	}

	public void startup() {
		// No special startup tasks needed.
	}

	/**
	 * Binds a language provider: its languages are registered at once.
	 */
	public void addLanguageProvider(LanguageProvider provider) {
		try {
			// The provider registers its entries through this registry's callbacks; an IOException
			// is only logged, so binding continues without that provider's values.
			provider.load(this);
		} catch (IOException e) {
			logger.error("Failed to load language provider {}", provider, e);
		}
	}

	public void removeLanguageProvider(LanguageProvider provider) {
		try {
			provider.unload(this);
		} catch (IOException e) {
			logger.error("Failed to unload language provider {}", provider, e);
		}
	}

	@Override
	public Language getLanguage(String language) {
		return new Language(this, language);
	}

	@Override
	public synchronized void addValue(String language, String country, String key, String value) {
		Map<String, Map<String, String>> countries = registry.get(language);
		if (countries == null) {
			countries = new BPConcurrentHashMap<String, Map<String, String>>();
			registry.put(language, countries);
		}
		Map<String, String> values = countries.get(country);
		if (values == null) {
			values = new BPConcurrentHashMap<String, String>();
			countries.put(country, values);
		}
		values.put(key, value);
	}

	@Override
	public void removeValue(String language, String country, String key) {
		Map<String, Map<String, String>> countries = registry.get(language);
		if (countries == null) {
			return;
		}
		Map<String, String> values = countries.get(country);
		if (values == null) {
			return;
		}
		values.remove(key);
		// Example: removing the last key of "de"/"AT" drops "AT", and if that was the only country
		// of "de", the "de" entry goes too.
		if (values.isEmpty()) {
			countries.remove(country);
		}
		if (countries.isEmpty()) {
			registry.remove(language);
		}
	}

	@Override
	public void addLanguage(String language, String country, Set<Map.Entry<Object, Object>> entries) {
		for (Map.Entry<Object, Object> entry : entries) {
			addValue(language, country, entry.getKey().toString(), entry.getValue().toString());
		}
	}

	@Override
	public void removeLanguage(String language, String country) {
		Map<String, Map<String, String>> countries = registry.get(language);
		if (countries == null) {
			return;
		}
		countries.remove(country);
		if (countries.isEmpty()) {
			registry.remove(language);
		}
	}

	@Override
	public String get(String language, String country, String key, String defaultValue) {
		Map<String, Map<String, String>> countries = registry.get(language);
		if (countries == null) {
			return getFromDefault(key, defaultValue);
		}
		Map<String, String> values = countries.get(country);
		if (values == null) {
			values = countries.get(DEFAULT_COUNTRY);
			if (values == null) {
				// Reached when neither the requested nor the default country exists; whichever
				// country the map iterates first is used.
				values = countries.values().iterator().next();
			}
		}
		// A key missing from the chosen country goes to the default-language table, not to another
		// country of the same language.
		return values.containsKey(key) ? values.get(key) : getFromDefault(key, defaultValue);
	}

	@Override
	public String get(String language, String country, String key) {
		// Example: an unresolved key "menu.save" returns "i18n No translation value
		// found:menu.save".
		return get(language, country, key, I18N_KEY_NOT_FOUND_MESSAGE +key);
	}

	private String getFromDefault(String key, String defaultValue) {
		// Only the table under empty language and empty country is consulted; any other country of
		// the default language is ignored.
		Map<String, Map<String, String>> countries = registry.get(DEFAULT_LANGUAGE);
		if (countries == null) {
			return defaultValue;
		}
		Map<String, String> values = countries.get(DEFAULT_COUNTRY);
		if (values == null) {
			return defaultValue;
		}
		return values.containsKey(key) ? values.get(key) : defaultValue;
	}
}
