/*
 * Adds a recording-agent chooser to a PBX server form, bound to the server's
 * recordingAgentIdentifier. startup fetches the Asterisk administration session and lists remote
 * agents of the recording type. It offers only agents not already used by another PBX server, then
 * selects the server's current agent. shutdown removes the binding.
 */
package com.evleren.panel.admin.asterisk.ui.pbxserver.forms;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.evleren.panel.admin.asterisk.pbxserver.service.PBXServerFormSection;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.model.RemoteAgent;

import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBXServerRecAgentFromSection extends PBXServerFormSection{

	private static final Logger logger = LoggerFactory.getLogger(PBXServerRecAgentFromSection.class);
	
	private static final String I18N_RECAGENT_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_RecordingAgentLabel";
	private static final String I18N_RECORDINGAGENT_DESCRIPTION_LABEL = "com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_RecordingAgentDescriptionLabel";
	
	private AsteriskAdministrationSession session;
	
	/**
	 * Holds agent identifier strings as items, not RemoteAgent objects, so the bound value is the
	 * identifier itself.
	 */
	private ComboBox recordingAgentComboBox;
	

	
	@Override
	public void startup(ComponentContext context){
		super.startup(context);		
		
		// The session supplies the list of PBX servers used to filter the agents, so startup
		// cannot continue without it and throws IllegalStateException.
		try{
			session = (AsteriskAdministrationSession) rootUI.getSessionManager()
					.getSession(AsteriskAdministrationSession.class.getName());
		}catch(SessionNotAvailableException e){
			logger.error("Couldn't load the core administration session: ",e);
			throw new IllegalStateException("Couldn't load the core administration session",e);
		}
		
		// Recording agent label
		Label title = new Label (rootUI.__(I18N_RECAGENT_LABEL));
		title.addStyleName("h2");
		components.add(title);	
		
		recordingAgentComboBox = new ComboBox(rootUI.__(I18N_RECAGENT_LABEL));
		recordingAgentComboBox.setDescription(rootUI.__(I18N_RECORDINGAGENT_DESCRIPTION_LABEL));
		// Typing and new items are both disabled, so only identifiers added below can be chosen.
		// Null selection lets a server have no recording agent.
		recordingAgentComboBox.setTextInputAllowed(false);
		recordingAgentComboBox.setNewItemsAllowed(false);
		recordingAgentComboBox.setNullSelectionAllowed(true);
		recordingAgentComboBox.setWidth("12em");
		components.add(recordingAgentComboBox);
		
		// Binding happens before items exist, which is why the current value is set again after
		// the list is filled.
		fieldGroup.bind(recordingAgentComboBox, "recordingAgentIdentifier");
		
		Set<RemoteAgent> recordingAgents = rootUI.getConfigurationModel().getRemoteAgents().getAll("type", "com.evleren.panel.asterisk.recording");
		
		// Offer only recording agents not already assigned to another PBX server
		for(RemoteAgent recordingAgent : recordingAgents){
			// Example: agents A and B exist and server X uses B. While editing server Y, only A is
			// offered; while editing X, both are offered, because X itself is skipped.
			boolean add = true;
			for(AsteriskPbxServerConfiguration pbx:session.getConfigurationModel().getPbxServers()){
				if(!pbx.equals(pbxServer)){
					if(recordingAgent.getIdentifier().equals(pbx.getRecordingAgentIdentifier())){
						add = false;
						break;
					}
				}
			}
			if(add){
				recordingAgentComboBox.addItem(recordingAgent.getIdentifier());
			}
		}
		
		// Selects the server's current agent now that its identifier is among the items, or clears
		// the selection when it is null.
		recordingAgentComboBox.setValue(pbxServer.getRecordingAgentIdentifier());

		
	}

	@Override
	public void shutdown(ComponentContext context){
		super.shutdown(context);
		// Only the combo box was bound, so only it is unbound.
		fieldGroup.unbind(recordingAgentComboBox);
	}
	
	@Override
	public int getSortOrder() {
		// Returns 20, after the core (0) and CDR (10) sections.
		return 20;
	}

}
