/*
 * Callback contract through which CDRDriver reports each factory it installs or drops for a PBX
 * server; the removal call can pass a null factory.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;

import org.apache.ibatis.session.SqlSessionFactory;

public interface CDRDriverListener {

    void asteriskPBXServerCDRConnectionAdded(
            AsteriskPbxServerConfiguration server, SqlSessionFactory factory);

    void asteriskPBXServerCDRConnectionRemoved(
            AsteriskPbxServerConfiguration server, SqlSessionFactory factory);
}
