/*
 * Shows the queue alert configurations from the session's configuration model in a table with one
 * filterable display-name column, and enables add, edit and delete. Add and edit both open a
 * properties composite in the main composite; add passes no configuration, edit passes the chosen
 * one. Delete sends one request for the whole selection to the active core server through the
 * communication module. The reply comes back through a callback: success is only logged, and a
 * failure is logged and shown to the user in an error dialog.
 */
package com.evleren.panel.admin.asterisk.ui.queue;

import com.vaadin.data.util.BeanItemContainer;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.util.IndexCollectionConverter;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueAlertPresenter extends ModelCollectionTable<AsteriskQueueAlertConfiguration> {

	private static final long serialVersionUID = 5554190293471873774L;

	private static final String I18N_NAME = "com.evleren.panel.admin.asterisk.ui.queue.alert.name";

	private static final Logger logger = LoggerFactory.getLogger(QueueAlertPresenter.class);

	private final AsteriskAdministrationSession session;
	private final AdministrationRootUI rootUI;

	public QueueAlertPresenter(AsteriskAdministrationSession session) {

		// The queue alert map values are read twice: once to fill the bean container the table
		// displays, and once to build the indexed collection passed with the model under the
		// "queueAlert" name.
		super(session.getRootUI(), session.getRootUI().getMainComposite(), new BeanItemContainer<AsteriskQueueAlertConfiguration>(AsteriskQueueAlertConfiguration.class,
				session.getConfigurationModel().getQueueAlerts().values()), session.getConfigurationModel(), "queueAlert",
				IndexCollectionConverter.convert(session.getConfigurationModel().getQueueAlerts().values(), AsteriskQueueAlertConfiguration.class), null);
		this.session = session;
		this.rootUI = session.getRootUI();
	}

	@Override
	protected ModelCollectionTableProperty[] generateVisibleProperies() {

		final List<ModelCollectionTableProperty> visibleProperties = new ArrayList<>();
		// The only column is bound to the displayName bean property, uses a localized heading and
		// gets a string filter.
		visibleProperties.add(new ModelCollectionTableProperty("displayName", application.__(I18N_NAME), true, ModelCollectionTableProperty.FilterType.STRING));

		return visibleProperties.toArray(new ModelCollectionTableProperty[visibleProperties.size()]);
	}

	@Override
	protected boolean allowAdd() {

		return true;
	}

	@Override
	protected boolean allowEdit() {

		return true;
	}

	@Override
	protected boolean allowDelete() {

		return true;
	}

	@Override
	protected void performAdd() {

		// Null is passed because there is no existing configuration when adding.
		rootUI.getMainComposite().openContentComposite(new QueueAlertPropertiesComposite(rootUI, null));
	}

	@Override
	protected void performEdit(AsteriskQueueAlertConfiguration asteriskQueueAlertConfig) {

		// The selected bean itself is handed to the composite.
		rootUI.getMainComposite().openContentComposite(new QueueAlertPropertiesComposite(rootUI, asteriskQueueAlertConfig));
	}

	@Override
	protected void performDelete(final Set<AsteriskQueueAlertConfiguration> selectedObjects) {

		// The selected set is copied into an array, so every selected alert goes out in one DELETE
		// request rather than one request each.
		final AsteriskQueueAlertConfigurationRequest request = new AsteriskQueueAlertConfigurationRequest(AsteriskQueueAlertConfigurationRequest.Type.DELETE,
				selectedObjects.toArray(new AsteriskQueueAlertConfiguration[selectedObjects.size()]));
		// The address is a fixed prefix plus the id of the core server that is active when delete
		// runs.
		rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(),
				request, new RequestClient.Callback() {

					@Override
					public void onSuccess(Reply reply) {

						// Success only writes a log entry.
						logger.info("Successfully deleted Queue Alerts: {}", selectedObjects);
					}

					@Override
					public void onException(Exception exception) {

						// rootUI.access runs the logging and the dialog under the UI's session
						// lock, which Vaadin requires for UI changes made from a callback.
						rootUI.access(() -> {
							// There is one placeholder but two arguments, so SLF4J treats the
							// trailing exception as the throwable and logs its stack trace.
							logger.error("Exception deleting asterisk queue alerts: {}, ", selectedObjects, exception);
							rootUI.openErrorDialog("There was a problem deleting the queue alerts: " + exception.getMessage(), exception);
						});
					}

				});
	}

}
