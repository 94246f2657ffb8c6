package com.evleren.panel.server.core.chat.xmpp.util;

import com.evleren.panel.lib.admin.chat.xmpp.model.XMPPProfileConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;

/**
 * Utilities for the XMPP chat driver.
 * 
 */
public class XMPPUtilities
{   
    /**
     * Load the XMPP configuration.
     * @param userConfiguration specific user configuration
     * @return the XMPP configuration user configuration parameter
     */
    public static UserConfigurationParameter loadXMPPUserConfigParam(UserConfiguration userConfiguration)
    {
        // Get the XMPP user configuration
        UserConfigurationParameter userConfigurationParameter =
                userConfiguration.getParameters().get("key", "com.evleren.panel.chat.xmpp.config.login");
        
        // If there isn't one make a default one
        if (userConfigurationParameter == null)
        {
            // The default uses empty strings and port -1, which the driver treats as "unset".
            // Global values then apply, and no connection starts until a username and password are
            // filled in.
            XMPPProfileConfiguration xmppProfileConfig = new XMPPProfileConfiguration();
            xmppProfileConfig.setUserConfigurationId(userConfiguration.getId());
            xmppProfileConfig.setServerHost("");
            xmppProfileConfig.setServerPort(-1);
            xmppProfileConfig.setDomain("");
            xmppProfileConfig.setResource("");
            xmppProfileConfig.setPassword("");
            xmppProfileConfig.setUsername("");
            
            userConfigurationParameter = new UserConfigurationParameter(userConfiguration);
            userConfigurationParameter.setKey("com.evleren.panel.chat.xmpp.config.login");
            userConfigurationParameter.setValue(xmppProfileConfig);
            // The default is stored on the configuration, so later loads find and return this same
            // parameter.
            userConfiguration.addParameter(userConfigurationParameter);
        }   
        
        return userConfigurationParameter;     
    }
}
