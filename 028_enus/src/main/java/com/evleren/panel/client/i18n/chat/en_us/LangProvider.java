/*
 * Gives the inherited language provider a fixed package path and one resource file name,
 * messages.properties.
 */
package com.evleren.panel.client.i18n.chat.en_us;

import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider {

    private static Set<String> fileNames = new HashSet<>();

    private static final String PACKAGE_NAME = "com.evleren.panel.client.i18n.chat.en_us";

    static {
        fileNames.add("messages.properties");
    }

    @Override
    protected String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    protected Set<String> getFileNames() {
        // Returns the shared static set itself, so any change a caller makes affects every
        // instance.
        return fileNames;
    }
}
