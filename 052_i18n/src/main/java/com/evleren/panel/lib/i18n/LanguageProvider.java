package com.evleren.panel.lib.i18n;

import com.evleren.panel.lib.i18n.service.LanguageRegistry;

import java.io.IOException;

/**
 * Implementing classes of interface are to provide a way of loading (and
 * unloading) the respective language files.
 * 
 * This may apply to Add-Ons using their respective language files or File reader
 * which load custom language translations from the file system.
 *
 */
public interface LanguageProvider {

    /**
     * Registers every language this provider supplies. Unload removes the same language and
     * country pairs.
     */
    void load(final LanguageRegistry registry) throws IOException;

    void unload(final LanguageRegistry registry) throws IOException;
}
