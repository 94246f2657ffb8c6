package com.evleren.panel.lib.i18n;

import com.evleren.panel.lib.i18n.service.LanguageRegistry;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to support panel-add-ons and add-ons to provide their own language
 * files from a configuration directory on the file system.
 * 
 * The directory will be created for you if necessary, you just need to place
 * the language file.
 * 
 * File names have to be of the schema: messages(_{@code language}(-{@code country})).properties
 * 
 * E.g.:
 *  <ul>
 *      <li>messages_de.properties: German language file</li>
 *      <li>messages_de-at.properties: German language file for Austria</li>
 *  </ul>
 * 
 * A language must be specified, and 'en_us' cannot be overridden.
 */
public abstract class ExternalLanguageProvider implements LanguageProvider {
    private static Logger logger = LoggerFactory.getLogger(ExternalLanguageProvider.class);

    private final Map<LanguageFileDescriptor, Properties> loadedLangauges = new HashMap<>();

    /**
     * Load language files into {@link #loadedLangauges}-{@link Map}
     */
    protected void loadResources() {
		try {
			// A failure here is only logged. The directory listing below then fails and is logged
			// as well, so an IO problem never makes this method throw.
			Files.createDirectories(getConfigPath());
		} catch (IOException e) {
			logger.error("Failed to create directory for path: {} with exception: {}", getConfigPath(), e);
		}

        // Only regular files are read. Subdirectories and symbolic links are skipped because links
        // are not followed.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(getConfigPath(),
                path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))) {
            directoryStream.forEach(path -> {
                // A file name that does not match the pattern throws InvalidParameterException.
                // Nothing here catches it, so it stops the whole scan and leaves this method.
                final LanguageFileDescriptor descriptor = LanguageFileDescriptor.parseLanguageFileName(path.getFileName().toString());
                final Properties prop = new Properties();
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
                    prop.load(reader);
                } catch (IOException | SecurityException ioException) {
					logger.error("Failed to read file: {} with exception: {}", path.getFileName(), ioException);
                }
                // The file is stored even if reading it failed, with whatever was read before the
                // error, which may be nothing.
                loadedLangauges.put(descriptor, prop);
            });
        } catch (IOException ioException) {
			logger.error("Failed to read directory with path: {} with exception: {}", getConfigPath(), ioException);
        }
    }

    @Override
    public void load(final LanguageRegistry registry)
    {
       // Entries are checked as they are registered. A rejected entry throws after earlier entries
       // have already been added to the registry.
       loadedLangauges.forEach((descriptor, prop) -> {
            // The comparison is exact, so only lower-case "en" and "us" are rejected.
            if(descriptor.getLanguage().equals("en") && descriptor.getCountry().equals("us"))
            {
                throw new IllegalArgumentException("Tried to load thirdparty language/country 'en_us', 'en_us' is the default implementation language/country and is not allowed to be overridden.");
            }
            // Both parts are empty only for a plain "messages.properties", because the pattern
            // allows a country only after a language.
            if (descriptor.getLanguage().equals("") && descriptor.getCountry().equals("")) {
                throw new IllegalArgumentException("Tried to load thirdparty without language/country specified, a language/country must be specified.");
            }
            registry.addLanguage(descriptor.getLanguage(), descriptor.getCountry(), prop.entrySet());
            logger.info("Added language: " + descriptor.getLanguage() + " with Country: " + descriptor.getCountry());
        });
    }

    @Override
    public void unload(final LanguageRegistry registry) {
        // Every loaded file is removed, whether or not load reached it.
        loadedLangauges.forEach((descriptor, prop) -> {
            registry.removeLanguage(descriptor.getLanguage(), descriptor.getCountry());                   
        });        
    }

    /**
     * This is called several times per load and should return the same path each time.
     */
    protected abstract Path getConfigPath();
}
