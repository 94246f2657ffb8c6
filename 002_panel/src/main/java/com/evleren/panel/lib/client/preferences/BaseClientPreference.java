/*
 * Orders preferences by ascending sort order, so lower getSortOrder values sort first.
 */
package com.evleren.panel.lib.client.preferences;

public abstract class BaseClientPreference implements ClientPreference {

	@Override
	public int compareTo(ClientPreference other) {
		return this.getSortOrder() - other.getSortOrder();
	}

}
