/*
 * Adds the PBX settings block of the queue form: a required queue identifier checked for
 * uniqueness and required destination extension and context fields, all bound through the shared
 * field group. It also adds a token field for attaching queue alerts. The alert picker is fed by a
 * container of the model's queue alerts. Picking or removing a token moves the alert between that
 * container and the queue's alert id list directly, outside the field group. As a listener on the
 * model's "queueAlert" collection, the section keeps the container and tokens in step when alerts
 * are added, removed or updated elsewhere. startup registers this listener and shutdown
 * deregisters it.
 */
package com.evleren.panel.admin.asterisk.ui.queue.forms;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.asterisk.queue.service.AsteriskQueueFormSection;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.vaadin.ui.CustomTokenField;

import java.util.LinkedHashSet;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.vaadin.tokenfield.TokenField;

public class PbxQueueFormSection extends AsteriskQueueFormSection implements CollectionChangeListener {
	private static final String							I18N_ALERT_TITLE					= "com.evleren.panel.admin.asterisk.ui.queue.forms.PbxQueueFormSection.alert_title";
	private static final String							I18N_ALERT_TOKEN_CAPTION			= "com.evleren.panel.admin.asterisk.ui.queue.forms.PbxQueueFormSection.alert_token_caption";
	private static final String							I18N_ALERT_TOKEN_DESCRIPTION		= "com.evleren.panel.admin.asterisk.ui.queue.forms.PbxQueueFormSection.alert_token_description";
	private static final String							I18N_ALERT_TOKEN_PROMPT				= "com.evleren.panel.admin.asterisk.ui.queue.forms.PbxQueueFormSection.alert_token_prompt";

	/**
	 * Looked up by name in startup; its configuration model supplies the alerts and the change
	 * notifications.
	 */
	private AsteriskAdministrationSession				asteriskSession;

	private TextField									identifierField;
	private TextField									destExtField;
	private TextField									destContextField;

	private CustomTokenField							alertsTokenField;
	/**
	 * Alerts offered in the token field's drop-down; the change listener takes an alert out when
	 * it becomes a token and puts it back when its token is removed.
	 */
	private BeanItemContainer<AsteriskQueueAlertConfiguration>							alerts;

	/**
	 * Rejects an identifier already used by a different queue in the configuration model.
	 */
	private class QueueIdentifierFieldValidator extends AbstractValidator<String> {
		private static final long	serialVersionUID	= 1L;

		public QueueIdentifierFieldValidator() {
			super(PbxQueueFormSection.this.rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_QueueIdentifierInUserMessage"));
		}

		@Override
		public boolean isValidValue(String value) {
			// Example: editing queue A with identifier sales finds A itself and passes; a new
			// queue typed as sales finds A and fails; an unused identifier finds nothing and
			// passes.
			AsteriskQueueConfiguration asteriskQueueConfiguration = PbxQueueFormSection.this.session.getConfigurationModel().getQueues().get("identifier", value);
			if (asteriskQueueConfiguration != null && !asteriskQueueConfiguration.equals(PbxQueueFormSection.this.queue)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public Class<String> getType() {
			return String.class;
		}
	}

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);

		try {
			// A missing session is rethrown unchecked, so the section cannot start without the
			// alert model.
			this.asteriskSession = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");
		} catch (SessionNotAvailableException ex) {
			throw new IllegalStateException(ex);
		}
		// Registered before the container exists; collectionChange ignores events until alerts has
		// been set below.
		registerToAlerts();

		// section title
		Label title = new Label(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_PBXSettingsLabel"));
		title.addStyleName("h2");
		components.add(title);

		// queue identifier
		identifierField = new TextField();
		identifierField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_QueueIdentifireLabel"));
		identifierField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_QueueIdentifireDescriptionLabel"));
		identifierField.setRequired(true);
		identifierField.setEnabled(true);
		identifierField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_QueueIdentifireRequiredMessage"));
		identifierField.setWidth("12em");
		identifierField.addValidator(new QueueIdentifierFieldValidator());

		fieldGroup.bind(identifierField, "identifier");
		components.add(identifierField);

		// ext
		destExtField = new TextField();
		destExtField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_ExtensionLabel"));
		destExtField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_ExtensionDescriptionLabel"));
		destExtField.setRequired(true);
		destExtField.setEnabled(true);
		destExtField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_ExtensionRequiredMessage"));
		destExtField.setWidth("12em");

		fieldGroup.bind(destExtField, "destinationExtension");
		components.add(destExtField);

		// context
		destContextField = new TextField();
		destContextField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_ContextLabel"));
		destContextField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_ContextDescriptionLabel"));
		destContextField.setRequired(true);
		destContextField.setEnabled(true);
		destContextField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_QueuePropertiesComposite_ContextRequiredLabel"));
		destContextField.setWidth("12em");

		fieldGroup.bind(destContextField, "destinationContext");
		components.add(destContextField);

		Label alertTitle = new Label(rootUI.__(I18N_ALERT_TITLE));
		alertTitle.addStyleName("h2");
		components.add(alertTitle);

		// Starts with every alert currently held by the model.
		alerts = new BeanItemContainer<>(AsteriskQueueAlertConfiguration.class, asteriskSession.getConfigurationModel().getQueueAlerts().values());
		alertsTokenField = new CustomTokenField(rootUI.__(I18N_ALERT_TOKEN_CAPTION));
		alertsTokenField.setStyleName("tokenfield");
		alertsTokenField.setWidth("100%");
		alertsTokenField.setInputWidth("12em");
		alertsTokenField.setFilteringMode(FilteringMode.CONTAINS);
		alertsTokenField.setTokenCaptionPropertyId("displayName");
		alertsTokenField.setInputPrompt(rootUI.__(I18N_ALERT_TOKEN_PROMPT));
		alertsTokenField.setDescription(rootUI.__(I18N_ALERT_TOKEN_DESCRIPTION));
		// New tokens are off, so only alerts present in the container can be picked.
		alertsTokenField.setNewTokensAllowed(false);
		alertsTokenField.setContainerDataSource(alerts);
		alertsTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
		// The event source is the alert itself. ADD takes the alert out of the pick list and
		// stores its id on the queue. Any other type removes the id from the queue, and returns
		// the alert to the pick list only if the model still holds it, so a deleted alert is not
		// offered again.
		alertsTokenField.addChangeListener(e -> {
			AsteriskQueueAlertConfiguration alert = (AsteriskQueueAlertConfiguration) e.getSource();
			if (e.getType() == CustomTokenField.ValueChangeEvent.Type.ADD) {
				alerts.removeItem(alert);
				queue.addAlert(alert.getId());
			} else {
				if (asteriskSession.getConfigurationModel().getQueueAlerts().containsValue(e.getSource())) {
					alerts.addItem(e.getSource());
					queue.removeAlert(alert.getId());
				} else {
					// alert deleted!
					queue.removeAlert(alert.getId());
				}
			}
		});

		// prepare tokenfield
		Map<String, AsteriskQueueAlertConfiguration> alertMap = asteriskSession.getConfigurationModel().getQueueAlerts();
		// The queue stores alert ids: each id that still maps to a model alert becomes a token,
		// and ids whose alert is gone are dropped from the queue.
		queue.getAlerts().forEach(alert -> {
			AsteriskQueueAlertConfiguration modelAlert = alertMap.get(alert);
			if (modelAlert != null) {
				alertsTokenField.addToken(modelAlert);
			} else {
				queue.removeAlert(alert);
			}
		});

		// The token field is added to the section but not bound to the field group, so shutdown
		// has nothing to unbind for it.
		components.add(alertsTokenField);
	}

	private void registerToAlerts() {
		this.asteriskSession.getConfigurationModel().addCollectionChangeListener("queueAlert", this);
	}

	private void deregisterFromAlerts() {
		this.asteriskSession.getConfigurationModel().removeCollectionChangeListener("queueAlert", this);
	}

	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);

		// Stops model alert events from reaching this section before its fields are unbound.
		deregisterFromAlerts();

		// queue identifier
		fieldGroup.unbind(identifierField);

		// ext
		fieldGroup.unbind(destExtField);

		// context
		fieldGroup.unbind(destContextField);
	}

	@Override
	public int getSortOrder() {
		// Sort value 10, above the core section's 0.
		return 10;
	}

	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Handles only alert objects from the queueAlert collection, and only after startup has
		// created the container.
		if (event.getCollectionName().equals("queueAlert") && event.getValue() instanceof AsteriskQueueAlertConfiguration && alerts != null) {
			if (event.getType() == CollectionChangeEvent.Type.ADD) {
				// Model events may arrive outside a UI request, so container changes run inside
				// rootUI.access.
				rootUI.access(() -> alerts.addItem(event.getValue()));
			} else if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
				AsteriskQueueAlertConfiguration alert = (AsteriskQueueAlertConfiguration) event.getValue();
				rootUI.access(() -> alerts.removeItem(alert));

				// If the removed alert is currently among the selected tokens, its token is
				// removed as well.
				LinkedHashSet<AsteriskQueueAlertConfiguration> selected = (LinkedHashSet<AsteriskQueueAlertConfiguration>) alertsTokenField.getValue();
				if (selected != null && selected.size() != 0 && selected.contains(alert)) {
					rootUI.access(() -> alertsTokenField.removeToken(alert));
				}
			} else if (event.getType() == CollectionChangeEvent.Type.UPDATE) {
				// An updated alert refreshes the caption of its token; rootUI is passed to the
				// token field for this.
				alertsTokenField.updateTokenCaption((AsteriskQueueAlertConfiguration) event.getValue(), rootUI);
			}
		}
	}	
}
