/*
 * Contract for a store of translation strings keyed by language, country and key; providers add
 * and remove whole languages, and Language objects read from it.
 */
package com.evleren.panel.lib.i18n.service;

import com.evleren.panel.lib.i18n.Language;

import java.util.Map;
import java.util.Set;

public interface LanguageRegistry {

    Language getLanguage(final String languageCode);

    void addValue(final String language, final String country, final String key, final String value);

    void removeValue(final String language, final String country, final String key);

    void addLanguage(final String language, final String country, final Set<Map.Entry<Object, Object>> entries);

    void removeLanguage(final String language, final String country);

    /**
     * Language.get forwards here with the lowercased parts parsed from its code.
     */
    String get(final String language, final String country, final String key);

    String get(final String language, final String country, final String key, final String defaultValue);
}
