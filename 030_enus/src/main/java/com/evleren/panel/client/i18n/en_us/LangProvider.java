/*
 * Supplies a package name and a one-entry set of file names to the inherited language provider
 * through two overrides.
 */
package com.evleren.panel.client.i18n.en_us;

import com.evleren.panel.client.i18n.en_us.service.RootClientLangProvider;
import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider implements RootClientLangProvider {
    /**
     * Shared by all instances and filled once when the class loads; getFileNames returns this same
     * set each call.
     */
    private static Set<String> fileNames = new HashSet<>();
    static {
        fileNames.add("messages.properties");
    }

    @Override
    protected String getPackageName() { return PACKAGE_NAME; }

    @Override
    protected Set<String> getFileNames() { return fileNames; }

    private final static String PACKAGE_NAME="com.evleren.panel.client.i18n.en_us";

}
