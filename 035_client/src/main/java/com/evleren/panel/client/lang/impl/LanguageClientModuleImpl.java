/*
 * Picks one language pack per UI at startup and answers key lookups from it. It starts from the
 * browser's request locale, lets a locale request parameter override it, and asks the injected
 * LanguageRegistry for the pack named language_country. The registry must be set before startup,
 * and lookups depend on the pack that startup stores.
 */
package com.evleren.panel.client.lang.impl;

import com.vaadin.server.VaadinRequest;
import com.evleren.panel.client.lang.LanguageClientModule;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.lib.i18n.Language;
import com.evleren.panel.lib.i18n.service.LanguageRegistry;

import java.util.Locale;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageClientModuleImpl extends BaseClientModule implements LanguageClientModule {
	private static final Logger logger = LoggerFactory.getLogger(LanguageClientModuleImpl.class);
	
	private LanguageRegistry registry;
	
	/**
	 * Primary language pack derived from the user's locale.
	 */
	private Language lang;
	
	public LanguageClientModuleImpl() {
		super();
	}
	
	public void setLanguageRegistry(LanguageRegistry registry) {
		this.registry = registry;
	}
	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		
		logger.info("Starting up");
		
		// Obtains language pack based off the Locale define.
		VaadinRequest request = rootUI.getRequest();
		Locale browserLocale = request.getLocale();
		
		// Check for locale paramenter.
		String localeValue = request.getParameter("locale");
		if(localeValue != null) {
			// Worked cases: "en_US" gives "en" and "us", so both parts are set. "fr" gives "fr"
			// and no country, so the locale is language-only. "_US" gives an empty language, so
			// the browser locale is kept.
			String[] codePieces = localeValue.split("_");
			String languageCode = null;
			if(codePieces.length > 0)
				languageCode = codePieces[0].toLowerCase();
			
			String countryCode = null;
			if(codePieces.length > 1)
				countryCode = codePieces[1].toLowerCase();
			
			if(languageCode == null || languageCode.isEmpty() || countryCode == null || countryCode.isEmpty()) {
				if(languageCode == null || languageCode.isEmpty()) {
					// keep current locale
				} else {
					browserLocale = new Locale(languageCode);
				}
			} else {
				// Locale stores the country in upper case, so "us" is read back as "US" when the
				// key is built below.
				browserLocale = new Locale(languageCode, countryCode);
			}
		}
		
		// For a language-only locale the country is empty, so "fr" gives the key "fr_".
		this.lang = registry.getLanguage(browserLocale.getLanguage() + "_" + browserLocale.getCountry());
		
		logger.debug("Using the {}_{} language.", browserLocale.getLanguage(), browserLocale.getCountry());
	}
	
	public String getFactoryName() {
		return FACTORY_NAME;
	}

	public Class<?> getClassReference() {
		return LanguageClientModule.class;
	}

	@Override
	public String get(String key) {
		// Delegates to the pack chosen at startup.
		return lang.get(key);
	}

	@Override
	public String get(String key, String defaultValue) {
		return lang.get(key, defaultValue);
	}

}
