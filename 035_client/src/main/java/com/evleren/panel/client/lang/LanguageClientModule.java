package com.evleren.panel.client.lang;

import com.evleren.panel.client.module.InitClientModule;

/**
 * This is an initialization module that obtains the language pack using
 * the locale passed in the initial http request.
 *
 */
public interface LanguageClientModule extends InitClientModule {

	/**
	 * Implementations return this from getFactoryName. Both get methods read from the language
	 * pack chosen at startup.
	 */
	public static final String FACTORY_NAME = "com.evleren.panel.client.module.init.language";
	
	/**
	 * This exposes the get method of the internal LanguagePack
	 * @param key
	 * @return
	 */
	public String get(String key);
	
	/**
	 * This exposes the get method with a default value of the internal LanguagePack
	 * @param key
	 * @param defaultValue Returned instead of null if the key is invalid
	 * @return
	 */
	public String get(String key, String defaultValue);
}
