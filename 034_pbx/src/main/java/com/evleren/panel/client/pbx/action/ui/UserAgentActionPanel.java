/*
 * Renders the controls one agent has for a single queue: a login/logout button, a pause/unpause
 * button, and a penalty text field with a set button, plus an error label below them.
 * setQueueSelectionItem and refresh read the item's can/is flags to decide which controls sit in
 * the row and which captions they show. Clicks do not change state locally; they forward the
 * requested new state to the presenter, so both the item and the presenter must be set before any
 * click. Pressing Enter inside the penalty field only runs validation. The set button validates
 * and then asks the presenter to apply the number.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.util.Utilities;

public class UserAgentActionPanel extends VerticalLayout implements Action.Handler
{
	private static final long serialVersionUID = -4158300598207233042L;

	/**
	 * These keys are passed through rootUI.__ to get the displayed text.
	 */
	private static final String INVALID_PENALTY_MESSAGE = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_InvalidPenaltyMessage";

	private static final String PENALY_FEILD_SET_BUTTON_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_PenalyFeildSetButtonDescriptionLabel";

	private static final String PENALY_FEILD_SET_BUTTON_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_PenalyFeildSetButtonLabel";

	private static final String PENALY_FEILD_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_PenalyFeildDescriptionLabel";

	private static final String PAUSE_LABEL_DESCRIPTION = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_PauseLabelDescription";

	private static final String UNPAUSE_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_UnpauseDescriptionLabel";

	private static final String PAUSE_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_PauseLabel";

	private static final String UNPAUSE_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_UnpauseLabel";

	private static final String LOGOUT_LABEL_DESCRIPTION = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_LogoutLabelDescription";

	private static final String LOGOUT_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_LogoutLabel";

	private static final String LOGIN_LABEL_DESCRIPTION = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_LoginLabelDescription";

	private static final String LOGIN_LABEL = "com_evleren_panel_client_pbx_action_ui_UserAgentActionPanel_LoginLabel";

	private final HorizontalLayout penaltyLayout;
	private final Button loginButton;
	private final Button pauseButton;

	private final TextField penaltyField;

	private final ClientRootUI rootUI;

	private final Button penaltyButton;

	private final HorizontalLayout mainLayout;

	private final Label errorLabel;
	/**
	 * Stays null until setQueueSelectionItem; the update methods check for null, but the click
	 * listeners read it directly.
	 */
	private UserQueueSelectionPanel.QueueSelectionItem queueSelectionItem;
	/**
	 * Receives every login, pause and penalty request; set through setPresenter.
	 */
	private UserQueueSelectionPresenter presenter;

	/**
	 * Width of the light panel around the penalty field; the field fills 100% of it.
	 */
	private static final String PENALTY_FEILD_WIDTH = "30px";

	public UserAgentActionPanel(ClientRootUI rootUI)
	{
		this.setStyleName("queue-agent-table-item-logged-in");

		this.rootUI = rootUI;

		setWidth("100%");
		setMargin(true);

		addStyleName("agent-action-panel");
		// Holds the controls in the order login, pause, penalty; updateLoginState keeps that order
		// when it removes and re-inserts them.
		mainLayout = new HorizontalLayout();
		mainLayout.setSizeUndefined();
		mainLayout.setMargin(false);
		mainLayout.setSpacing(true);
		addComponent(mainLayout);
		setComponentAlignment(mainLayout, Alignment.MIDDLE_CENTER);

		// Login Button
		{
			loginButton = new Button();
			loginButton.addClickListener(new Button.ClickListener()
			{

				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					// Sends the opposite of the current state, so a logged-in item asks for false
					// (logout); captions change only after the item is updated and refresh runs.
					presenter.loginStatusChangeRequested(queueSelectionItem, !queueSelectionItem.isLoggedIn());

				}
			});
			mainLayout.addComponent(loginButton);
			mainLayout.setComponentAlignment(loginButton, Alignment.MIDDLE_CENTER);
		}

		// Pause Button
		{
			pauseButton = new Button();
			pauseButton.addClickListener(new Button.ClickListener()
			{

				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					// Same toggle as login: a paused item requests false, which means unpause.
					presenter.pauseStatusChangeRequested(queueSelectionItem, !queueSelectionItem.isPaused());

				}
			});
			mainLayout.addComponent(pauseButton);
			mainLayout.setComponentAlignment(pauseButton, Alignment.MIDDLE_CENTER);
		}

		// Penalty Layout
		{
			penaltyLayout = new HorizontalLayout();
			penaltyLayout.setMargin(false);
			penaltyLayout.setSizeUndefined();

			mainLayout.addComponent(penaltyLayout);
			mainLayout.setComponentAlignment(penaltyLayout, Alignment.MIDDLE_CENTER);

			{
				// Penalty
				final Panel panel = new Panel();
				panel.addStyleName("light");
				panel.setWidth(PENALTY_FEILD_WIDTH);
				// Wrapping the field in its own Panel scopes the Enter shortcut from getActions to
				// that panel, so Enter elsewhere does not trigger validation.
				panel.addActionHandler(this);
				penaltyLayout.addComponent(panel);
				penaltyLayout.setComponentAlignment(panel, Alignment.MIDDLE_LEFT);

				final HorizontalLayout penaltyPanelLayout = new HorizontalLayout();
				penaltyPanelLayout.setWidth("100%");
				penaltyPanelLayout.setMargin(false);
				penaltyPanelLayout.setSpacing(false);
				panel.setContent(penaltyPanelLayout);

				penaltyField = new TextField();
				penaltyField.setWidth("100%");
				penaltyField.setDescription(rootUI.__(PENALY_FEILD_DESCRIPTION_LABEL));
				penaltyPanelLayout.addComponent(penaltyField);
			}

			{
				// Penalty button
				penaltyButton = new Button();
				penaltyButton.setCaption(rootUI.__(PENALY_FEILD_SET_BUTTON_LABEL));
				penaltyButton.setDescription(rootUI.__(PENALY_FEILD_SET_BUTTON_DESCRIPTION_LABEL));
				penaltyButton.addClickListener(new Button.ClickListener()
				{

					@Override
					public void buttonClick(Button.ClickEvent event)
					{
						// Validation reports its result only through errorLabel visibility, so the
						// check must come right after it.
						verifyPenaltyCommit();
						if (errorLabel.isVisible())
						{
							return;
						}
						// Parsing happens only after isNumeric accepted the text, e.g. "7" sends 7
						// to the presenter.
						presenter.penaltyChangeRequested(queueSelectionItem, Integer.valueOf(penaltyField.getValue()));

					}
				});
				penaltyLayout.addComponent(penaltyButton);
				penaltyLayout.setComponentAlignment(penaltyButton, Alignment.MIDDLE_LEFT);

			}

		}

		// Added to the outer vertical layout, below mainLayout, and hidden until a penalty value
		// fails validation.
		errorLabel = new Label();
		errorLabel.setVisible(false);
		errorLabel.addStyleName("error-label");
		addComponent(errorLabel);
	}

	/**
	 * Re-reads the current item's flags and values; call it after the item's state changes.
	 */
	public void refresh()
	{
		updateLoginState();

	}

	public TextField getPenaltyField()
	{
		return penaltyField;
	}

	public void setQueueSelectionItem(UserQueueSelectionPanel.QueueSelectionItem queueSelectionItem)
	{
		this.queueSelectionItem = queueSelectionItem;
		updateLoginState();
	}

	/**
	 * buttonCount is the insert position for the next shown control, so the relative order is
	 * kept. Example: canLogin false, canPause true, canSetPenalty true puts pause at 0 and the
	 * penalty group at 1. A control already present is not moved. A null item removes all three.
	 */
	private void updateLoginState()
	{
		int buttonCount = 0;

		if (queueSelectionItem != null && queueSelectionItem.canLogin())
		{
			if (mainLayout.getComponentIndex(loginButton) == -1)
			{
				mainLayout.addComponent(loginButton, buttonCount);
				mainLayout.setComponentAlignment(loginButton, Alignment.MIDDLE_CENTER);
			}
			buttonCount++;
		}
		else
		{
			if (mainLayout.getComponentIndex(loginButton) != -1)
			{
				mainLayout.removeComponent(loginButton);
			}
		}

		if (queueSelectionItem != null && queueSelectionItem.canPause())
		{
			if (mainLayout.getComponentIndex(pauseButton) == -1)
			{
				mainLayout.addComponent(pauseButton, buttonCount);
				mainLayout.setComponentAlignment(pauseButton, Alignment.MIDDLE_CENTER);
			}
			buttonCount++;
		}
		else
		{
			if (mainLayout.getComponentIndex(pauseButton) != -1)
			{
				mainLayout.removeComponent(pauseButton);
			}
		}

		if (queueSelectionItem != null && queueSelectionItem.canSetPenalty())
		{
			if (mainLayout.getComponentIndex(penaltyLayout) == -1)
			{
				mainLayout.addComponent(penaltyLayout, buttonCount);
				mainLayout.setComponentAlignment(penaltyLayout, Alignment.MIDDLE_CENTER);
			}
			buttonCount++;
		}
		else
		{
			if (mainLayout.getComponentIndex(penaltyLayout) != -1)
			{
				mainLayout.removeComponent(penaltyLayout);
			}
		}

		// Clears leftover component errors on every state update.
		penaltyField.setComponentError(null);
		this.setComponentError(null);

		// Button Caption
		updateLoginButton();
		updatePauseButton();
		updatePenaltyField();

		// repaint
		repaintParentPanel();
	}

	private void updateLoginButton()
	{
		// A null item falls through to the logout caption and description.
		if (queueSelectionItem != null && !queueSelectionItem.isLoggedIn())
		{
			loginButton.setCaption(rootUI.__(LOGIN_LABEL));
			loginButton.setDescription(rootUI.__(LOGIN_LABEL_DESCRIPTION));
		}
		else
		{
			loginButton.setCaption(rootUI.__(LOGOUT_LABEL));
			loginButton.setDescription(rootUI.__(LOGOUT_LABEL_DESCRIPTION));

		}
	}

	private void updatePauseButton()
	{
		// When the item is null or logged out, the pause captions keep their previous text.
		if (queueSelectionItem != null && queueSelectionItem.isLoggedIn())
		{
			pauseButton.setCaption(rootUI.__(queueSelectionItem.isPaused() ? UNPAUSE_LABEL : PAUSE_LABEL));
			pauseButton.setDescription(rootUI.__(queueSelectionItem.isPaused() ? UNPAUSE_DESCRIPTION_LABEL : PAUSE_LABEL_DESCRIPTION));
		}

	}

	private void updatePenaltyField()
	{
		if (queueSelectionItem != null && queueSelectionItem.isLoggedIn())
		{
			// Overwrites any unsent text with the item's current penalty, e.g. a penalty of 5
			// becomes "5".
			penaltyField.setValue(String.valueOf(queueSelectionItem.getPenalty()));
		}
	}

	/**
	 * Runs only when a queue selection item is set. An empty or non-numeric value shows the error label and
	 * leaves early; a valid value hides it and clears its text.
	 */
	private void verifyPenaltyCommit()
	{
		if (queueSelectionItem != null)
		{

			final String penaltyValue = penaltyField.getValue();

			// The empty check comes before isNumeric.
			if (penaltyValue.isEmpty() || !Utilities.isNumeric(penaltyValue))
			{

				errorLabel.setValue(rootUI.__(INVALID_PENALTY_MESSAGE));
				errorLabel.setVisible(true);

				repaintParentPanel();

				return;
			}

			errorLabel.setVisible(false);
			errorLabel.setValue("");

			repaintParentPanel();

		}

	}

	/**
	 * Requires the panel to be attached to a ComponentContainer parent, because the cast and the
	 * call run unconditionally on every state update and validation.
	 */
	private void repaintParentPanel()
	{
		ComponentContainer c = (ComponentContainer) getParent();
		c.markAsDirtyRecursive();
	}

	@Override
	public Action[] getActions(Object target, Object sender)
	{
		// A single Enter shortcut with no caption and no modifiers.
		final ShortcutAction enterAction = new ShortcutAction(null, ShortcutAction.KeyCode.ENTER, null);

		return new ShortcutAction[] { enterAction };
	}

	@Override
	public void handleAction(Action action, Object sender, Object target)
	{
		final ShortcutAction sc = (ShortcutAction) action;
		// Enter only validates and shows or hides the error; it never calls the presenter.
		if (sc.getKeyCode() == ShortcutAction.KeyCode.ENTER)
		{
			verifyPenaltyCommit();
		}
	}

	public void setPresenter(UserQueueSelectionPresenter presenter)
	{
		this.presenter = presenter;

	}
}
