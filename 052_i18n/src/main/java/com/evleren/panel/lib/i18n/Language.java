/*
 * Binds a parsed language code to a registry, so callers can look up keys without passing language
 * and country each time; both get methods forward to the registry.
 */
package com.evleren.panel.lib.i18n;

import com.evleren.panel.lib.i18n.service.LanguageRegistry;

public class Language {
    private final LanguageRegistry registry;

    private String language = "";
    private String country = "";

    public Language(final LanguageRegistry registry, final String languageCode) {
        this.registry = registry;
        parseLanguageCode(languageCode);
    }

    public String get(final String key)
    {
        return registry.get(language, country, key);
    }

    public String get(final String key, final String defaultValue)
    {
        return registry.get(language, country, key, defaultValue);
    }

    /**
     * Splits on underscore and lowercases, so "de_AT" gives language "de" and country "at";
     * without an underscore the country stays empty, and pieces after the second are ignored.
     */
    private void parseLanguageCode(final String languageCode) {        
        final String[] codePieces = languageCode.split("_");

        if (codePieces.length > 0) {
            language = codePieces[0].toLowerCase();
        }
        if (codePieces.length > 1) {
            country = codePieces[1].toLowerCase();
        }
    }
}
