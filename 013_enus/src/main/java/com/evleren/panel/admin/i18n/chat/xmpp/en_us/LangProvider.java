/*
 * Hands the inherited language-provider logic this locale's package name and its single properties
 * file through two overridden getters backed by static values.
 */
package com.evleren.panel.admin.i18n.chat.xmpp.en_us;

import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider {

    private static Set<String> fileNames = new HashSet<>();

    private static final String PACKAGE_NAME = "com.evleren.panel.admin.i18n.chat.xmpp.en_us";

    static {
        fileNames.add("messages.properties");
    }

    @Override
    protected String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    protected Set<String> getFileNames() {
        // Returns the shared static set itself, so any change a caller makes shows up for every
        // instance.
        return fileNames;
    }
}
