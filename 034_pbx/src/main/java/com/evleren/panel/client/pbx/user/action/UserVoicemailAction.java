/*
 * Builds a small voicemail button for one target user, which both responds to clicks and accepts
 * dropped calls and voicemails. A click originates a call from the current user's default
 * extension to the destination extension's voicemail. Dropping a CallSegment transfers that call
 * there, and dropping a VoiceMail forwards it there. The destination is the listener's active
 * ExtensionAccount extension, or the target user's default extension if the active account is not
 * one. Every request goes through CoreServerRequestClientModule.asyncRequest, is silent on success
 * and carries a request id keyed to the current core server.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.UserActionComponent;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.request.originate.OriginateToVoiceMailRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToVoiceMailRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailForwardRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;

/**
 * User action that contributes the voicemail button for one target user, ranked among other
 * actions by a sort order of 70.
 */
public class UserVoicemailAction extends UserActionComponent{
	
	//Instances
	private ClientRootUI rootUI;
	/**
	 * Target user whose default extension is the fallback destination when no ExtensionAccount is
	 * active.
	 */
	private final User user;
	/**
	 * The active account is read from this listener at click or drop time, so the destination
	 * follows whatever account is selected then, not at construction.
	 */
	private final UserActionListener listener;
	
	public UserVoicemailAction(ClientRootUI rootUI,
			UserActionListener listener,
			User user) {
		this.rootUI = rootUI;
		this.user = user;
		this.listener = listener;
	}

	@Override
	public Component buildComponent() {
		// Each call builds a new button instance.
		return new VoicemailButton();
	}
	
	@Override
	public int getSortOrder() {
		return 70;
	}
	
	//Components
	/**
	 * Button for voicemail
	 *
	 */
	private class VoicemailButton extends DragAndDropComponent {

		private static final long serialVersionUID = 3644883717280920190L;
		
		public VoicemailButton() {
			// Only CallSegment and VoiceMail payloads are accepted as drops.
			super(new Class[]{CallSegment.class, VoiceMail.class}, null);
			
			this.setWidth("16px");
			this.setHeight("16px");
			
			Button button = new Button();
			button.setWidth("16px");
			button.setHeight("16px");
			button.addStyleName("action");
			button.setDescription(rootUI.__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_VoiceMailLabel"));
			button.setIcon(new ThemeResource("images/voicemail.png"));
			
			button.addClickListener(new Button.ClickListener() {
				
				private static final long serialVersionUID = 4652888850960270529L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					
					// The source is the logged-in user's own default extension, not the target's;
					// without one nothing can be originated, so the user is notified and no
					// request is sent.
					Extension defualtSourceExtension = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());
					
					if (defualtSourceExtension == null) {
						rootUI.openNotification(rootUI.__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_NoExtensionNotification"));
						return;
					}
					
					Extension defaultDestinationExtension;
					// Destination rule, repeated in both drop branches: the active
					// ExtensionAccount's extension wins, otherwise the target user's default
					// extension is used.
					if (listener.getActiveAccount() instanceof ExtensionAccount) {
						defaultDestinationExtension = ((ExtensionAccount)listener.getActiveAccount()).getExtension();
					} else {
						defaultDestinationExtension = ClientPbxUtilities.findDefaultExtension(user);
					}
					
					if (defaultDestinationExtension == null) {
						rootUI.openNotification(rootUI.__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_NoExtensionSelectNotification"));
						return;
					}
					
					// Held in a final local so the anonymous UIRequest below can return it.
					final Request request = new OriginateToVoiceMailRequest(rootUI.getCurrentUser(), defualtSourceExtension, defaultDestinationExtension);
					
					rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

						@Override
						public boolean notifyOnSuccess() {
							// Success stays silent; only a failure surfaces, using the message
							// from getErrorMessage.
							return false;
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public String getRequestId() {
							// The id joins a fixed prefix with the current core server's id, so
							// server id 3 gives "com.evleren.panel.server.core.pbx.action-3"; it
							// is computed each time the module asks for it.
							return "com.evleren.panel.server.core.pbx.action-"+rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem calling that user's voicemail.";
						}
					});
				}
			});

			setCompositionRoot(button);
		}
		
		@Override
        protected void handleDrop(final DragAndDropEvent event,
                final Object dragSourceData) {
			// Base drop handling runs first, before the payload is acted on.
			super.handleDrop(event, dragSourceData);
			
			Extension defaultDestinationExtension;
			// Unlike a click, a transfer needs no source extension, because the dropped call
			// segment already identifies the call.
			if (dragSourceData instanceof CallSegment) {
				CallSegment callSegment = (CallSegment) dragSourceData;
				Request request;
				if (listener.getActiveAccount() instanceof ExtensionAccount) {
					defaultDestinationExtension = ((ExtensionAccount)listener.getActiveAccount()).getExtension();
				} else {
					defaultDestinationExtension = ClientPbxUtilities.findDefaultExtension(user);
				}

				if (defaultDestinationExtension == null) {
					rootUI.openNotification(rootUI.__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_NoExtensionSelectNotification"));
					return;
				}
				
				request = new TransferToVoiceMailRequest(rootUI.getCurrentUser(), callSegment, defaultDestinationExtension);

				// Copied into a final local because the non-final request variable cannot be
				// captured by the anonymous class.
				final Request finalRequest = request;
				rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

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
						return "com.evleren.panel.server.core.pbx.action-"+rootUI.getCurrentCoreServer().getId();
					}

					@Override
					public Request getRequest() {
						return finalRequest;
					}

					@Override
					public String getErrorMessage() {
						return "There was a problem transferring the call to that user's voicemail.";
					}
				});
			} 
			else if (dragSourceData instanceof VoiceMail) {
				// A dropped voicemail is forwarded to the destination extension; payloads of any
				// other type fall through both branches and are ignored.
				VoiceMail voicemail = (VoiceMail) dragSourceData;
				Request request;
				if (listener.getActiveAccount() instanceof ExtensionAccount) {
					defaultDestinationExtension = ((ExtensionAccount)listener.getActiveAccount()).getExtension();
				} else {
					defaultDestinationExtension = ClientPbxUtilities.findDefaultExtension(user);
				}

				if (defaultDestinationExtension == null) {
					rootUI.openNotification(rootUI.__("com_evleren_panel_client_pbx_user_action_UserVoicemailAction_NoExtensionSelectNotification"));
					return;
				}
				
				request = new VoiceMailForwardRequest(rootUI.getCurrentUser(), voicemail, defaultDestinationExtension);

				final Request finalRequest = request;
				rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {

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
						return "com.evleren.panel.server.core.pbx.action-"+rootUI.getCurrentCoreServer().getId();
					}

					@Override
					public Request getRequest() {
						return finalRequest;
					}

					@Override
					public String getErrorMessage() {
						return "There was a problem forwarding forwarding the voicemail.";
					}
				});
			} 
		}
	}

}
