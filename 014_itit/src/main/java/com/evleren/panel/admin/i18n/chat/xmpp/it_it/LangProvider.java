/*
 * Declares an Italian language provider for the chat XMPP admin package, reporting one package
 * name and one properties file name through two overridden getters.
 */
package com.evleren.panel.admin.i18n.chat.xmpp.it_it;

import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider {

    /**
     * Static and filled once at class load, so every instance shares it; getFileNames returns this
     * same set, not a copy.
     */
    private static Set<String> fileNames = new HashSet<>();
    private final static String PACKAGE_NAME = "com.evleren.panel.admin.i18n.chat.xmpp.it_it";

    static {
        fileNames.add("messages_it-it.properties");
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
