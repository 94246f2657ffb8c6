/*
 * Shows a modal dialog for editing a recording agent's configuration and sends the edited settings
 * to that agent. The constructor wraps the result of the model's copy() in a BeanItem and binds
 * four required text fields to its properties through a FieldGroup. It also adds an Apply button
 * that commits the group. The window is the group's commit handler only while attached, so only
 * then does a successful commit reach postCommit. postCommit sends an edit request and closes the
 * window without waiting for the reply.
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
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskRecordingAgentConfigModel;
import com.evleren.panel.lib.admin.asterisk.request.EditAsteriskRecAgentConfigRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ValidatingForm;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingAgentPropertiesWindow extends Window implements FieldGroup.CommitHandler
{
	private static final String I18N_KEY_WINDOW_TITLE = "com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingAgentLabel";

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * The reference of RootUI
	 * 
	 */
	private AdministrationRootUI rootUI;
	
	/**
	 * Item the fields are bound to; its bean is what postCommit sends, and the bean's identifier
	 * picks the request topic.
	 */
	private BeanItem<AsteriskRecordingAgentConfigModel> recAgentConfig;
	
	/**
	 * Created with the no-argument constructor, so it is buffered: typed values stay in the fields
	 * until commit() writes them into recAgentConfig's bean.
	 */
	private FieldGroup fieldGroup;
	
	private TextField rootPathField;
	private TextField fileNameMaskField;
	private TextField resourceHostField;
	private TextField resourceExtensionField;
	
	private static final String FIELD_WIDTH = "100%";
	
	private static Logger logger = LoggerFactory
			.getLogger(RecordingAgentPropertiesWindow.class);
	
	public RecordingAgentPropertiesWindow(
			AdministrationRootUI rootUI,
			AsteriskRecordingAgentConfigModel recConfigModel)
	{
		this.rootUI = rootUI;
		// Wraps whatever copy() returns, cast back to the model type; the cast throws
		// ClassCastException if copy() yields another type.
		recAgentConfig = new BeanItem<AsteriskRecordingAgentConfigModel>((AsteriskRecordingAgentConfigModel) recConfigModel.copy());
		

		this.setModal(true);
		this.setWidth("400px");
		this.setCaption(rootUI.__(I18N_KEY_WINDOW_TITLE));
		this.center();

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		this.setContent(mainLayout);
		
		ValidatingForm rootLayout = new ValidatingForm();
		rootLayout.setSizeUndefined();
		rootLayout.setMargin(false);
		mainLayout.addComponent(rootLayout);
        fieldGroup = new FieldGroup(
        
        );
        rootLayout.setFieldGroup (fieldGroup);
        // Each property id passed to bind below must exist on this item, since BeanItem derives
        // ids from the model's getters and setters; an unknown id makes bind throw a
        // BindException.
        fieldGroup.setItemDataSource(recAgentConfig);
		
		
		rootPathField = new TextField();
		rootPathField.setCaption(rootUI
				.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingDirectoryLabel"));
		rootPathField
				.setDescription(rootUI
						.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingDirectoryDescriptionLabel"));
		// A required field left empty fails validation in commit(), so postCommit never sends a
		// blank value; the required-error text is what the field then shows.
		rootPathField.setRequired(true);
		rootPathField
				.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingDirectoryRequiredMessage"));
		rootPathField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(rootPathField, "rootPath");	
		rootLayout.addComponent(rootPathField);
		
		fileNameMaskField = new TextField();
		fileNameMaskField.setCaption(rootUI
				.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingFileNameMaskLabel"));
		fileNameMaskField
				.setDescription(rootUI
						.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingFileNameMaskDescriptionLabel"));
		fileNameMaskField.setRequired(true);
		fileNameMaskField
				.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_RecordingFileNameMaskRequiredMessage"));
		fileNameMaskField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(fileNameMaskField, "fileNameMask");
		rootLayout.addComponent(fileNameMaskField);
		
		
		resourceHostField = new TextField();
		resourceHostField.setCaption(rootUI
				.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ResourceHostLabel"));
		resourceHostField
				.setDescription(rootUI
						.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ResourceHostDescriptionLabel"));
		resourceHostField.setRequired(true);
		resourceHostField
				.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ResourceHostRequiredMessage"));
		resourceHostField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(resourceHostField, "resourceHost");
		rootLayout.addComponent(resourceHostField);
		
		
		resourceExtensionField = new TextField();
		resourceExtensionField.setCaption(rootUI
				.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ResourceExtensionLabel"));
		resourceExtensionField
				.setDescription(rootUI
						.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ResourceExtensionDescriptionLabel"));
		resourceExtensionField.setRequired(true);
		resourceExtensionField
				.setRequiredError(rootUI.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ResourceExtensionRequiredMessage"));
		resourceExtensionField.setWidth(FIELD_WIDTH);
		fieldGroup.bind(resourceExtensionField, "resourceExtension");
		rootLayout.addComponent(resourceExtensionField);
		
		
		
		Button applyButton = new Button(
						rootUI.__("com_evleren_panel_admin_asterisk_RecordingAgentPropertiesWindow_ApplyLabel"),
						new Button.ClickListener()
						{
							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event)
							{
								try
								{
									// Validates the bound fields, writes them into the bean and
									// fires preCommit and postCommit on the registered handlers; a
									// validation failure throws before postCommit is reached.
									fieldGroup.commit();
								} 
								catch (Exception e)
								{
									// A failed commit, such as an empty required field, is only
									// logged; nothing is sent and the window stays open with the
									// entered values.
									logger.error("Failed to commit recording agent properties form", e);
								}
							}
						});
				
		// Pressing Enter in the window triggers Apply, the same as clicking it.
		applyButton.setClickShortcut( KeyCode.ENTER );
		mainLayout.addComponent(applyButton);
		mainLayout.setComponentAlignment(applyButton, Alignment.BOTTOM_RIGHT);
		
		
	}
	
	@Override
	public void attach()
	{
		super.attach();
		// Because the handler is registered here rather than in the constructor, postCommit only
		// runs while the window is in the UI. A window that was never attached, or has been
		// detached, commits without sending anything.
		this.fieldGroup.addCommitHandler(this);
	}
	
	@Override
	public void detach()
	{
		super.detach();
		// Each attach adds one registration and the matching detach takes it away, so a closed
		// window no longer reacts to commits of this group.
		this.fieldGroup.removeCommitHandler(this);
	}

	/**
	 * Nothing is checked before the values are written; validation is left to the required fields.
	 */
	@Override
	public void preCommit ( FieldGroup.CommitEvent commitEvent ) throws FieldGroup.CommitException
	{
	}

	/**
	 * The reply arrives later through the callback, after this method has already closed the
	 * window.
	 */
	@Override
	public void postCommit ( FieldGroup.CommitEvent commitEvent ) throws FieldGroup.CommitException
	{
		//SEND MESSAGE
		CommunicationModule commModule = rootUI.getModule(CommunicationModule.class);
		// Each agent identifier gets its own topic. For example, identifier 7 gives
		// "com.evleren.panel.asterisk.recording.config.request-7".
		commModule.send(
				"com.evleren.panel.asterisk.recording.config.request-" + this.recAgentConfig.getBean().getIdentifier(),
				new EditAsteriskRecAgentConfigRequest(this.recAgentConfig.getBean()),
				new RequestClient.Callback() {
					// A non-null reply message is treated as a problem reported by the agent and
					// shown as a warning; a null message shows nothing.
					@Override
					public void onSuccess(final Reply reply) {
						//CHECK IF THERE'S AN ERROR
						if (reply.getMessage() != null)
						{
							// UI.access holds the session lock while the notification is shown,
							// because the reply may be delivered on a thread other than the UI
							// request thread.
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
						// Logging and the error dialog run inside access for the same reason; the
						// dialog text appends the exception's own message, which prints as "null"
						// when the exception carries none.
						RecordingAgentPropertiesWindow.this.rootUI.access(new Runnable() {
							@Override
							public void run() {
								logger.error("Exception saving recording agent configuration: ", theException);
								RecordingAgentPropertiesWindow.this.rootUI.openErrorDialog("There was a problem saving the recording agent: " + theException.getMessage(), theException);
							}
						});
					}
				}
		);	
		//CLOSE WINDOW
		if ( this.getParent() != null ){ 
			// Only a window that still has a parent is removed, so an already closed window is
			// left alone.
			this.rootUI.removeWindow( this );
		}
	}
}
