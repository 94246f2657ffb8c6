/*
 * Supplies the inherited language provider with this package name and a single properties file
 * name.
 */
package com.evleren.panel.client.i18n.chat.it_it;

import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider {
    private static Set<String> fileNames = new HashSet<>();
    private static final String PACKAGE_NAME = "com.evleren.panel.client.i18n.chat.it_it";

    static {
        fileNames.add("messages_it-it.properties");
    }

    @Override
    protected String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    protected Set<String> getFileNames() {
        // Returns the shared static set itself, not a copy, so a caller's change affects every
        // instance.
        return fileNames;
    }

}
