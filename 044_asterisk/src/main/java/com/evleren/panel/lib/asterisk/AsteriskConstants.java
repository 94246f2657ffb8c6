package com.evleren.panel.lib.asterisk;

public class AsteriskConstants {

    // Key for class property extension collection
    public static final String USER_CONFIG_PARAM_EXT_COLLECTION = "com.evleren.panel.asterisk.user.config.param.ext_collection";
    // Key for class property shared recording extension collection
    public static final String USER_CONFIG_PARAM_SHARED_REC_EXT_COLLECTION = "com.evleren.panel.asterisk.user.config.param.shared_rec_ext_collection";

    // Pattern to match line output from asterisk console presence state is
    // calculated using regex object
    public static final String PRESENCE_STATE_CLI_RESULT_LINE_PATTERN = "([a-zA-Z]+):\\s'(.*)'";
    /**
     * Letters, a slash, then letters or digits. There are no anchors, so find() can match inside a
     * longer string.
     */
    public static final String PRESENCE_STATE_HINT_PEER_PATTERN = "[a-zA-Z]+/[a-zA-Z0-9]+";
    /**
     * Shared length threshold for alternate phone number matching.
     */
    public static final int MINIMUM_ALT_PHONE_NUMBER_MATCH_LENGTH = 7;
    public static final String FREEPBX_CONF_PATH = "/etc/freepbx.conf";
    public static final String IS_FREEPBX_LICENSE_PROPERTY_NAME = "isFreePBX";

}
