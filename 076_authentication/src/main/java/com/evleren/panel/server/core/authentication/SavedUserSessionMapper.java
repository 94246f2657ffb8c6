/*
 * Declares the database operations for reading, storing and extending saved user sessions.
 */
package com.evleren.panel.server.core.authentication;

import com.evleren.panel.lib.core.model.SavedUserSession;

import java.util.Date;

/**
 * Mapper for {@link com.evleren.panel.lib.core.model.SavedUserSession}s
 */
public interface SavedUserSessionMapper {
    SavedUserSession getSessionByIdentifier(final String identifier);
    void addSession(final SavedUserSession session);
    /**
     * Changes only the expiry of the session with this identifier.
     */
    void updateSessionExpiry(final String identifier, final Date expiresOn);
}
