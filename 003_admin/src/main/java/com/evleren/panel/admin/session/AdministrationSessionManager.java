/*
 * Caches one session per factory name for a single root UI, building each lazily through the
 * session factory and dropping it once its factory disappears.
 */
package com.evleren.panel.admin.session;

import com.evleren.panel.admin.AdministrationRootUI;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages configuration of required AdministrationSession instances.
 */
public class AdministrationSessionManager {

    private static final Logger logger = LoggerFactory
            .getLogger(AdministrationSessionManager.class);

    private final AdministrationRootUI app;
    /**
     * Plain HashMap guarded by the synchronized getSession and clearSessions, and loadAllSessions
     * reaches it only through getSession.
     */
    private final Map<String, AdministrationSession> sessions = new HashMap<String, AdministrationSession>();

    public AdministrationSessionManager(AdministrationRootUI app) {
        this.app = app;
    }

    public void loadAllSessions() {
        for (String name : AdministrationSessionFactory.getFactoryNames()) {
            try {
                // A factory can vanish between listing its name and this lookup, so that case is
                // ignored, while any other error is logged and the loop goes on to the next name.
                getSession(name);
            } catch (SessionNotAvailableException e) {
                // Nothing to do.
            } catch (Throwable e) {
                logger.error("Exception pre-loading session: ", e);
            }
        }
    }

    public synchronized AdministrationSession getSession(String name)
            throws SessionNotAvailableException {

        // If there is no session factory with the name
        if (AdministrationSessionFactory.containsFactory(name) == false) {

            // Remove it forcefully (to handle inconsistencies) and throw an exception
            AdministrationSession removed = this.sessions.remove(name);
            // Disposes the cached session whose factory is gone, so a factory registered later
            // under the same name gets a fresh session.
            if (removed != null) {
                AdministrationSessionFactory.shutdownSession(removed);
            }
            throw new SessionNotAvailableException();
        }

        if (this.sessions.containsKey(name) == false) {
            logger.debug("{}: Building new session [name={}]", this.app, name);
            this.sessions.put(name,
                    AdministrationSessionFactory.newSession(this.app, this.app
                            .getActiveCoreServer(), name));
            logger.debug("{}: Session built [name={}]", this.app, name);
        }
        return this.sessions.get(name);
    }

    public synchronized void clearSessions() {
        for (AdministrationSession session : this.sessions.values()) {
            AdministrationSessionFactory.shutdownSession(session);
        }
        this.sessions.clear();
    }

}
