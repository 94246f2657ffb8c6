/*
 * Returns a package name and a set holding the single file name messages.properties to its
 * InternalLanguageProvider base.
 */
package com.evleren.panel.admin.i18n.chat.en_us;

import com.evleren.panel.lib.i18n.InternalLanguageProvider;

import java.util.HashSet;
import java.util.Set;

public class LangProvider extends InternalLanguageProvider {

    /**
     * An anonymous HashSet subclass filled in its initializer, hence its own serialVersionUID;
     * this one static set is returned to every caller.
     */
    private static Set<String> fileNames = new HashSet<String>() {
        private static final long serialVersionUID = 4311745643654759196L;

        {
            this.add("messages.properties");
        }
    };
    private final static String PACKAGE_NAME = "com.evleren.panel.admin.i18n.chat.en_us";

    @Override
    protected String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    protected Set<String> getFileNames() {
        return fileNames;
    }

}
