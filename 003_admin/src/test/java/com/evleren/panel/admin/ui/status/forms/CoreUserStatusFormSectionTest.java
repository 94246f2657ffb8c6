/*
 * Tests CoreUserStatusFormSection against a FieldGroup bound to a UserStatusConfig bean. The UI
 * translates only keys ending in ".Out_of_Office", and a ComponentContext proxy hands the section
 * the UI, the field group and the status. The first test expects the translated name to be shown,
 * while committing it unchanged keeps the stored name. The second test expects an edit made
 * through a field fetched before a shutdown and restart to still be saved.
 */
package com.evleren.panel.admin.ui.status.forms;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.TextArea;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.admin.session.AdministrationSessionManager;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The core status section saves the status name the field group holds.
 */
public class CoreUserStatusFormSectionTest {

	/**
	 * The status whose name has a translation. Its third argument matches the name of the
	 * descriptor added in the constructor.
	 */
	private final UserStatusConfig status = new UserStatusConfig("s1", "Out of Office", "away", "", -1L, false);
	/**
	 * The BeanItem wraps the status itself, so a commit writes straight into it.
	 */
	private final FieldGroup fieldGroup = new FieldGroup(new BeanItem<UserStatusConfig>(status));
	private final CoreUserStatusFormSection section = new CoreUserStatusFormSection();
	private final ComponentContext context;

	@SuppressWarnings("serial")
	public CoreUserStatusFormSectionTest() {
		final CoreServerConfigurationModel model = new CoreServerConfigurationModel("core-1");
		// Registers the descriptor whose name matches the status, so the model holds that status
		// type.
		model.addUserStatusTypeConfigDescriptor(new UserStatusTypeConfigDescriptor("away", "away", 0));
		final CoreAdministrationSession session = new CoreAdministrationSession() {
			public CoreServerConfigurationModel getConfigModel() { return model; }
		};
		final AdministrationRootUI ui = new AdministrationRootUI() {
			public String __(String key) { return key; }
			// With a default, only keys ending in ".Out_of_Office" get a translation; every other
			// key gets the default back.
			public String __(String key, String defaultValue) { return key.endsWith(".Out_of_Office") ? "Abwesend" : defaultValue; }
			public AdministrationSessionManager getSessionManager() {
				return new AdministrationSessionManager(this) {
					public AdministrationSession getSession(String name) { return session; }
				};
			}
		};
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", ui);
		properties.put("fieldGroup", fieldGroup);
		properties.put("userStatus", status);
		// As in the other tests, the proxy returns the properties table for any method call.
		context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ComponentContext.class}, (proxy, method, args) -> properties);
	}

	@Test
	public void savingAnUnchangedTranslatedNameKeepsTheStoredName() throws Exception {
		section.startup(context);
		// Startup binds the name field, and the field shows the translation, not the stored name.
		assertEquals("Abwesend", fieldGroup.getField("name").getValue());

		fieldGroup.commit();

		// Committing the unchanged translated text must leave the bean's original name in place.
		assertEquals("Out of Office", status.getName());
	}

	@Test
	public void anEditAfterARestartIsSaved() throws Exception {
		section.startup(context);
		// The note field is fetched after the first startup, and that same reference is edited
		// after the restart; its value is expected to reach the bean.
		TextArea note = (TextArea) fieldGroup.getField("note");
		section.shutdown(context);
		section.startup(context);
		note.setValue("back at noon");

		fieldGroup.commit();

		assertEquals("back at noon", status.getNote());
	}
}
