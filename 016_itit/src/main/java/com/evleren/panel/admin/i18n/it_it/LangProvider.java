/*
 * Gives the InternalLanguageProvider base the name of one Italian properties file and the package
 * that holds it.
 */
package com.evleren.panel.admin.i18n.it_it;

import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider {
    private static Set<String> fileNames = new HashSet<String>();
    private static final String PACKAGE_NAME = "com.evleren.panel.admin.i18n.it_it";
    
    static {
        fileNames.add("messages_it-it.properties");
    }
    
    @Override
    protected String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    protected Set<String> getFileNames() {
        // Returns the shared static set itself rather than a copy, so a caller that changes it
        // changes it for every instance.
        return fileNames;
    }
}
