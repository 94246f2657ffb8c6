/*
 * Contract for adding or removing one translation value, addressed by language, country and key.
 */
package com.evleren.panel.lib.i18n;

public interface ILanguageRegistryService {
  void addValue(String language, String country, String key, String value);

  void removeValue(String language, String country, String key);
}
