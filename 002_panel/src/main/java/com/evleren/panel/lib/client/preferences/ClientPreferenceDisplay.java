/*
 * Surface onto which preference entries are added or removed.
 */
package com.evleren.panel.lib.client.preferences;

public interface ClientPreferenceDisplay {

	void addClientPreference(ClientPreference pref);
	void removeClientPreference(ClientPreference pref);
	
}
