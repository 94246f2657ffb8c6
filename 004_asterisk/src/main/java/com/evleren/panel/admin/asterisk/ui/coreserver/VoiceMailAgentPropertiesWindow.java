/*
 * Shows a modal dialog for editing a voicemail agent's root path, resource host and resource
 * extension. They are bound as required fields through a buffered FieldGroup to a BeanItem
 * wrapping the model's copy(). The window registers itself as the group's commit handler in the
 * constructor, so a successful commit reaches postCommit whether or not the window is attached.
 * postCommit builds a callback and an edit request keyed by the bean's identifier. It hands the
 * send to the root UI's executor service with an unbounded timeout and closes the window at once.
 */
package com.evleren.panel.admin.asterisk.ui.coreserver;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskVoicemailAgentConfigModel;
import com.evleren.panel.lib.admin.asterisk.request.EditAsteriskVMAgentConfigRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceMailAgentPropertiesWindow extends Window implements FieldGroup.CommitHandler
{

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * The reference of RootUI
	 * 
	 */
	private AdministrationRootUI rootUI;
	
	/**
	 * Holds the bean that commit writes into and that postCommit sends.
	 */
	private BeanItem<AsteriskVoicemailAgentConfigModel> vmAgentConfig;
	
	private FieldGroup fieldGroup;
	
	private TextField rootPathField;
	private TextField resourceHostField;
	private TextField resourceExtensionField;
	

	private static final String FIELD_WIDTH = "100%";
	
	private static Logger logger = LoggerFactory.getLogger(VoiceMailAgentPropertiesWindow.class);
	
	public VoiceMailAgentPropertiesWindow(
			AdministrationRootUI rootUI,
			AsteriskVoicemailAgentConfigModel vmConfigModel)
	{
		this.rootUI = rootUI;
		this.vmAgentConfig = new BeanItem<AsteriskVoicemailAgentConfigModel>((AsteriskVoicemailAgentConfigModel) vmConfigModel.copy());
		
		this.setModal(true);
		this.setWidth("400px");
		this.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_VoiceMailAgentPropertiesWindow_VoiceMailAgentLabel"));
		this.center();
		

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		this.setContent(mainLayout);

		ValidatingForm rootLayout = new ValidatingForm();
		rootLayout.setSizeUndefined();
		rootLayout.setMargin(true);
		mainLayout.addComponent(rootLayout);
        fieldGroup = new FieldGroup();
        // Registered in the constructor and never removed, so postCommit runs on every successful
        // commit made through this group.
        fieldGroup.addCommitHandler(this);
        rootLayout.setFieldGroup (fieldGroup);
        // Since the data source is set before binding, each bind looks up its property on
        // vmAgentConfig at once; a property id the bean lacks makes bind throw a BindException.
        fieldGroup.setItemDataSource(vmAgentConfig);
		
		
		rootPathField = new TextField();
		rootPathField.setCaption(rootUI
				.__("com_evleren_panel_admin_asterisk_VoiceMailAgentPropertiesWindow_VoiceMailDirectoryLabel"));
		rootPathField
				.setDescription(rootUI
						.__("com_evleren_panel_admin_asterisk_VoiceMailAgentPropertiesWindow_VoiceMailDirectoryDescriptionLabel"));
		// An empty required field fails validation in commit(), so no request goes out with a
		// blank directory.
		rootPathField.setRequired(true);
		rootPathField
				.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_VoiceMailAgentPropertiesWindow_VoiceMailDirectoryRequiredMessage"));
		rootPathField.setWidth(FIELD_WIDTH);
		rootLayout.addComponent(rootPathField);
		fieldGroup.bind(rootPathField, "rootPath");		
		
		resourceHostField = new TextField();
		resourceHostField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_VoicemailAgentPropertiesWindow_ResourceHostLabel"));
		resourceHostField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_VoicemailAgentPropertiesWindow_ResourceHostDescriptionLabel"));
		resourceHostField.setRequired(true);
		resourceHostField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_VoicemailAgentPropertiesWindow_ResourceHostRequiredMessage"));
		resourceHostField.setWidth(FIELD_WIDTH);
		rootLayout.addComponent(resourceHostField);
		fieldGroup.bind(resourceHostField, "resourceHost");		
		
		
		resourceExtensionField = new TextField();
		resourceExtensionField.setCaption(rootUI.__("com_evleren_panel_admin_asterisk_VoicemailAgentPropertiesWindow_ResourceExtensionLabel"));
		resourceExtensionField.setDescription(rootUI.__("com_evleren_panel_admin_asterisk_VoicemailAgentPropertiesWindow_ResourceExtensionDescriptionLabel"));
		resourceExtensionField.setRequired(true);
		resourceExtensionField.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_VoicemailAgentPropertiesWindow_ResourceExtensionRequiredMessage"));
		resourceExtensionField.setWidth(FIELD_WIDTH);
		rootLayout.addComponent(resourceExtensionField);
		fieldGroup.bind(resourceExtensionField, "resourceExtension");		
		
				
		Button applyButton = new Button(
				rootUI.__("com_evleren_panel_admin_asterisk_VoiceMailAgentPropertiesWindow_ApplyLabel"),
				new Button.ClickListener()
				{
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event)
					{
						try
						{
							// Validates the fields, writes them into the bean and fires preCommit
							// and postCommit; a validation failure throws and postCommit is not
							// reached.
							fieldGroup.commit();
						} 
						catch (Exception e)
						{
							// Failures are only logged; the window stays open with the entered
							// values.
							logger.error("Failed to commit voice mail agent properties form", e);
						}
					}
		});
				
		// Pressing Enter in the window triggers Apply, the same as clicking it.
		applyButton.setClickShortcut( KeyCode.ENTER );
		mainLayout.addComponent(applyButton);
		mainLayout.setComponentAlignment(applyButton, Alignment.BOTTOM_RIGHT);		
	}


	/**
	 * No pre-commit checks; the required flags on the fields are the only validation.
	 */
	public void preCommit ( FieldGroup.CommitEvent commitEvent ) throws FieldGroup.CommitException
	{
	}



	/**
	 * Sends the committed bean to the agent on a background thread and closes the window without
	 * waiting for the reply.
	 */
	public void postCommit ( FieldGroup.CommitEvent commitEvent ) throws FieldGroup.CommitException
	{
		//SEND MESSAGE
		final RequestClient.Callback callback = new RequestClient.Callback() {
					@Override
					public void onSuccess(final Reply reply) {
						//CHECK IF THERE'S AN ERROR
						if (reply.getMessage() != null)
						{
							rootUI.access(new Runnable() {
								@Override
								public void run() {
									Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
								}
							});
						}
					}

					@Override
					public void onException(Exception exception) {
						final Exception theException = exception;
						VoiceMailAgentPropertiesWindow.this.rootUI.access(new Runnable() {
							@Override
							public void run() {
								logger.error("Exception saving asterisk voicemail agent settings: ", theException);
								VoiceMailAgentPropertiesWindow.this.rootUI.openErrorDialog("There was a problem saving the voicemail agent settings: " + theException.getMessage(), theException);
							}
						});
					}
				};
		// Both values are final because the anonymous Runnable below reads them. The bean is read
		// here, right after commit has filled it, not later on the executor thread.
		final String requestId = "com.evleren.panel.asterisk.voicemail.config.request-" + this.vmAgentConfig.getBean().getIdentifier();
		final EditAsteriskVMAgentConfigRequest request = new EditAsteriskVMAgentConfigRequest(this.vmAgentConfig.getBean());
		// The agent answers once it has reloaded, which takes longer than the default reply
		// timeout, so the reply is awaited off the UI thread for as long as the connection holds.
		rootUI.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				// The request id ends with the bean's identifier, so each voicemail agent has its own listener.
				rootUI.getCommunicationService().getRequestConnection().send(requestId, request, Long.MAX_VALUE, callback);
			}
		});
			
		//CLOSE WINDOW
		if ( this.getParent() != null ){ 
			// Removes the window only while it still has a parent; the send may still be queued or
			// waiting on the executor when this runs.
			this.rootUI.removeWindow( this );
		}			
	}
}
