package com.evleren.panel.lib.pbx;

/**
 * Common Constants used by the PBX classes
 */
public class PbxConstants {
    /**
     * USER_PARAM_DEFAULT_EXT refers to the {@link com.evleren.panel.lib.pbx.model.Extension Extension} of a {@link com.evleren.panel.lib.core.model.User User}
     * for the default {@link com.evleren.panel.lib.core.model.User User} parameter.
     */
    public static final String USER_PARAM_DEFAULT_EXT = "com.evleren.panel.pbx.user.param.default_ext";

    /**
     * USER_PARAM_EXT_COLLECTION refers to a collection of {@link com.evleren.panel.lib.pbx.model.Extension Extensions} for
     * the extension collection parameter of a {@link com.evleren.panel.lib.core.model.User User}.
     */
    public static final String USER_PARAM_EXT_COLLECTION = "com.evleren.panel.pbx.user.param.ext_collection";

    /**
     * USER_PARAM_SHARED_REC_EXT_COLLECTION refers to a collection of {@link com.evleren.panel.lib.pbx.model.Extension Extensions} for
     * the shared recording extensions parameter of a {@link com.evleren.panel.lib.core.model.User User}.
     */
    public static final String USER_PARAM_SHARED_REC_EXT_COLLECTION = "com.evleren.panel.pbx.user.param.shared_rec_ext_collection";

    /**
     * USER_PARAM_SET_DEFAULT_EXT refers to the currently signed in agent extension
     */
    public static final String USER_PARAM_SET_DEFAULT_EXT = "com.evleren.panel.pbx.user.param.set_default_ext";

    /**
     * USER_PARAM_PHONE_NUMBER_CS_COLLECTION refers to a collection of {@link com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer PhoneNumberCallSegmentContainers} for
     * the PhoneNumber-CallSegment Collection parameter.
     */
    public static final String USER_PARAM_PHONE_NUMBER_CS_COLLECTION = "com.evleren.panel.pbx.user.param.phone_number_cs_collection";

    /**
     * USER_PARAM_CALL_SETTINGS refers to the {@link com.evleren.panel.lib.pbx.model.UserCallSettings UserCallSettings}  for
     * the default {@link com.evleren.panel.lib.core.model.User User} parameter.
     */
    public static final String USER_PARAM_CALL_SETTINGS = "com.evleren.panel.pbx.user.param.call_settings";

    /**
     * Plain string used as a variable name. Changing it stops matching any value already stored
     * under the old name.
     */
    public static final String ASTERISK_PARKED_BY_NAME_VARIABLE_NAME = "c-x-3-operator-panel-parked-by-name";

    public static final String ASTERISK_PARKED_BY_NUMBER_VARIABLE_NAME = "c-x-3-operator-panel-parked-by-number";

    /**
     * Character class matching everything except digits, '*', '#' and '+'. Replacing matches with
     * "" turns "+1 (555) 010-2030" into "+15550102030" and keeps "*72#" intact.
     */
    public static final String EXTERNAL_NUMBER_FILTER = "[^0-9*#+]";

    /**
     * Keeps only the digits of a phone number, with no extra data like * or # that might be used in sip strings
     */
    public static final String EXTERNAL_NUMBER_FILTER_FULL = "[^0-9]";

    /**
     * Name of the default extension style.
     */
    public static final String STYLE_NAME_DEFAULT_EXT = "ext-default";

    /**
     * Name of the 'DefaultExtension' XML element in a 'User' XML element for the pbx bundle
     */
    public static final String XML_ELEM_DEFAULT_EXT = "DefaultExtension";

    /**
     * Name of the 'CanSetDefaultExtension' XML element in a 'User' XML element for the pbx bundle
     */
    public static final String XML_ELEM_CAN_SET_DEFAULT_EXT = "CanSetDefaultExtension";

    /**
     * Name of the 'CallSettings' XML element in a 'User' XML element for the pbx bundle
     */
    public static final String XML_ELEM_CALL_SETTINGS = "CallSettings";

    /**
     * Name of the 'TransferType' XML element in a 'User' XML element for the pbx bundle
     */
    public static final String XML_ELEM_TRANSFER_TYPE = "TransferType";
    
    /**
     * Name of the 'SharedRecordingExtensions' XML element in a 'User' XML element for the pbx bundle
     */
    public static final String XML_ELEM_SHARED_REC_EXTS = "SharedRecordingExtensions";

    /**
     * Factory names are looked up by exact string, so each must stay distinct from the others.
     */
    public static final String FACTORY_NAME_VOICEMAIL_NOTIFICATION = "com.evleren.panel.pbx.notification.voicemail";

    public static final String FACTORY_NAME_INCOMING_CALL_NOTIFICATION = "com.evleren.panel.pbx.notification.incoming_call";

    /**
     * Request ids are compared by exact string, so the configuration and settings requests must
     * keep different values.
     */
    public static final String FREEPBX_CONFIG_REQUEST_ID = "com.evleren.panel.freepbx.configuration.request";

    public static final String PBX_SETTINGS_REQUEST_ID = "com.evleren.panel.pbx.settings.request";

    /**
     * Property names for REST model types. Each value is unique so that a lookup by name resolves
     * to a single type.
     */
    public final static String REST_EXTENSION_PROP_NAME = "com.evleren.panel.pbx.extension";
    public final static String REST_AGENT_PROP_NAME = "com.evleren.panel.pbx.agent";
    public final static String REST_CALL_SEGMENT_PROP_NAME = "com.evleren.panel.pbx.callSegment";
    public final static String REST_DEVICE_PROP_NAME = "com.evleren.panel.pbx.device";
    public final static String REST_EXT_CALL_SEGMENT_PROP_NAME = "com.evleren.panel.pbx.extendedCallSegment";
    public final static String REST_QUEUE_PROP_NAME = "com.evleren.panel.pbx.queue";
    public final static String REST_STAT_PROP_NAME = "com.evleren.panel.pbx.statistic";
    public final static String REST_CONFERENCE_ROOM_PROP_NAME = "com.evleren.panel.pbx.conference";

}
