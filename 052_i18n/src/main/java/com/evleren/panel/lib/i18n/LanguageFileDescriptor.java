/*
 * Turns a language file name into its language and country parts, which the providers use to add
 * and remove whole languages in the registry.
 */
package com.evleren.panel.lib.i18n;

import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LanguageFileDescriptor {
    private String language;
    private String country;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    
    public static LanguageFileDescriptor parseLanguageFileName(final String fileName) {
        final LanguageFileDescriptor descriptor = new LanguageFileDescriptor();

        // Because find is used and the pattern starts with .*, any prefix before messages is
        // accepted; "messages_de-at.properties" yields de and at, while "messages.properties"
        // yields two empty strings, which ExternalLanguageProvider rejects; case is kept as
        // written.
        final Pattern pattern = Pattern.compile(".*messages(?:_([a-zA-Z]{2})(?:\\-([a-zA-Z]{2}))?)?\\.properties");
        final Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            descriptor.setLanguage(matcher.group(1) != null ? matcher.group(1) : "");
            descriptor.setCountry(matcher.group(2) != null ? matcher.group(2) : "");
        } else {
            throw new InvalidParameterException("File name is in invalid format");
        }
        return descriptor;
    }
}
