/*
 * Bean for a configurationUpdate message: the message name is a static value shared by all
 * instances, and the caller sets the configuration payload.
 */
package com.evleren.panel.client.desktop.ws.message;

import com.evleren.panel.lib.desktop.model.DesktopConfigModel;

public class ConfigurationUpdateMessage {

    private static String message = "configurationUpdate";
    
    private DesktopConfigModel configuration;

    public String getMessage() {
        return message;
    }

    public DesktopConfigModel getConfiguration() {
        return configuration;
    }

    public void setConfiguration(DesktopConfigModel configuration) {
        this.configuration = configuration;
    }
}
