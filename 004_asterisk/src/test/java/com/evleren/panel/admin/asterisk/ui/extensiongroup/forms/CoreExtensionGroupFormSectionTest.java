/*
 * Checks that the core extension group form section, given a copy of a stored group bound to a
 * field group, shows the translated group name but commits the stored name when the field is left
 * unchanged. The stored group is added to an Asterisk configuration model that the session
 * returns, so the model the session serves holds the original while the field group edits the
 * copy. The component context proxy answers every call with one property table that holds the root
 * UI, the field group and the group under their keys.
 */
package com.evleren.panel.admin.asterisk.ui.extensiongroup.forms;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.admin.session.AdministrationSessionManager;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The core extension group section saves the group name the field group holds.
 */
public class CoreExtensionGroupFormSectionTest {

	@SuppressWarnings("serial")
	@Test
	public void savingAnUnchangedTranslatedNameKeepsTheStoredName() throws Exception {
		final AsteriskConfigurationModel model = new AsteriskConfigurationModel("core-1");
		AsteriskExtensionGroupConfiguration stored = new AsteriskExtensionGroupConfiguration("g1", "Sales Team");
		model.addExtensionGroup(stored);
		final AsteriskAdministrationSession session = new AsteriskAdministrationSession() {
			public AsteriskConfigurationModel getConfigurationModel() { return model; }
		};
		final AdministrationRootUI ui = new AdministrationRootUI() {
			public String __(String key) { return key; }
			// Only keys ending in ".Sales_Team" translate, to "Vertrieb"; any other key returns
			// the default it is given.
			public String __(String key, String defaultValue) { return key.endsWith(".Sales_Team") ? "Vertrieb" : defaultValue; }
			public AdministrationSessionManager getSessionManager() {
				return new AdministrationSessionManager(this) {
					public AdministrationSession getSession(String name) { return session; }
				};
			}
		};
		// the edit screen hands the section a copy and binds the field group to it
		AsteriskExtensionGroupConfiguration group = (AsteriskExtensionGroupConfiguration) stored.copy();
		FieldGroup fieldGroup = new FieldGroup(new BeanItem<AsteriskExtensionGroupConfiguration>(group));
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", ui);
		properties.put("fieldGroup", fieldGroup);
		// This section receives its group under the "extGroup" key.
		properties.put("extGroup", group);
		new CoreExtensionGroupFormSection().startup((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ComponentContext.class}, (proxy, method, args) -> properties));
		// The section is started once here; the restart case is covered only for the user group
		// section.
		assertEquals("Vertrieb", fieldGroup.getField("displayName").getValue());

		fieldGroup.commit();

		// The check runs on the copy the field group committed into.
		assertEquals("Sales Team", group.getDisplayName());
	}
}
