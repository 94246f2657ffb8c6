/*
 * Supplies the en_us admin language bundle to the InternalLanguageProvider base by returning this
 * package name and a one-entry set of property file names, and carries the RootAdminLangProvider
 * marker type.
 */
package com.evleren.panel.admin.i18n.en_us;

import com.evleren.panel.admin.i18n.en_us.service.RootAdminLangProvider;
import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

//implementing the language bundle provider.

public class LangProvider extends InternalLanguageProvider implements RootAdminLangProvider {

	private static final String PACKAGE_NAME = "com.evleren.panel.admin.i18n.en_us";
	/**
	 * Filled once by the static block below; getFileNames hands out this same shared set, so
	 * changes made through it affect every instance.
	 */
	private static Set<String> fileNames = new HashSet<String>();
	static {
		fileNames.add( "messages.properties" );
	}
	
	@Override
	protected String getPackageName() {
		return PACKAGE_NAME;
	}

	@Override
	protected Set<String> getFileNames() {
		return fileNames;
	}

}
