/*
 * Base for chat drivers that take their configuration, user and listener from a component
 * context's properties; the fields stay null until startup has run, and each subclass supplies its
 * own shutdown.
 */
package com.evleren.panel.server.core.chat.driver.service;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.core.model.User;

import org.osgi.service.component.ComponentContext;

public abstract class BaseChatDriver implements ChatDriver {

    protected UserConfiguration config;
    protected User live;
    protected ChatDriverListener chatDriverListener;

    /**
     * The three properties are checked by type in order, and the first one that is missing or of
     * the wrong type aborts with IllegalArgumentException, leaving any earlier fields already set.
     */
    public void startup(ComponentContext context) {
        Object configObj = context.getProperties().get(PARAM_NAME_CONFIG);
        if (configObj instanceof UserConfiguration) {
            this.config = (UserConfiguration) configObj;
        } else {
            throw new IllegalArgumentException("No UserConfiguration provided: " + configObj);
        }
        Object liveObj = context.getProperties().get(PARAM_NAME_LIVE);
        if (liveObj instanceof User) {
            this.live = (User) liveObj;
        } else {
            throw new IllegalArgumentException("No User provided: " + liveObj);
        }
        Object chatDriverListenerObj = context.getProperties().get(PARAM_CHAT_DRIVER_LISTENER);
        if (chatDriverListenerObj instanceof ChatDriverListener) {
            this.chatDriverListener = (ChatDriverListener) chatDriverListenerObj;
        } else {
            throw new IllegalArgumentException("No ChatDriverListener provided: " + chatDriverListenerObj);
        }
    }

    public abstract void shutdown();
}
