/*
 * Shows a modal window for setting one agent's penalty in a queue, pre-filled with the agent's
 * current "penalty" statistic and accepting only a non-negative integer. Set validates the form,
 * sends a penalty request asynchronously and closes; Cancel just closes. The constructor registers
 * on the queue's "agent" collection and close unregisters, so the window also closes itself when
 * that agent leaves the queue, and every exit path goes through close.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.data.Validator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPenaltyRequest;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class AgentPenaltyDialog extends Window implements CollectionChangeListener {
	private ClientRootUI rootUI = null;
	private Queue queue = null;
	private Agent agent = null;

	// The text field holding the penalty value
	private TextField field;

	private static final Logger logger = LoggerFactory.getLogger(AgentPenaltyDialog.class);

	/**
	 * Accepts only a String that parses as an int of zero or more: "5" passes, while "-1", "abc",
	 * "2.5" or a number beyond int range fail. A negative value's exception is thrown inside the
	 * try, caught by the catch and rethrown with the same message key.
	 */
	private class AgentPenaltyValidator implements Validator {
		private static final long serialVersionUID = 1L;

		@Override
		public void validate(Object value) throws InvalidValueException {
			// Check String
			if (!(value instanceof String))
				throw new InvalidValueException(rootUI.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_InvalidAgentPenaltyMessage"));
			// Try to Parse It
			try {
				Integer num = Integer.parseInt((String) value);

				// Fail if the Number is Negative
				if (num < 0)
					throw new InvalidValueException(rootUI.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_AgentPenaltyNonNumericMessage"));
			} catch (Exception e) {
				throw new InvalidValueException(rootUI.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_AgentPenaltyNonNumericMessage"));
			}

		}
	};

	private static final long serialVersionUID = 1L;
	private static final String FIELD_WIDTH = "7em";

	public AgentPenaltyDialog(final ClientRootUI rootUI, final Queue queue, final Agent agent) {
		// Set the RootUI
		this.rootUI = rootUI;
		this.queue = queue;
		this.agent = agent;

		// Name the Dialog
		setCaption(rootUI
			.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_SetPenaltyLabel")
				+ agent.getName());

		// Make It Modal
		setModal(true);

		// Fix It to Not Be Resizabe
		setResizable(false);

		// Build the Form
		final ValidatingForm form = new ValidatingForm();

		// Add some Margin
		form.setMargin(true);

		// Set the Window Content
		setContent(form);

		// Create the Penalty Field
		field = new TextField();
		// Reads the statistic stored under "name" and "penalty" and shows its value as text so the
		// user edits the current penalty.
		field.setValue(String
			.valueOf(((Statistic<?>) agent.getStatistics().get("name", "penalty")).getValue()));

		field
			.setCaption(rootUI
				.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_AgentPenaltyLabel"));

		field
			.setDescription(rootUI
				.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_AgentPenaltyDescriptionLabel"));

		// Make it Mandatory
		field.setRequired(true);

		// And Specify the Message
		field
			.setRequiredError(rootUI
				.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_AgentPenaltyRequiredMessage"));

		// Set Some Width
		field.setWidth(FIELD_WIDTH);

		// Add the Validator
		field.addValidator(new AgentPenaltyValidator());

		// Add the Field to the Form
		form.addComponent(field);

		// Create the Set / Cancel Buttons
		Button cancelButton =
				new Button(
					rootUI
						.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_CancelLabel"),
					new Button.ClickListener() {
						private static final long serialVersionUID = 1L;

						@Override
						public void buttonClick(Button.ClickEvent event) {
							// Close the Dialog Window
							AgentPenaltyDialog.this.close();
						}
					});

		// The Set Button
		final Button setButton =
				new Button(
					rootUI
						.__("com_evleren_panel_client_pbx_dashboard_ui_AgentPenaltyDialog_SetLabel"),
					new Button.ClickListener() {
						private static final long serialVersionUID = 1L;

						@Override
						public void buttonClick(Button.ClickEvent event) {
							try {
								// On any validation failure the error is logged and the method
								// returns, leaving the dialog open for correction; the parseInt
								// below runs only after validation passes.
								form.validate(true);
							} catch (Exception e) {
								logger.error("Failed to commit agent penalty form", e);
								return;
							}
							final Request request =
									new QueueAgentPenaltyRequest(rootUI.getCurrentUser(), queue, agent,
										Integer.parseInt(field.getValue()));

							final CoreServerRequestClientModule requestService =
									rootUI.getModule(CoreServerRequestClientModule.class);

							// Sent asynchronously; the dialog closes right away without waiting,
							// and a failure is reported through the error message below.
							requestService.asyncRequest(new UIRequest() {
								@Override
								public boolean notifyOnSuccess() {
									return false;
								}

								@Override
								public String getSuccessMessage() {
									return null;
								}

								@Override
								public String getRequestId() {
									return "com.evleren.panel.server.core.pbx.action-"
											+ rootUI.getCurrentCoreServer().getId();
								}

								@Override
								public Request getRequest() {
									return request;
								}

								@Override
								public String getErrorMessage() {
									return "There was a problem setting the agent's penalty.";
								}
							});

							AgentPenaltyDialog.this.close();
						}
					});

		// Create a Horizontal Layout for the Buttons
		final HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidth("100%");
		buttonLayout.setSpacing(true);

		// Add the Set Button
		buttonLayout.addComponent(setButton);
		// The expand ratio gives the Set button's cell the spare width, so with right alignment
		// both buttons sit together at the right edge.
		buttonLayout.setExpandRatio(setButton, 1.0f);
		buttonLayout.setComponentAlignment(setButton, Alignment.MIDDLE_RIGHT);

		// Add the Cancel Button
		buttonLayout.addComponent(cancelButton);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);

		form.addComponent(buttonLayout);

		// Listen for removal from the queue
		queue.addCollectionChangeListener("agent", this);
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Check if it is the Specific Agent
		if (event.getType().equals(CollectionChangeEvent.Type.REMOVE)
				&& event.getValue().equals(agent)) {
			// Close the Window
			close();
		}
	}

	@Override
	public void close() {
		// Close the Window
		super.close();

		// Remove the Change Listener
		queue.removeCollectionChangeListener("agent", this);
	}
}
