package com.evleren.panel.lib.util;

public class Constants 
{
	public static final String MAINTENANCE_TOPIC_NAME = "com.evleren.panel.maintenance";
	public static final String AGENT_CLIENT_ID_PREFIX_PATTERN = "(AGENT\\-\\[.+\\])-Maintenance";
	public static final int CONNECTION_GAURD_TIMEOUT = 30;

	public static final String MTL_REQUEST_ID = "536378e7514d4eb60f96257e909bd5b9";
	public static final String MTL_EVENT_ID = "12132d0cbec9be0169612cb3bf17e606";
	public static final String MTL_REQUEST_TOPIC_NAME = "com.evleren.panel.mtl.request";
	public static final String MTL_TOPIC_NAME = "com.evleren.panel.mtl.event";
	public static final String MTL_DESERIALIZATION_FILTER_KEY = "mtl_deserialize_transport_key";
	public static final int MTL_INTERRUPT_TIMEOUT = 1000;
	public static final int MTL_MODEL_REQUESTER_CHECK_INTERVAL = 10000;
	public static final int MTL_MODEL_REQUESTER_TIMEOUT = 20000;

	//TOKENIZED FILE SERVLET CONSTANTS
	public static final String TOKENIZED_FILE_SERVLET_TOPIC = "com.evleren.server.deployment.tokenizedfileservlet";
	public static final String TOKENIZED_FILE_SERVLET_REQUEST_ID = "com.evleren.panel.server.tokenizedfileservlet.request";
	public static final String TOKENIZED_FILE_SERVLET_BASE_CONNECTION_ID = "com.evleren.server.deployment.tokenizedfileservlet";
	public static final int TOKENIZED_FILE_SERVLET_RECONNECT_TIMEOUT = 5000;
	public static final long TOKENIZED_FILE_SERVLET_TOKEN_TIMEOUT = 900000;

	//EVENT MANAGER CONSTANTS
	public static final int EVENT_MANAGER_INTERRUPT_TIMEOUT = 1000;
	public static final int EVENT_MANAGER_RECONNECT_TIMEOUT = 5000;
	public static final String EVENT_MANAGER_TOPIC = "xom.xmlnamespace.panel.event.topic";

	//REQUEST MANAGER CONSTANTS
	public static final String REQUEST_MANAGER_TOPIC = "com.evleren.panel.request";
	public static final int REQUEST_MANAGER_INTERRUPT_TIMEOUT = 1000;
	public static final int REQUEST_MANAGER_REPLY_TIMEOUT = 10000;
	public static final int REQUEST_MANAGER_RECONNECT_TIMEOUT = 5000;

	//BROKER CONSTANTS
	public static final String BROKER_NAME = "com.evleren.panel.broker";
	public static final String BROKER_BASE_CONNECTION_ID = "com.evleren.panel.broker";
	public static final String BROKER_AUTHENTICATION_PROXY_CONNECTION_ID = "com.evleren.panel.broker";
	public static final String BROKER_MODEL_TRANSPORT_KEY = "com.evleren.panel.broker.model";

	public static final String MESSAGE_DIPATCH_PROXY_DISPATCH_MESSAGE_TYPE_PROPERTY_NAME = "dispatchMessageType";
	public static final String MESSAGE_DIPATCH_PROXY_OUTGOING_MESSAGE_TYPE = "outgoing";
	public static final String MESSAGE_DIPATCH_PROXY_REGISTER_MESSAGE_TYPE = "register";
	public static final String MESSAGE_DIPATCH_PROXY_UNREGISTER_MESSAGE_TYPE = "unregister";
	public static final String MESSAGE_DIPATCH_PROXY_MANAGER_ID_PROPERTY_NAME = "managerId";
	public static final String MESSAGE_DIPATCH_PROXY_LISTENER_ID_POPERTY_NAME = "listenerId";
	public static final String MESSAGE_DIPATCH_PROXY_CONNECTION_ID_POPERTY_NAME = "connectionId";

	public static final String MAIN_SERVER_QUEUE_NAME = "com.evleren.panel.server.queue";
	public static final String MAIN_SERVER_REQUEST_CONNECTION_ID = "com.evleren.panel.server.request";
	public static final String MAIN_SERVER_MTL_CONNECTION_ID = "com.evleren.panel.server.mtl";
	public static final String MAIN_SERVER_REQUEST_ID = "com.evleren.panel.server";
	public static final String MAIN_SERVER_MODULE_MANAGER_REQUEST_ID = "com.evleren.panel.server.module";
	public static final String MAIN_SERVER_CONFIGURATION_MODEL_TRANSPORT_KEY = "com.evleren.panel.server.model.config";
	public static final String MAIN_SERVER_LICENSE_MODEL_TRANSPORT_KEY = "com.evleren.panel.server.model.license";
	public static final String MAIN_SERVER_BASE_CONNECTION_ID = "com.evleren.panel.server";
	public static final String MAIN_SERVER_LICENSE_ACTIVATION_REQUEST_ID = "com.evleren.panel.license.acivate.request";
	public static final String MAIN_SERVER_LICENSE_BIND_REQUEST_ID = "com.evleren.panel.license.acivate.bind";
	public static final String MAIN_SERVER_UPDATE_SHUTDOWN_EVENT_ID = "com.evleren.panel.update.shutdown";
	public static final String MAIN_SERVER_BUNDLE_FILENAME_VERSION_PARSER_REGEX = "_(.+)\\.jar$";
	public static final int MAIN_SERVER_UPDATE_EXIT_CODE = 128;
	public static final int MAIN_SERVER_UPDATE_DOWNLOAD_BUFFER_SIZE = 1024 * 4;
	public static final int MAIN_SERVER_UPDATE_UNZIP_BUFFER_SIZE = 1024 * 4;
	public static final long MAIN_SERVER_UPDATE_CHECK_LIMIT = 10000;
	public static final long MAIN_SERVER_REQUEST_CONTINUATION_TIMEOUT = 1800000;
	
	public static final String MAIN_SERVER_DEFAULT_STATUS_NAME = "Available";
	public static final String MAIN_SERVER_DEFAULT_STATUS_TYPE = "available";
	public static final String MAIN_SERVER_DEFAULT_STATUS_ID = "215734e0-383d-11e2-81c1-0800200c9a66";

	//ADMIN CONSTANTS
	public static final String ADMIN_BASE_CONNECTION_ID = "com.evleren.panel.admin";
	public static final long ADMIN_PUSH_TIMER_RESOLUTION = 500;
	public static final int ADMIN_CONFIGURATION_MODEL_REQUEST_TIMEOUT = 10000;
	public static final int ADMIN_HEART_BEAT_TIMEOUT = 30000;

	//ASTERISK PROXY AGENT CONSTANTS
	public static final String ASTERISK_PROXY_EVENT_CONNECTION_ID = "com.evleren.panel.proxy.asterisk.event";
	public static final String ASTERISK_PROXY_EVENT_TOPIC = "com.evleren.panel.proxy.asterisk.event";

	public static final String ASTERISK_PROXY_REQUEST_QUEUE = "com.evleren.panel.proxy.asterisk.request";
	public static final String ASTERISK_PROXY_REQUEST_CONNECTION_ID = "com.evleren.panel.proxy.asterisk.request";

	public static final String ASTERISK_PROXY_EVENT_ID = "com.evleren.panel.proxy.asterisk.managerevent";
	public static final String ASTERISK_PROXY_REQUEST_ID = "com.evleren.panel.proxy.asterisk.manageraction";

	public static final String ASTERISK_PROXY_MTL_CONNECTION_ID = "com.evleren.panel.proxy.asterisk.mtl";

	public static final String ASTERISK_PROXY_CORE_SERVER_ID_PROPERTY_KEY = "core_server_instances";
	public static final String ASTERISK_PROXY_SERVER_CONNECTION_MODEL_TRANSPORT_KEY = "com.evleren.panel.proxy.asterisk.model";
	public static final int ASTERISK_PROXY_RECONNECT_TIMEOUT = 5000;
	public static final long ASTERISK_PROXY_EVENT_GENERATING_ACTION_TIMEOUT = 5000;
	public static final long ASTERISK_PROXY_ACTION_TIMEOUT = 5000;
	

	//CONFIG MODULE CONSTANTS
	public static final String ASTERISK_VOICEMAIL_CONFIG_MODEL_TRANSPORT_KEY = "com.evleren.panel.asterisk.voicemail.config";
	public static final String ASTERISK_VOICEMAIL_CONFIG_REQUEST_ID = "com.evleren.panel.asterisk.voicemail.config.request";

	public static final String ASTERISK_VOICEMAIL_REQUEST_ID = "com.evleren.panel.asterisk.voicemail.request";
	public static final String ASTERISK_VOICEMAIL_MODEL_TRANSPORT_KEY = "com.evleren.panel.asterisk.voicemail.model";

	public static final String ASTERISK_VOICEMAIL_AGENT_TYPE = "com.evleren.panel.asterisk.voicemail";

	public static final String ASTERISK_RECORDING_CONFIG_MODEL_TRANSPORT_KEY = "com.evleren.panel.asterisk.recording.config";
	public static final String ASTERISK_RECORDING_CONFIG_REQUEST_ID = "com.evleren.panel.asterisk.recording.config.request";

	public static final String ASTERISK_RECORDING_REQUEST_ID = "com.evleren.panel.asterisk.recording.request";
	public static final String ASTERISK_RECORDING_MODEL_TRANSPORT_KEY = "com.evleren.panel.asterisk.recording.model";

	public static final String ASTERISK_RECORDING_AGENT_TYPE = "com.evleren.panel.asterisk.recording";
	
	//ASTERISK DRIVER CONSTANTS
	public static final String ASTERISK_DRIVER_EVENT_CONNECTION_ID = "com.evleren.panel.server.core.asterisk";
	public static final String ASTERISK_DRIVER_REQUEST_CONNECTION_ID = "com.evleren.panel.server.core.asterisk";
	public static final String ASTERISK_DRIVER_CHANNEL_NAME_PARSER_REGEX = "^(?:([a-zA-Z]+)\\/)?(SIP|PJSIP|Local|LOCAL)\\/([^\\<]+)(?:\\<(ZOMBIE|MASQ)\\>)?$";
	public static final String ASTERISK_DRIVER_SIP_CHANNEL_BODY_PARSER_REGEX = "^(.+)(?:\\-(.+))$";
	public static final String ASTERISK_DRIVER_LOCAL_CHANNEL_BODY_PARSER_REGEX = "^(.+)(?:@(.+))(?:\\-(.+))(?:;(.+))$";
	public static final String ASTERISK_DRIVER_MEETME_CLI_PARSER_REGEX = "^([0-9]+)\\s+.+$";
	public static final String ASTERISK_DRIVER_MEETME_USER_CLI_PARSER_REGEX = "^User #: ([0-9]+).*Channel: (\\S+)(.*)([0-9][0-9]:[0-9][0-9]:[0-9][0-9])$";
	public static final int ASTERISK_DRIVER_DIAL_PLAN_RELOAD_DELAY = 2000;
	public static final int ASTERISK_DRIVER_RECONNECT_TIMEOUT = 5000;
	
	public static final int ASTERISK_DRIVER_SERVER_CONNECTION_INITIALIZATION_INTERVAL = 1000;
	public static final int ASTERISK_DRIVER_QUEUE_STATUS_ACTION_INTERVAL = 500;

	//ASTERISK CONFIG CONSTANTS
	public static final String ASTERISK_CONFIG_REQUEST_CONNECTION_ID = "com.evleren.panel.server.core.asterisk.config";
	public static final String ASTERISK_CONFIG_MODULE_NAME = "asterisk";
	public static final String ASTERISK_CONFIG_REQUEST_ID = "com.evleren.panel.server.core.asterisk.config.request";
	public static final String ASTERISK_CONFIG_ADMIN_REQUEST_CONNECTION_ID = "com.evleren.panel.server.core.asterisk.config.admin.request";
	
	//Asterisk Server Values
	public static final String ASTERISK_DRIVER_HOLD_CONTEXT_NAME = "c-x-3-operator-panel-hold";
	public static final String ASTERISK_HOLD_CONTEXT_EXTENSION_NUMBER = "432111";
	public static final String ASTERISK_DYNAMIC_CONF_ROOM_CONTEXT = "c-x-3-operator-panel-meetme";
	public static final String ASTERISK_DYNAMIC_CONF_ROOM_EXTENSION = "432113";
	public static final String ASTERISK_HOLD_CONTEXT_TRACKER_PEER_VARIABLE_NAME = "c-x-3-operator-panel-hold-peer";
	public static final String ASTERISK_HOLD_CONTEXT_TRACKER_PEER_NAME_VARIABLE_NAME = "c-x-3-operator-panel-hold-peer-name";
	public static final String ASTERISK_HOLD_CONTEXT_TRACKER_PEER_NUMBER_VARIABLE_NAME = "c-x-3-operator-panel-hold-peer-number";
	public static final String ASTERISK_HOLD_LAST_EVENT_TIME_TIME_VARIABLE_NAME = "c-x-3-operator-panel-hold-last-event-time";
	public static final String ASTERISK_HOLD_CONTEXT_CLASS_VARIABLE_NAME = "XMLNamespaceMusicOnHoldClass";
	public static final String ASTERISK_CONFROOM_NUMBER_VARIABLE_NAME = "XMLNamespaceMeetMeRoomNumber";
	public static final String ASTERISK_CONFROOM_OPTIONS_VARIABLE_NAME = "XMLNamespaceMeetMeRoomOptions";
	public static final String ASTERISK_LOCAL_ORIGINATION_TRACKER_VARIABLE_NAME = "c-x-3-operator-panel-orig-local-tracker";
	public static final String ASTERISK_PJSIP_AUTO_ANSWER_CONTEXT = "c-x-3-operator-panel-pjsip-auto-answer-redirect";
	public static final String ASTERISK_PJSIP_AUTO_ANSWER_REDIRECT_PEER_VAR_NAME = "CX_AUTOANSWER_REDIRECT_PEER";
	
	//Auto Answer
	public static final String ALERT_INFO_SIP_HEADER_NAME = "Alert-Info";
	public static final String CALL_INFO_SIP_HEADER_NAME = "Call-Info";
	public static final String RING_ANSWER_UPPER_CASE_SIP_HEADER_VALUE = "Ring Answer";
	public static final String RING_ANSWER_LOWER_CASE_SIP_HEADER_VALUE = "ring-answer";
	public static final String ANSWER_AFTER_SIP_HEADER_VALUE = "\\;answer-after=0";
	public static final String ALERT_AUTOANSWER_SIP_HEADER_VALUE = "<http://www.notused.com>\\;info=alert-autoanswer\\;delay=0";
	
	//Barging
	public static final String ASTERISK_BARGE_CONTEXT_NAME = "c-x-3-operator-panel-spy";
	public static final String ASTERISK_VOICEMAIL_APPLICATION_NAME = "VoiceMailMain";
	public static final String ASTERISK_BARGE_EXTENSION = "432117";
	public static final String ASTERISK_BARGE_CHANNEL_VARIABLE_NAME = "XMLNamespaceChanSpyChannel";
	public static final String ASTERISK_BARGE_OPTIONS_VARIABLE_NAME = "XMLNamespaceChanSpyOptions";

	//Voice Mail
	public static final String ASTERISK_VOICE_MAIL_BOX_VARIABLE_NAME = "XMLNamespaceVoiceMailBox";
	public static final String ASTERISK_VOICE_MAIL_FOLDER_VARIABLE_NAME = "XMLNamespaceVoiceMailBoxFolder";
	public static final String ASTERISK_VOICE_MAIL_CONTEXT_VARIABLE_NAME = "XMLNamespaceVoiceMailBoxContext";
	public static final String ASTERISK_VOICE_MAIL_ID_VARIABLE_NAME = "XMLNamespaceVoiceMailID";
	public static final String ASTERISK_VOICE_MAIL_CONTEXT_NAME = "c-x-3-operator-panel-voice-mail";
	public static final String ASTERISK_VOICE_MAIL_EXTENSION = "432112";
	public static final String ASTERISK_VOICE_MAIL_LISTEN_CONTEXT_NAME = "c-x-3-operator-panel-listen-to-voice-mail";
	public static final String ASTERISK_VOICE_MAIL_LISTEN_EXTENSION = "432115";
	public static final String ASTERISK_VOICE_MAIL_PATH_VARIABLE_NAME = "XMLNamespaceVoiceMailPath";
	public static final String ASTERISK_VOICE_MAIL_APP_DATA_PATTERN = "([sS])?([a-zA-Z0-9]+)(@[a-zA-Z0-9]+)?(\\|[a-zA-Z]+)?";
	
	//Recording Listening
	public static final String ASTERISK_RECORDING_LISTEN_CONTEXT_NAME = "c-x-3-operator-panel-listen-to-recording";
	public static final String ASTERISK_RECORDING_LISTEN_EXTENSION = "432118";
	public static final String ASTERISK_RECORDING_PATH_VARIABLE_NAME = "XMLNamespaceRecordingPath";
	public static final String ASTERISK_RECORDING_ID_VARIABLE_NAME = "XMLNamespaceRecordingID";
	public static final String ASTERISK_ORIGINATION_DESTINATION_EXTENSION_VARIABLE_NAME = "XMLNamespaceOrigDestExt";
	
	//CORE SERVER CONSTANTS
	public static final String CORE_SERVER_BASE_CONNECTION_ID = "com.evleren.panel.server.core";
	public static final String CORE_SERVER_MTL_CONNECTION_ID = "com.evleren.panel.core.mtl.connection";
	public static final String CORE_SERVER_MTL_MANAGER_CONNECTION_ID = "com.evleren.panel.core.mtl.manager";

	public static final String CORE_SERVER_REQUEST_CONNECTION_ID = "com.evleren.panel.server.core.request.connection";
	public static final String CORE_SERVER_REQUEST_MANAGER_CONNECTION_ID = "com.evleren.panel.server.core.request.manager";
	public static final String CORE_SERVER_MODULE_NAME = "server";

	public static final String CORE_SERVER_CONFIG_MODEL_TRANSPORT_KEY = "com.evleren.panel.server.core.config.model";
	public static final String CORE_SERVER_CONFIG_REQUEST_ID = "com.evleren.panel.server.core.config.request";
	
	public static final String CORE_SERVER_PERMISSION_CONFIG_REQUEST_ID = "com.evleren.panel.server.core.config.permission.request";

	public static final String CORE_SERVER_MANAGER_REQUEST_ID = "com.evleren.panel.server.core.manager";
	public static final String CORE_SERVER_ACTION_REQUEST_ID = "com.evleren.panel.server.core.action";
	public static final String CORE_SERVER_PBX_ACTION_REQUEST_ID = "com.evleren.panel.server.core.pbx.action";

	public static final String CORE_SERVER_MODEL_TRANSPORT_KEY = "com.evleren.panel.server.core.model";

	public static final String CORE_SERVER_AUTHENTICATION_REQUEST_ID = "com.evleren.panel.server.core.auth";

	public static final long CORE_SERVER_LICENSE_MODEL_WAIT_TIMEOUT = 2000;

	public static final String CORE_SERVER_LICNESE_NOTE_DISMISS_ACTION_REQUEST_ID = "com.evleren.panel.server.core.license.notifications.dismiss.action";

	//CLIENT CONSTANTS
	public static final String CLIENT_BASE_CONNECTION_ID = "com.evleren.panel.client";
	public static final long CLIENT_PUSH_TIMER_RESOLUTION = 500;
	public static final int CLIENT_HEART_BEAT_TIMEOUT = 30000;
	public static final long CLIENT_USER_LOGIN_WAIT_TIMEOUT = 2000;

	//AGENT CONSTANTS
	public static final String AGENT_BASE_CONNECTION_ID = "com.evleren.panel.agent";
	public static final long ASTERISK_AGENT_CONFIG_MODEL_REST_TIMEOUT = 5000;

	//Misc Activemq Constants
	public static final String ADVISORY_TOPIC_NAME = "ActiveMQ.Advisory.Connection";

	//Language
	public static final String LANGUAGE_FILE_NAME_PARSER_REGEX = "messages(?:_([a-zA-Z]{2})(?:\\-([a-zA-Z]{2}))?)?\\.properties";

	//Web SSL
	public static final String DEFAULT_WEB_SSL_KEYSTORE_FILENAME = "defaultssl.ks";
	public static final String DEFAULT_WEB_SSL_KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
	public static final String DEFAULT_WEB_SSL_KEYSTORE_KEY_PASSWORD = "<KEY_PASSWORD>";
	public static final String DEFAULT_WEB_SSL_KEYSTORE_CERT_ALIAS = "websslcert";

	//File System Paths
	public static final String INSTALL_PATH_PROPERTY_NAME = "com.evleren.panel.path.install";
	public static final String CONF_PATH_PROPERTY_NAME = "com.evleren.panel.path.conf";
	public static final String MODULES_PATH_PROPERTY_NAME = "com.evleren.panel.path.modules";

	//License Activation Values
	public static final String LICENSE_ACTIVATION_PROPERTY_MODEL_TRANSPORT_KEY = "com.evleren.panel.server.core.license.activation.properties.";

	//Rest api constants
	public static final String REST_CORE_SERVER_MODEL_COLLECT_PROP_NAME = "com.evleren.panel.core.model.collection";
	public static final String REST_CORE_SERVER_MODEL_PROP_NAME = "com.evleren.panel.core.model";
	public static final String REST_CORE_SERVER_ID_PROP_NAME = "com.evleren.panel.core.id";

	public static final String REST_USER_LOGIN_PROP_NAME = "com.evleren.panel.core.user.login";
	public static final String REST_USER_PROP_NAME = "com.evleren.panel.core.user";
	public static final String REST_USER_STATUS_PROP_NAME = "com.evleren.panel.core.user.status";
}
