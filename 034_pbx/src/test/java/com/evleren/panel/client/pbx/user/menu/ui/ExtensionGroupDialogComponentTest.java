/*
 * Checks that saving an extension group from the dialog sends an edit request carrying the group's
 * stored display name, not the translated name the dialog shows. The root UI fixture is wired to
 * dynamic proxies. The PBX model module returns a model holding one group, the request module
 * records each request sent, and the permissions module answers true to each boolean query. The
 * translation hook turns the group's display-name key into a different word, so a dialog that
 * saved the shown text would fail the assertion. find walks the component tree to reach the table
 * and the save button.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.request.extensiongroup.ExtensionGroupEditRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Table;
import com.vaadin.ui.TreeTable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The extension group dialog shows translated group names and saves the groups it edits.
 */
public class ExtensionGroupDialogComponentTest {

	@Test
	public void savingATranslatedGroupKeepsItsStoredName() {
		final User user = new User("u1");
		final ExtensionGroup group = new ExtensionGroup("g1", "Sales");
		group.setOwner(user);
		final PBXModel pbxModel = new PBXModel();
		((BaseIndexedCollection<ExtensionGroup>) pbxModel.getExtensionGroups()).add(group);
		final CoreServerModel coreModel = new CoreServerModel();
		final List<UIRequest> sent = new ArrayList<UIRequest>();
		// Every method of this proxy returns pbxModel, whatever its name or arguments.
		final Object pbx = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PbxModelClientModule.class },
				(proxy, method, args) -> pbxModel);
		final Object requests = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CoreServerRequestClientModule.class }, (proxy, method, args) -> {
					// Each call's first argument is kept as a sent request, so sent grows in call
					// order and the assertion reads the first one.
					sent.add((UIRequest) args[0]);
					return null;
				});
		final Object permissions = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PermissionsClientModule.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
		final Object base = new BaseModelClientModule() {
			public CoreServerModel getCoreModel() { return coreModel; }
		};
		// Exact class matches pick the three proxies or base; any other requested class falls
		// through to the permissions proxy.
		final ClientRootUI rootUI = new ClientRootUIFixture(user, clazz -> clazz == PbxModelClientModule.class ? pbx
				: clazz == CoreServerRequestClientModule.class ? requests : clazz == BaseModelClientModule.class ? base : permissions) {
			private static final long serialVersionUID = 1L;

			public String __(String key, String def) {
				// Only keys ending in ".displayName.Sales" are translated, to "Vendite"; every
				// other key returns its default text.
				return key.endsWith(".displayName.Sales") ? "Vendite" : def;
			}
		};
		// The session always reports its lock as held, so code that checks for the session lock
		// runs in the test thread.
		rootUI.setSession(new VaadinSession(null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean hasLock() { return true; }
		});
		final ExtensionGroupDialogComponent dialog = new ExtensionGroupDialogComponent(rootUI);
		rootUI.addWindow(dialog);

		// The first Table found depth-first; tree tables are skipped by find.
		final Table groups = find(dialog, Table.class, null);
		groups.setValue(Collections.singleton(group));
		// The button is matched by caption, so this fails with a null pointer if the dialog's save
		// caption differs.
		find(dialog, Button.class, "com_evleren_panel_client_pbx_preference_ui_ExtensionGroupDialogComponent_SaveLabel").click();

		// "Sales" is the stored name, while the table showed "Vendite"; the first request must be
		// an edit request carrying the former.
		assertEquals("Sales", ((ExtensionGroupEditRequest) sent.get(0).getRequest()).getExtensionGroup().getDisplayName());
	}

	/**
	 * Depth-first search that returns the component itself when it has the given type, is not a
	 * TreeTable, and has the given caption (a null caption matches any). Otherwise it searches the
	 * children of a container in iteration order and returns the first hit, or null if none.
	 * TreeTable is a subclass of Table, so a search for Table would otherwise stop at a tree
	 * table.
	 */
	private static <T extends Component> T find(Component component, Class<T> type, String caption) {
		if (type.isInstance(component) && !(component instanceof TreeTable) && (caption == null || caption.equals(component.getCaption()))) {
			return type.cast(component);
		}
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				final T found = find(child, type, caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
