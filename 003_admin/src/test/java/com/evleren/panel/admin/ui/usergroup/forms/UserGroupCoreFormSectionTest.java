/*
 * Checks that the user group core form section shows the translated display name in its field but
 * commits the stored name when that field is left unchanged. The section is started, shut down and
 * started again on the same component context before the check. The component context is a proxy
 * that answers every call with one property table, so the section finds the root UI, field group
 * and group under their keys. The root UI's session manager returns a core session that wraps a
 * fresh configuration model.
 */
package com.evleren.panel.admin.ui.usergroup.forms;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.admin.session.AdministrationSessionManager;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The group's core section saves the display name the field group holds.
 */
public class UserGroupCoreFormSectionTest {

	@SuppressWarnings("serial")
	@Test
	public void savingAnUnchangedTranslatedNameAfterARestartKeepsTheStoredName() throws Exception {
		final CoreServerConfigurationModel model = new CoreServerConfigurationModel("core-1");
		final CoreAdministrationSession session = new CoreAdministrationSession() {
			public CoreServerConfigurationModel getConfigModel() { return model; }
		};
		final AdministrationRootUI ui = new AdministrationRootUI() {
			public String __(String key) { return key; }
			// Any key ending in ".Sales_Team" translates to "Vertrieb"; every other key falls back
			// to the default it is given.
			public String __(String key, String defaultValue) { return key.endsWith(".Sales_Team") ? "Vertrieb" : defaultValue; }
			public AdministrationSessionManager getSessionManager() {
				return new AdministrationSessionManager(this) {
					public AdministrationSession getSession(String name) { return session; }
				};
			}
		};
		UserGroupConfiguration group = new UserGroupConfiguration("g1", "Sales Team");
		// The field group is bound straight to the group, so a commit writes into this same
		// object.
		FieldGroup fieldGroup = new FieldGroup(new BeanItem<UserGroupConfiguration>(group));
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", ui);
		properties.put("fieldGroup", fieldGroup);
		properties.put("userGroup", group);
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ComponentContext.class}, (proxy, method, args) -> properties);
		UserGroupCoreFormSection section = new UserGroupCoreFormSection();
		section.startup(context);
		// Shutting down and starting again on the same field group checks that a restart still
		// binds the display name field.
		section.shutdown(context);
		section.startup(context);
		assertEquals("Vertrieb", fieldGroup.getField("displayName").getValue());

		fieldGroup.commit();

		// This passes only if the untouched translation is saved as the stored "Sales Team" rather
		// than as "Vertrieb".
		assertEquals("Sales Team", group.getDisplayName());
	}
}
