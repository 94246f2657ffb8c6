/*
 * Checks that the CDR database connection string is a MySQL JDBC URL whose password is
 * percent-encoded.
 */
package com.evleren.panel.lib.admin.asterisk.model.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsteriskPbxServerConfigurationTest {

	@Test
	public void cdrCredentialsAreEncodedInConnectionString() {
		AsteriskPbxServerConfiguration pbx = new AsteriskPbxServerConfiguration("pbx", 5038, "admin", "pw");
		pbx.setCdrHost("db");
		pbx.setCdrPort(3306);
		pbx.setCdrName("asteriskcdrdb");
		pbx.setCdrUsername("cdr");
		// The & and # in this password would otherwise split the query string, so they must appear
		// as %26 and %23.
		pbx.setCdrPassword("a&b#c");
		assertEquals("jdbc:mysql://db:3306/asteriskcdrdb?user=cdr&password=a%26b%23c&autoReconnect=true",
				pbx.createCDRConnectionString());
	}
}
