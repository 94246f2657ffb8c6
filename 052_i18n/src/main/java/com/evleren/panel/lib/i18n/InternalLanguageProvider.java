package com.evleren.panel.lib.i18n;

import com.evleren.panel.lib.i18n.service.LanguageRegistry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to support panel-add-ons and add-ons to deliver their own language files
 * bundled as class path resources.
 */
public abstract class InternalLanguageProvider implements LanguageProvider {
    private static Logger logger = LoggerFactory.getLogger(InternalLanguageProvider.class);

    @Override
    public void load(final LanguageRegistry registry) throws IOException {
        for (final String fileName : getFileNames()) {
            final LanguageFileDescriptor descriptor = LanguageFileDescriptor.parseLanguageFileName(fileName);
            // Dots become slashes, e.g. "com.example.addon" plus "messages_de.properties" gives
            // "com/example/addon/messages_de.properties". ClassLoader resource paths take no
            // leading slash.
            final String resourcePath = getPackageName().replace('.', '/') + "/" + fileName;
            // The runtime subclass's loader is used, so resources are found next to the
            // implementing add-on.
            final ClassLoader loader = getClass().getClassLoader();
            final Properties prop = new Properties();
            // A missing resource gives null, which the reader constructor rejects with
            // NullPointerException. The first failing file ends the loop, and earlier files stay
            // registered.
            try (Reader reader = new InputStreamReader(loader.getResourceAsStream(resourcePath), StandardCharsets.UTF_8)){
                prop.load(reader);
            }
            registry.addLanguage(descriptor.getLanguage(), descriptor.getCountry(), prop.entrySet());
            logger.info("Added language: " + descriptor.getLanguage() + " with Country: " + descriptor.getCountry());
        }
    }

    @Override
    public void unload(final LanguageRegistry registry) throws IOException {
        // Only the file names are parsed, so unloading never reads the resources.
        for (final String fileName : getFileNames()) {
            final LanguageFileDescriptor descriptor = LanguageFileDescriptor.parseLanguageFileName(fileName);
            registry.removeLanguage(descriptor.getLanguage(), descriptor.getCountry());
        }        
    }

    /**
     * Implementing class must override this to include the name of the
     * package of the files.
     * 
     * Package name can also be obtained easily by placing the following line in the main class:
     * <code>
     * public String getPackageName() {
     *  return this.getClass().getPackageName();
     * }
     * </code>
     * 
     * @return the packagename of the implementation.
     */
    protected abstract String getPackageName();

    /**
     * Implementing class has to override this to include all file names with
     * languages.
     * 
     * @return A set of filenames
     */
    protected abstract Set<String> getFileNames();
}
