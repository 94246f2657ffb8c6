/*
 * Maintains a table of recording agent configuration models that mirrors live model subscriptions.
 * startup builds the table, subscribes through the CommunicationModule for each recording agent
 * already known to the ConfigurationModelService, and then registers for changes to the
 * "remoteAgent" collection. collectionChange adds or drops subscriptions as agents come and go.
 * The ModelListener callbacks modelAvailable and modelUnavailable then add or remove rows and
 * identifier map entries inside rootUI.access. shutdown removes the collection listener and then
 * every subscription for the current recording agents. setConfigurationModelService must be called
 * before startup.
 */
package com.evleren.panel.admin.asterisk.ui.coreserver.forms;

import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.evleren.panel.admin.asterisk.ui.coreserver.RecordingAgentPropertiesWindow;
import com.evleren.panel.admin.coreserver.service.CoreServerFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.admin.service.ConfigurationModelService;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the recording agents' configuration models in a table. It subscribes to the config model
 * of every remote agent whose type is "com.evleren.panel.asterisk.recording" and follows that
 * agent list as agents are added or removed.
 */
public class AsteriskRecordingAgentFormSection extends CoreServerFormSection
        implements CollectionChangeListener, ModelClient.ModelListener {
    private static final Logger logger = LoggerFactory.getLogger(AsteriskRecordingAgentFormSection.class);
    
    /**
     * Injected through the setter; startup and shutdown both read the shared configuration model
     * from it.
     */
    private ConfigurationModelService configModelService;
    /**
     * The container's item ids are the model beans themselves, so removing a row needs the same
     * model object that was added.
     */
    private BeanItemContainer<AsteriskRecordingAgentConfigModel> recordingAgentData;
    private Table recordingAgentTable;
    /**
     * Kept in step with recordingAgentData and keyed by agent identifier. It is only changed
     * inside rootUI.access.
     */
    private final ConcurrentHashMap<String, AsteriskRecordingAgentConfigModel> configModels = 
        new ConcurrentHashMap<String, AsteriskRecordingAgentConfigModel>();
    
    public void setConfigurationModelService(ConfigurationModelService configModelService) {
        this.configModelService = configModelService;
    }
    
    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        Label title = new Label(
            rootUI.__("com_evleren_panel_admin_asterisk_AsteriskRecordingAgentFormSection_RecordingAgentsLabel"));
        title.addStyleName("h2");
        components.add(title);
        
        // Column ids must be bean properties of AsteriskRecordingAgentConfigModel, except
        // "actions", which is the generated column.
        recordingAgentData = new BeanItemContainer<>(AsteriskRecordingAgentConfigModel.class);
        recordingAgentTable = new Table();
        recordingAgentTable.setSizeFull();
        recordingAgentTable.setHeight("200px");
        recordingAgentTable.setImmediate(true);
        recordingAgentTable.setSelectable(true);
        recordingAgentTable.setMultiSelect(false);
        recordingAgentTable.setContainerDataSource(recordingAgentData);
        recordingAgentTable.addGeneratedColumn("actions", new ActionsColunmGenerator());
        recordingAgentTable.setVisibleColumns(
            new Object[] { "identifier", "hostName", "ip", "actions" });
        recordingAgentTable.setColumnHeaders(
            new String[] { 
                rootUI.__("com_evleren_panel_admin_asterisk_AsteriskRecordingAgentFormSection_IdentifierLabel"),
                rootUI.__("com_evleren_panel_admin_asterisk_AsteriskRecordingAgentFormSection_HostNameLabel"),
                rootUI.__("com_evleren_panel_admin_asterisk_AsteriskRecordingAgentFormSection_IPLabel"),
                rootUI.__("com_evleren_panel_admin_asterisk_AsteriskRecordingAgentFormSection_ActionsLabel") });
        recordingAgentTable.setColumnWidth("actions", 50);
        components.add(recordingAgentTable);
        
        recordingAgentTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void itemClick(ItemClickEvent event) {
                // Only a double click opens the properties window; single clicks just select the
                // row.
                if (event.isDoubleClick()) {
                    // The cast holds because every item of a BeanItemContainer is a BeanItem
                    // wrapping the model bean.
                    rootUI.addWindow(new RecordingAgentPropertiesWindow(rootUI, ((BeanItem<AsteriskRecordingAgentConfigModel>) event.getItem()).getBean()));
                }
            }
        });
        
        // Takes only remote agents whose "type" equals the recording agent type, using a snapshot
        // of the collection at startup.
        Set<RemoteAgent> recordingAgents = configModelService.getConfigurationModel().getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.recording");
        for (RemoteAgent remoteAgent : recordingAgents) {            
            // A failed subscription is logged and skipped, so one bad agent does not stop the rest
            // from being subscribed.
            try {
                rootUI.getModule(CommunicationModule.class)
                    .addModelListener("com.evleren.panel.asterisk.recording.config-"   + remoteAgent.getIdentifier(), this);
            }
            catch (Exception e) {
                logger.error("Failed to request asterisk recording configuration model for identifier " + 
                    remoteAgent.getIdentifier(), e);
            }
        }
        
        // Registered after the initial loop; agents added afterwards are subscribed through
        // collectionChange.
        configModelService.getConfigurationModel().addCollectionChangeListener("remoteAgent", this);
    }
    
    @Override
    public void shutdown(ComponentContext context) {
        super.shutdown(context);
        
        // The collection listener is removed first, so no new subscriptions start while the loop
        // below unsubscribes. Unlike startup, an exception in this loop is not caught.
        configModelService.getConfigurationModel().removeCollectionChangeListener("remoteAgent", this);
        
        Set<RemoteAgent> recordingAgents = configModelService.getConfigurationModel().getRemoteAgents()
            .getAll("type", "com.evleren.panel.asterisk.recording");
        for (RemoteAgent remoteAgent : recordingAgents) {            
                rootUI.getModule(CommunicationModule.class).removeModelListener(
                    "com.evleren.panel.asterisk.recording.config-" + remoteAgent.getIdentifier(), this);
        }
    }

    @Override
    public int getSortOrder() {
        // Returns 30, which orders this section relative to the settings section's 10.
        return 30;
    }

    @Override
    public void modelAvailable(final String key, final Model model) {
        // The key is ignored, and the model is cast on the assumption that every subscribed key
        // delivers a recording agent config model.
        final AsteriskRecordingAgentConfigModel recModel = (AsteriskRecordingAgentConfigModel) model;
        logger.debug("Registering recording agent config model {}", recModel);
        // The container drives the visible table, so both updates run through rootUI.access
        // together.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                configModels.put(recModel.getIdentifier(), recModel);
                recordingAgentData.addItem(recModel);
            }
        });
    }
    
    @Override
    public void modelUnavailable(final String key, final Model model) {
        final AsteriskRecordingAgentConfigModel recModel = (AsteriskRecordingAgentConfigModel) model;
        logger.debug("UnRegistering recording agent config model {}", recModel);
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // Removes the row by the model object passed in, which must match the added bean
                // for the row to disappear.
                recordingAgentData.removeItem(recModel);
                configModels.remove(recModel.getIdentifier());
            }
        });
    }
    
    
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Events come only from the "remoteAgent" collection, so the value is cast to RemoteAgent.
        // Agents of any other type are ignored.
        final RemoteAgent remoteAgent = (RemoteAgent) event.getValue();
        if (!remoteAgent.getType().equals("com.evleren.panel.asterisk.recording")) {
            return;
        }
        // Any event type other than ADD is treated as a removal and unsubscribes the agent.
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            logger.debug("Adding remote agent {}", remoteAgent);
            rootUI.getModule(CommunicationModule.class).addModelListener(
                "com.evleren.panel.asterisk.recording.config-" + remoteAgent.getIdentifier(), this);
        }
        else {
            logger.debug("Removing remote agent {}", remoteAgent);
            rootUI.getModule(CommunicationModule.class).removeModelListener(
                "com.evleren.panel.asterisk.recording.config-" + remoteAgent.getIdentifier(), this);
        }
    }
    
    /**
     * Generates the "actions" cell for each row as a link-styled edit button.
     */
    private class ActionsColunmGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // In a BeanItemContainer the item id is the bean itself, so it can be cast directly to
            // the model.
            final AsteriskRecordingAgentConfigModel model = (AsteriskRecordingAgentConfigModel) itemId;
            
            Button editButton = new Button(rootUI.__("com_evleren_panel_admin_asterisk_AsteriskRecordingAgentFormSection_EditLabel"));
            editButton.addStyleName("link");
            editButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -7026446473642261712L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Opens the same properties window as a double click on the row, for the model
                    // captured when this cell was generated.
                    rootUI.addWindow(new RecordingAgentPropertiesWindow(rootUI, model));
                }
            });
            return editButton;
        }
    }

}
