/*
 * Base layout for a per-extension settings window: a header combo box listing the current user's
 * extensions, a content area for subclasses, and Cancel and Save buttons. Extensions enter and
 * leave the combo box through collection change events from
 * ClientPbxUtilities.listenForExtensions, registered on attach and removed on detach. Changes to a
 * listed extension's name or number update its caption. Selecting an extension while attached
 * calls the abstract setExtension; Save or Enter calls the abstract commit, while Cancel or Escape
 * removes the window. Subclasses fill contentLayout and implement both methods.
 */
package com.evleren.panel.client.pbx.user.menu.ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.Extension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class ExtensionSettingsDialog
extends VerticalLayout
implements
CollectionChangeListener,
PropertyChangeListener,
Property.ValueChangeListener,
Action.Handler {

	private static final String EXTENSION_LABEL = "com_evleren_panel_client_pbx_preference_ui_ExtensionSettingsDialog_ExtensionLabel";
	private static final String EXTENSION_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_preference_ui_ExtensionSettingsDialog_ExtensionDescriptionLabel"; 

	private static final long serialVersionUID = 1L;

	protected ClientRootUI rootUI;

	protected Window window;

	/**
	 * Backing container of the combo box; the Extension beans themselves are the item ids, and the
	 * container is kept sorted by displayName.
	 */
	private final BeanItemContainer<Extension> extensionData;

	protected PbxModelClientModule pbxModel;

	protected VerticalLayout contentLayout;

	private final ComboBox extensionComboBox;

	/**
	 * Gates valueChange: true only between attach and detach, so selections made while the layout
	 * is not attached never reach setExtension.
	 */
	private boolean setValue = false;

	public ExtensionSettingsDialog(ClientRootUI app, Window window) {
		super();

		rootUI = app;
		this.window = window;

		setSizeFull();

		pbxModel = app.getModule(PbxModelClientModule.class);

		extensionData = new BeanItemContainer<Extension>(Extension.class);

		/*
		 * 
		 * Header layout.
		 * 
		 */

		HorizontalLayout headerLayout = new HorizontalLayout();
		headerLayout.setMargin(true);
		headerLayout.setSpacing(true);
		headerLayout.setWidth("100%");
		addComponent(headerLayout);

		// Label.
		Label extensionLabel = new Label(app.__(EXTENSION_LABEL));
		extensionLabel.setSizeUndefined();
		headerLayout.addComponent(extensionLabel);
		headerLayout.setExpandRatio(extensionLabel, 1.0f);
		headerLayout.setComponentAlignment(extensionLabel, Alignment.MIDDLE_RIGHT);

		// ComboBox.
		extensionComboBox = new ComboBox();
		extensionComboBox.setNullSelectionAllowed(false);
		extensionComboBox.setSizeUndefined();
		extensionComboBox.setDescription(app.__(EXTENSION_DESCRIPTION_LABEL));
		extensionComboBox.setImmediate(true);
		// Captions come from setItemCaption in updateExtensionCaption rather than from a bean
		// property.
		extensionComboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
		extensionComboBox.setNewItemsAllowed(false);
		extensionComboBox.setSizeUndefined();
		// With text input and new items disabled, the user can only pick one of the listed
		// extensions.
		extensionComboBox.setTextInputAllowed(false);
		extensionComboBox.addValueChangeListener(this);
		extensionComboBox.setContainerDataSource(extensionData);

		headerLayout.addComponent(extensionComboBox);

		contentLayout = new VerticalLayout();
		contentLayout.setSizeFull();
		contentLayout.setMargin(true);
		addComponent(contentLayout);
		setExpandRatio(contentLayout, 1.0f);

		/*
		 * 
		 * Buttons.
		 * 
		 */
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSizeUndefined();
		buttonLayout.setWidth("100%");
		buttonLayout.setMargin(true);
		addComponent(buttonLayout);

		// Cancel.
		Button cancelButton = new Button(app.__("com_evleren_panel_client_pbx_preference_ui_ExtensionSettingsDialog_CancelButtonLabel"));
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setExpandRatio(cancelButton, 1.0f);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
		// Cancel removes the window from the UI without calling commit.
		cancelButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				app.removeWindow(window);
			}
		});

		// Save.
		Button saveButton = new Button(app.__("com_evleren_panel_client_pbx_preference_ui_ExtensionSettingsDialog_SaveButtonLabel"));
		buttonLayout.addComponent(saveButton);
		saveButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				commit();
			}
		});

		// Registers getActions and handleAction on the window so that Escape and Enter work
		// anywhere inside it.
		window.addActionHandler(this);
	}

	/**
	 * setValue is raised before the first item is selected so that this selection reaches
	 * setExtension. The first item is the one with the lowest displayName, and nothing is selected
	 * while the container is still empty.
	 */
	@Override
	public void attach() {
		super.attach();
		ClientPbxUtilities.listenForExtensions(rootUI.getCurrentUser(), this);
		setValue = true;
		Extension extension = extensionData.firstItemId();
		if (extension != null)
			extensionComboBox.setValue(extension);
	}

	@Override
	public void detach() {
		super.detach();
		setValue = false;
		ClientPbxUtilities.unlistenForExtensions(rootUI.getCurrentUser(), this);
	}

	/**
	 * Adds the bean, gives it a caption, listens for name and number changes, then re-sorts;
	 * removeExtension undoes the listeners and removes the item.
	 */
	private void addExtension(Extension extension) {
		extensionData.addBean(extension);
		updateExtensionCaption(extension);
		extension.addPropertyChangeListener("extensionNumber", this);
		extension.addPropertyChangeListener("displayName", this);
		extensionData.sort(new Object[]{"displayName"}, new boolean[]{true});
	}

	private void removeExtension(Extension extension) {
		extension.removePropertyChangeListener("extensionNumber", this);
		extension.removePropertyChangeListener("displayName", this);
		extensionData.removeItem(extension);
	}

	/**
	 * The caption is the name followed by the number in angle brackets, so Reception and 201 give
	 * "Reception <201>". The container is re-sorted because a displayName change can move the
	 * item.
	 */
	private void updateExtensionCaption(Extension extension) {
		extensionComboBox.setItemCaption(extension, extension.getDisplayName()
			+ " <" + extension.getExtensionNumber() + ">");
		extensionData.sort(new Object[]{"displayName"}, new boolean[]{true});
	}

	protected abstract void commit();

	protected abstract void setExtension(Extension extension);

	/**
	 * Any event type other than ADD is handled as a removal.
	 */
	@Override
	public void collectionChange(CollectionChangeEvent event) {
		Extension extension = (Extension) event.getValue();
		if (event.getType() == CollectionChangeEvent.Type.ADD)
			addExtension(extension);
		else
			removeExtension(extension);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		updateExtensionCaption((Extension) event.getSource());
	}

	/**
	 * Forwards the combo box's current value, not the event's, and only while setValue is true.
	 */
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (setValue)
			setExtension((Extension) extensionComboBox.getValue());
	}

	/**
	 * Both shortcuts have empty captions and no modifiers; handleAction tells them apart by key
	 * code.
	 */
	@Override
	public Action[] getActions(Object target, Object sender) {
		return new Action[] {
				new ShortcutAction("", null, ShortcutAction.KeyCode.ESCAPE, null),
				new ShortcutAction("", null, ShortcutAction.KeyCode.ENTER, null)
		};
	}

	/**
	 * Escape removes the window and Enter calls commit, matching the Cancel and Save buttons.
	 */
	@Override
	public void handleAction(Action action, Object sender, Object target) {
		ShortcutAction shortcutAction = (ShortcutAction) action;
		if (shortcutAction.getKeyCode() == ShortcutAction.KeyCode.ESCAPE)
			rootUI.removeWindow(window);
		if (shortcutAction.getKeyCode() == ShortcutAction.KeyCode.ENTER)
			commit();
	}
}
