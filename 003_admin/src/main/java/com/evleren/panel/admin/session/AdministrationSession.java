package com.evleren.panel.admin.session;

import com.evleren.panel.admin.AdministrationRootUI;

import java.util.Map;

/**
 * Describes the properties for every AdministrationSession.
 */
public interface AdministrationSession {

    // ------------------- Properties
    static final String PROPERTY_ROOT_UI = "rootUI";

    static final String PROPERTY_COMM = "comm";

    /**
     * These keys, with PROPERTY_ROOT_UI, name the properties newSession hands to each session
     * instance.
     */
    static final String PROPERTY_CORE_SERVER = "coreServer";

    // ------------------- Getters
    AdministrationRootUI getRootUI();

    // ------------------- Lifecycle
    /** Activation of the session's component, with the properties newSession hands in. */
    void startup(Map<String, Object> properties) throws Exception;

    /** Deactivation of the session's component. */
    void shutdown();

}
