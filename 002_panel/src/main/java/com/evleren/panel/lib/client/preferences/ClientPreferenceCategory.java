/*
 * Groups preferences under a title given as an i18n key.
 */
package com.evleren.panel.lib.client.preferences;

public interface ClientPreferenceCategory {

	String getTitleI18nKey();
}
