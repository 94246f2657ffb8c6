package com.evleren.panel.admin.session;

/**
 * Indicates a AdministrationSession instance is not available for the request given.
 */
public class SessionNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = -5147258201657330311L;

    /**
     * Unchecked, so callers such as loadAllSessions catch it by choice.
     */
    public SessionNotAvailableException() {
        super();
    }

}
