/*
 * A UserConfigurationParameter subtype that adds no state; both constructors only delegate to the
 * parent.
 */
package com.evleren.panel.lib.admin.model;

public class UserConfigurationPreference extends UserConfigurationParameter {

	private static final long serialVersionUID = -8041674752527966541L;

	public UserConfigurationPreference() {
		super();
	}

	public UserConfigurationPreference(UserConfiguration user) {
		super(user);
	}

}
