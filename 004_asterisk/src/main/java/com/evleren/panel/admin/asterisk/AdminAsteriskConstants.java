package com.evleren.panel.admin.asterisk;

/**
 * The group name prefix ends in a dot, so keys are appended to it directly.
 */
public interface AdminAsteriskConstants {

    /**
     * Prefix of the translation keys for extension group display names.
     */
    String EXTENSTION_GROUP_NAME_TRANSLATION_PREFIX = "com.evleren.panel.admin.asterisk.extension.group.displayName.";
}
