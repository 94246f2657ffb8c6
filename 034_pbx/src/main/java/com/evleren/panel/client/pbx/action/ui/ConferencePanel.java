/*
 * Builds a fixed 400 by 400 pixel dialog for creating a conference room. It holds a name field, a
 * two-column grid of option checkboxes, an embedded user selection component and Cancel/Create
 * buttons. Each incoming ConferenceRoomProperty is wrapped in a checkbox-backed view whose
 * isSelected reads the live box, and that wrapped list is what the presenter receives on create.
 * Create, by button or Enter, validates the name here and then hands the name and options to
 * ConferencePresenter. Cancel or Escape goes to the inherited cancel listener, and setPresenter
 * must be called before the user can trigger create.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.client.action.ui.ActionPanel;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;

import java.util.ArrayList;
import java.util.List;

public class ConferencePanel extends ActionPanel implements ClientView<ActionPanel, ConferencePanel, ConferencePresenter> {

	private static final long serialVersionUID = -1171751176571735531L;
	private static final String I18N_KEY_NAME_REQUIRED_MESSAGE = "com_evleren_panel_client_pbx_action_ui_ConferencePanel_NameRequiredMessage";
	private static final String I18N_KEY_CREATE_LABEL = "com_evleren_panel_client_pbx_action_ui_ConferencePanel_CreateLabel";
	private static final String I18N_KEY_CANCEL_LABEL = "com_evleren_panel_client_pbx_action_ui_ConferencePanel_CancelLabel";
	private static final String I18N_KEY_OPTIONS_LABEL = "com_evleren_panel_client_pbx_action_ui_ConferencePanel_OptionsLabel";
	private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_client_pbx_action_ui_ConferencePanel_NameLabel";
	private final TextField nameField;
	private final Button cancelButton;
	private final Button createButton;
	private final ClientRootUI rootUI;
	/**
	 * Null until setPresenter runs; createRoom dereferences it without a check.
	 */
	private ConferencePresenter presenter;
	/**
	 * Holds the checkbox-backed wrappers in the same order as the properties passed in, so the
	 * presenter reads current checkbox states rather than the original values.
	 */
	private final List<ConferenceRoomProperty> displayProperties;
	
	public ConferencePanel(final ClientRootUI rootUI, final Component userSelectionPanel, final List<ConferenceRoomProperty> properties) {
		this.rootUI = rootUI;
		setWidth("400px");
		setHeight("400px");
		
		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		
		setContent(mainLayout);
		
		Panel namePanel = new Panel(rootUI.__(I18N_KEY_NAME_LABEL));
		namePanel.addStyleName("light");
		mainLayout.addComponent(namePanel);
		
		HorizontalLayout nameLayout = new HorizontalLayout();
		nameLayout.setWidth("100%");
		namePanel.setContent(nameLayout);
		nameField = new TextField();
		nameField.setWidth("100%");
		nameLayout.addComponent(nameField);
		
		// The row count comes from the PBX model's conference room descriptor count, rounded up to
		// whole pairs: 5 descriptors give 5/2 + 5%2 = 2 + 1 = 3 rows.
		int propNum = rootUI.getModule(PbxModelClientModule.class).getPbxModel().getConfRoomPropertyDescriptors().values().size();
		int rows = propNum/2 + propNum%2;
		
		Panel optionsPanel = new Panel(rootUI.__(I18N_KEY_OPTIONS_LABEL));
		optionsPanel.addStyleName("light");
		mainLayout.addComponent(optionsPanel);
		
		GridLayout optionsLayout = new GridLayout(2, rows);
		optionsPanel.setContent(optionsLayout);
		
		// Lay the option checkboxes out two per row
		int row = 0;
		int col = 0;
		displayProperties = new ArrayList<ConferencePanel.ConferenceRoomProperty>();
		for (ConferenceRoomProperty property : properties) {
			DisplayConferenceRoomProperty displayProperty = new DisplayConferenceRoomProperty(property);
			displayProperties.add(displayProperty);
			optionsLayout.addComponent(displayProperty.getCheckBox(), col, row);
			// The row advances only after column 1 is filled, while col toggles 0,1,0,1. Tracing
			// three properties gives cells (col 0, row 0), (1, 0) and (0, 1).
			row += col == 1 ? 1 : 0;
			col = col == 1 ? 0 : 1;
		}
		
		mainLayout.addComponent(userSelectionPanel);
		// Expand ratio 1 lets the user selection component take all vertical space left over by
		// the name, options and button rows.
		mainLayout.setExpandRatio(userSelectionPanel, 1);
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidth("100%");
		mainLayout.addComponent(buttonLayout);
		
		cancelButton = new Button(rootUI.__(I18N_KEY_CANCEL_LABEL));
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// Expanding the cancel button's cell pushes the create button to the right edge, with both
		// aligned bottom right.
		buttonLayout.setExpandRatio(cancelButton, 1);
		cancelButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event) {
				fireCancelListener();
			}
		});
		
		createButton = new Button(rootUI.__(I18N_KEY_CREATE_LABEL));
		buttonLayout.addComponent(createButton);
		buttonLayout.setComponentAlignment(createButton, Alignment.BOTTOM_RIGHT);
		createButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event) {
				createRoom();
			}
		});
	}
	
	/**
	 * Accepts any non-null, non-empty name, so a name made only of spaces passes. An empty or null
	 * value sets a UserError on the field and the presenter is not called. A valid name first
	 * clears any earlier error.
	 */
	private void createRoom() {
		if (nameField.getValue() != null && !nameField.getValue().equals("")) {
			nameField.setComponentError(null);
			presenter.createRoom(nameField.getValue(), displayProperties);
		} else {
			nameField.setComponentError(new UserError(rootUI.__(I18N_KEY_NAME_REQUIRED_MESSAGE)));
		}
	}
	
	public void cancel() {
		fireCancelListener();
	}

	/**
	 * Enter runs the same validation and create path as the Create button, and Escape matches
	 * Cancel. Other shortcut keys and non-shortcut actions are ignored.
	 */
	public void handleAction(Action action, Object sender, Object target) {
		if (action instanceof ShortcutAction) {
			final ShortcutAction sa = (ShortcutAction) action;
			if (sa.getKeyCode() == ShortcutAction.KeyCode.ENTER) {
				createRoom();
			} else if (sa.getKeyCode() == ShortcutAction.KeyCode.ESCAPE) {
				fireCancelListener();
			}
		}
	}

	public void selectAllFilterText() {
		nameField.selectAll();
	}

	@Override
	public void focus() {
		nameField.focus();
	}
	
	/**
	 * Each time the panel is shown, focus and a full-text selection go to the name field, so
	 * typing replaces any previous name.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			focus();
			selectAllFilterText();
		}
	}

	/**
	 * Read-only view of one conference room option: its label, its on/off state and the id used as
	 * the key in the create request's property map.
	 */
	public interface ConferenceRoomProperty {
		public String getName();
		public Boolean isSelected();
		public String getId();
	}
	
	/**
	 * Ties an option to its checkbox. The box starts at the wrapped property's isSelected value,
	 * later isSelected calls return whatever the user has ticked, and name and id still come from
	 * the wrapped property.
	 */
	private class DisplayConferenceRoomProperty implements ConferenceRoomProperty {

		private final ConferenceRoomProperty conferenceRoomProperty;
		private final CheckBox checkBox;
		
		public DisplayConferenceRoomProperty(final ConferenceRoomProperty conferenceRoomProperty) {
			this.conferenceRoomProperty = conferenceRoomProperty;
			checkBox = new CheckBox(this.conferenceRoomProperty.getName());
			checkBox.setValue(this.conferenceRoomProperty.isSelected());
		}
		
		public CheckBox getCheckBox() {
			return checkBox;
		}
		
		@Override
		public String getName() {
			return conferenceRoomProperty.getName();
		}

		@Override
		public Boolean isSelected() {
			return checkBox.getValue();
		}

		@Override
		public String getId() {
			return conferenceRoomProperty.getId();
		}
	}

	@Override
	public void setPresenter(ConferencePresenter presenter) {
		this.presenter = presenter;
	}
	
	/**
	 * Called from the presenter's allowCreation: false hides the Create button and true shows it.
	 */
	public void canCreateConferenceRoom(final boolean canCreate) {
		createButton.setVisible(canCreate);
	}
}
