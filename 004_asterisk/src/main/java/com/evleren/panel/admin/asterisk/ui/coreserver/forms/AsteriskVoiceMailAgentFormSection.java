/*
 * Shows Asterisk voicemail agents in a table with a checkbox column and an edit button, and sends
 * the checked agent identifiers to the core server after a form commit. On startup it seeds the
 * checked set from the session's configuration model and subscribes to a per-agent config model
 * for each remote agent of the voicemail type. modelAvailable and modelUnavailable then add and
 * remove table rows. A listener on the remote agent collection subscribes or unsubscribes agents
 * that appear or vanish later. Listener callbacks change the table only inside rootUI.access.
 * Shutdown removes the collection listener and the model listeners of the voicemail agents present
 * at that moment.
 */
package com.evleren.panel.admin.asterisk.ui.coreserver.forms;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.asterisk.ui.coreserver.VoiceMailAgentPropertiesWindow;
import com.evleren.panel.admin.coreserver.service.CoreServerFormSection;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskVoicemailAgentConfigModel;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskVMAgentListEditRequest;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.admin.service.ConfigurationModelService;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskVoiceMailAgentFormSection extends CoreServerFormSection implements ModelClient.ModelListener, CollectionChangeListener, FieldGroup.CommitHandler {
	private static final long serialVersionUID = -2881672808842220385L;
	
	private static final Logger logger = LoggerFactory.getLogger(AsteriskVoiceMailAgentFormSection.class);

	private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_asterisk_AsteriskVoiceMailAgentFormSection_VoiceMailAgentsLabel";
	
	private AsteriskAdministrationSession session;
	private BeanItemContainer<AsteriskVoicemailAgentConfigModel> voiceMailAgentData;
	private Table voicemailAgentTable;
	/**
	 * Maps an agent identifier to its config model and is updated together with the table
	 * container in the same access block.
	 */
	private final ConcurrentHashMap<String, AsteriskVoicemailAgentConfigModel> configModels = new ConcurrentHashMap<String, AsteriskVoicemailAgentConfigModel>(); 

	/**
	 * Identifiers of checked agents, shared by the checkbox listeners (writers) and postCommit
	 * (reader); being a set, re-checking an agent adds no duplicate, and it may hold identifiers
	 * whose model has not arrived yet.
	 */
	private final CopyOnWriteArraySet<String> selectedAgents = new CopyOnWriteArraySet<String>();

	private ConfigurationModelService configurationModelService;
	
	public void setConfigurationModelService(
			ConfigurationModelService configurationModelservice) {
		this.configurationModelService = configurationModelservice;
	}
	
	@Override
	public void startup(ComponentContext context) {
		super.startup(context);
		
		try {
			// The session is looked up by its class name; if it is missing, startup aborts with
			// IllegalStateException before any component or listener is added.
			session = (AsteriskAdministrationSession)rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");
		} catch (SessionNotAvailableException e) {
			throw new IllegalStateException(e);
		}

		Label title = new Label(rootUI.__(I18N_KEY_TITLE));
		title.addStyleName("h2");
		components.add(title);

		// Seeding happens before any row exists, so each checkbox generated later starts from the
		// stored configuration.
		selectedAgents.addAll(session.getConfigurationModel().getVoiceMailAgentIdentifiers());

		voiceMailAgentData = new BeanItemContainer<AsteriskVoicemailAgentConfigModel>(AsteriskVoicemailAgentConfigModel.class);
		
		voicemailAgentTable = new Table();
		voicemailAgentTable.setSizeFull();
		// Full width from setSizeFull, but the height is then fixed at 200 pixels.
		voicemailAgentTable.setHeight("200px");
		
		voicemailAgentTable.setImmediate(true);
		voicemailAgentTable.setSelectable(true);
		voicemailAgentTable.setMultiSelect(false);
		
		voicemailAgentTable.setContainerDataSource(voiceMailAgentData);
		voicemailAgentTable.addGeneratedColumn("selected", new SelectColunmGenerator());
		voicemailAgentTable.addGeneratedColumn("actions", new ActionsColunmGenerator());
		
		// "selected" and "actions" are generated columns, the other three are bean properties; the
		// header array below must keep this same order, with an empty header for the checkbox
		// column.
		voicemailAgentTable.setVisibleColumns(new Object[] {
			 "selected", "identifier", "hostName", "ip", "actions"
		});
		voicemailAgentTable.setColumnHeaders(new String[] {
			 "",
			 rootUI.__("com_evleren_panel_admin_asterisk_AsteriskVoiceMailAgentFormSection_IdentifierLabel"),
			 rootUI.__("com_evleren_panel_admin_asterisk_AsteriskVoiceMailAgentFormSection_HostNameLabel"),
			 rootUI.__("com_evleren_panel_admin_asterisk_AsteriskVoiceMailAgentFormSection_IPLabel"),
			 rootUI.__("com_evleren_panel_admin_asterisk_AsteriskVoiceMailAgentFormSection_ActionsLabel")
		});
		
		voicemailAgentTable.setColumnWidth("selected", 25);
		voicemailAgentTable.setColumnWidth("actions", 50);
		components.add(voicemailAgentTable);
		
		voicemailAgentTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void itemClick(ItemClickEvent event) {				
				if (event.isDoubleClick()) {
					// The item id of a BeanItemContainer is the bean itself, so the row's config
					// model is opened in the same window the edit button uses.
					session.getRootUI().addWindow(new VoiceMailAgentPropertiesWindow(rootUI, (AsteriskVoicemailAgentConfigModel) ((BeanItem)event.getItem()).getBean()));
				}
			}
		});
		
		// Only agents of the voicemail type are subscribed; the key is the prefix plus the
		// identifier, e.g. identifier "vm1" gives
		// "com.evleren.panel.asterisk.voicemail.config-vm1", and shutdown and collectionChange
		// build the same key.
		Set<RemoteAgent> voiceMailAgents = configurationModelService.getConfigurationModel().getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.voicemail");
		
		for (RemoteAgent remoteAgent: voiceMailAgents) {
			// A failure for one agent is logged and the loop goes on, so the other agents still
			// get their rows.
			try {
				rootUI.getModule(CommunicationModule.class).addModelListener("com.evleren.panel.asterisk.voicemail.config-"+remoteAgent.getIdentifier(), this);
			} catch (Exception e) {
				logger.error("Failed to request asterisk voice mail configuration model for identifier "+remoteAgent.getIdentifier(), e);
			}
		}		
		
		// Registered after the initial subscriptions; agents added from now on are subscribed in
		// collectionChange.
		configurationModelService.getConfigurationModel().addCollectionChangeListener("remoteAgent", this);
	}
	
	@Override
	public void shutdown(ComponentContext context) {
		super.shutdown(context);
		
		// The collection listener goes first, so no new subscription can be made while the model
		// listeners are being removed.
		configurationModelService.getConfigurationModel().removeCollectionChangeListener("remoteAgent", this);
		
		Set<RemoteAgent> voiceMailAgents = configurationModelService.getConfigurationModel().getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.voicemail");
		
		for (RemoteAgent remoteAgent: voiceMailAgents) {
			rootUI.getModule(CommunicationModule.class).removeModelListener("com.evleren.panel.asterisk.voicemail.config-"+remoteAgent.getIdentifier(), this);
		}
	}

	@Override
	public int getSortOrder() {
		return 40;
	}
	

	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// Send the set of checked voicemail agents to the core server
		AsteriskVMAgentListEditRequest request = new AsteriskVMAgentListEditRequest(selectedAgents);
		
		// Callbacks may arrive off the UI thread, which is why each one reaches the UI through
		// rootUI.access; a reply with a null message counts as success and shows nothing.
		rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.asterisk.config.request-"+session.getCoreServer().getId(), request, new RequestClient.Callback() {			
			@Override
			public void onSuccess(final Reply reply) {
				if (reply.getMessage() != null) {
					AsteriskVoiceMailAgentFormSection.this.rootUI.access(new Runnable() {						
						@Override
						public void run() {
							Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);	
						}
					});			
				}
			}
			
			@Override
			public void onException(final Exception exception) {
				AsteriskVoiceMailAgentFormSection.this.rootUI.access(new Runnable() {
					@Override
					public void run() {
						logger.error("Exception saving asterisk voicemail agent settings: ", exception);
						AsteriskVoiceMailAgentFormSection.this.rootUI.openErrorDialog("There was a problem saving the voicemail agent settings: "+exception.getMessage(), exception);						
					}
				});					
			}
		});
	}

	@Override
	public void modelAvailable(String key, final Model model) {
		// Only voicemail config keys are subscribed, so every model reaching here is assumed to be
		// a voicemail agent config model; any other type throws ClassCastException.
		final AsteriskVoicemailAgentConfigModel vmModel = (AsteriskVoicemailAgentConfigModel)(Object)model;
		
		logger.debug("Registering voicemail agent config model {}", vmModel);

		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				// A BeanItemContainer ignores an addItem for a bean it already holds, so a
				// repeated availability event adds no second row.
				configModels.put(vmModel.getIdentifier(), vmModel);
				voiceMailAgentData.addItem(vmModel);
			}
		});
	}

	@Override
	public void modelUnavailable(String key, final Model model) {
		final AsteriskVoicemailAgentConfigModel vmModel = (AsteriskVoicemailAgentConfigModel)(Object)model;
		
		logger.debug("UnRegistering voicemail agent config model {}", vmModel);
		
		rootUI.access(new Runnable() {
			
			@Override
			public void run() {
				// Removal finds the row by item id, so the model passed here must equal the bean
				// that was added.
				voiceMailAgentData.removeItem(vmModel);
				configModels.remove(vmModel.getIdentifier());
			}
		});
	}

	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		// The value is assumed to be a RemoteAgent; agents of other types are ignored.
		RemoteAgent remoteAgent = (RemoteAgent)event.getValue();
		if (!remoteAgent.getType().equals("com.evleren.panel.asterisk.voicemail")) {
			return;
		}
		
		// Every event type other than ADD is handled as a removal.
		if (event.getType() == CollectionChangeEvent.Type.ADD) {				
			logger.debug("Adding remote agent {}", remoteAgent);
			
			rootUI.getModule(CommunicationModule.class).addModelListener("com.evleren.panel.asterisk.voicemail.config-"+ remoteAgent.getIdentifier(), this);																							
		} else {
			logger.debug("Removing remote agent {}", remoteAgent);
			
			rootUI.getModule(CommunicationModule.class).removeModelListener("com.evleren.panel.asterisk.voicemail.config-"+ remoteAgent.getIdentifier(), this);
		}		
	}
	
	private class ActionsColunmGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			// The item id is the config model bean, as in the double-click handler.
			final AsteriskVoicemailAgentConfigModel	model = (AsteriskVoicemailAgentConfigModel)itemId;
			
			Button editButton = new Button(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskVoiceMailAgentFormSection_EditLabel"));
			editButton.addStyleName("link");
			editButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -7026446473642261712L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The model is captured per row, so each button edits its own agent.
					session.getRootUI().addWindow(new VoiceMailAgentPropertiesWindow(rootUI, model));
				}
			});
			return editButton;
		}
		
	}
	
	private class SelectColunmGenerator implements Table.ColumnGenerator {
		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(Table source, Object itemId, Object columnId) {
			final AsteriskVoicemailAgentConfigModel	model = (AsteriskVoicemailAgentConfigModel)itemId;
			
			CheckBox checkBox = new CheckBox();
			// The checkbox starts from the shared set, so a regenerated cell shows the current
			// choice rather than resetting it.
			checkBox.setValue(selectedAgents.contains(model.getIdentifier()));
			checkBox.addValueChangeListener(new Property.ValueChangeListener() {
					
				private static final long serialVersionUID = 1L;

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// Toggling only updates the local set; nothing reaches the core server until
					// postCommit runs.
					if ((Boolean)event.getProperty().getValue()) {
						selectedAgents.add(model.getIdentifier());
					} else {
						selectedAgents.remove(model.getIdentifier());						
					}						
				}
			});
			return checkBox;
		}
	}
}
