/*
 * Builds the agent button shown among a user's actions. On click, it builds a context menu for one
 * extension, covering queue membership, pause state and penalty. The click handler takes the
 * extension from the listener's active account, or else from the user's default extension. It then
 * builds a fresh AgentMenu at the click point and removes the menu from the previous click.
 * AgentMenu reads the PBX model's queues and the extension's agents once, when it is built, and
 * maps each leaf item to its queue or agent. A click on a leaf sends a login, logout or pause
 * request to the current core server, or opens the penalty dialog.
 */
package com.evleren.panel.client.pbx.user.action;

import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.ExtensionAccount;
import com.evleren.panel.client.pbx.dashboard.ui.AgentPenaltyDialog;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.user.action.UserActionComponent;
import com.evleren.panel.client.user.action.UserActionListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.IntegerStatistic;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueExtensionLoginRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.vaadin.contextmenu.ContextMenu;

/**
 * The user is fixed from the listener when this action is constructed, while the active account is
 * read again on every click.
 */
public class UserAgentAction extends UserActionComponent {
	private final ClientRootUI rootUI;
	private final UserActionListener listener;
	private final User user;

	public UserAgentAction(final ClientRootUI rootUI, final UserActionListener listener) {
		this.rootUI = rootUI;
		this.listener = listener;
		user = listener.getUser();
	}

	@Override
	public int getSortOrder() {
		// Sorts before the email action (50) and the DND action (60) in this package.
		return 40;
	}

	@Override
	public Component buildComponent() {
		// A 16px layout wraps the button; the same layout is handed to each AgentMenu that is
		// built.
		final CssLayout layout = new CssLayout();
		layout.setWidth("16px");
		layout.setHeight("16px");
		layout.addStyleName("agent-action-button");
		layout.addStyleName("action");

		final Button button = new Button();
		button.setWidth("16px");
		button.setHeight("16px");
		button.setDescription(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_AgentLogInOutDescriptionLabel"));
		button.setIcon(new ThemeResource("images/agent.png"));
		button.addStyleName("action");
		// Each built button gets a new random id, so buttons built by this action get distinct
		// ids.
		button.setId(UUID.randomUUID().toString());
		button.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = -7810478057304890868L;

			// Kept across clicks so the menu from the last click is removed before a new one is
			// attached; since the menu is rebuilt each time, it reflects the model at the moment
			// of the click.
			private AgentMenu previousMenu;

			@Override
			public void buttonClick(final Button.ClickEvent event) {
				UserAccount userAccount = listener.getActiveAccount();
				Extension extension = null;
				
				// Without an active account the user's default extension is used; an account of a
				// type other than ExtensionAccount leaves extension null, and the click then does
				// nothing.
				if(userAccount == null) {
					extension = ClientPbxUtilities.findDefaultExtension(user);
				} else if(userAccount instanceof ExtensionAccount) {
					ExtensionAccount extAccount = (ExtensionAccount)userAccount;
					extension = extAccount.getExtension();
				}
				
				if(extension != null) {
					if(previousMenu != null) {
						previousMenu.remove();
					}
					AgentMenu menu = new AgentMenu(layout, extension);
					menu.setAsContextMenuOf(button);
					previousMenu = menu;
					// The menu is opened by hand at the click's position instead of automatically,
					// so it appears on the button's normal click.
					menu.setOpenAutomatically(false);
					menu.open(event.getClientX(), event.getClientY());
				}
			}
		});
		layout.addComponent(button);
		return layout;
	}
	
	/**
	 * Menu for one extension with up to three top-level items: Queues, Pause and Penalty. It is
	 * its own click listener and finds the target of a click by looking the item up in the three
	 * maps.
	 */
	private class AgentMenu extends ContextMenu implements ContextMenu.ContextMenuItemClickListener {
		private static final long serialVersionUID = 1L;

		private final Extension extension;
		private final Map<ContextMenuItem, Queue> queueMenuItems;
		private final Map<ContextMenuItem, Agent> agentPauseMenuItems;
		private final Map<ContextMenuItem, Agent> agentPenaltyItems;

		/**
		 * Each parent is created on first use, so a section with no permitted entries is never
		 * added to the menu.
		 */
		private ContextMenuItem queuesMenuItem;
		private ContextMenuItem pauseMenuItem;
		private ContextMenuItem penaltyMenuItem;

		public AgentMenu(final CssLayout layout, final Extension extension) {
			this.extension = extension;
			queueMenuItems = new HashMap<ContextMenuItem, Queue>();
			agentPauseMenuItems = new HashMap<ContextMenuItem, Agent>();
			agentPenaltyItems = new HashMap<ContextMenuItem, Agent>();
			addItemClickListener(this);

			for (Queue queue : rootUI.getModule(PbxModelClientModule.class).getPbxModel().getQueues()) {
				addQueue(queue);
			}

			// Every agent of the extension gets one entry under Pause and one under Penalty, each
			// only if the matching permission allows it.
			for (Agent agent : extension.getAgents()) {
				addAgent(agent);
			}
		}

		private void addQueue(final Queue queue) {
			// A queue is listed only when it is enabled and agentLogin is allowed on both the
			// queue and the extension.
			if (queue.isEnabled() &&
					rootUI.getModule(PermissionsClientModule.class).can("agentLogin", queue) &&
					rootUI.getModule(PermissionsClientModule.class).can("agentLogin", extension)) {
				if (queuesMenuItem == null) {
					queuesMenuItem = addItem(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_QueuesLabel"));
				}

				final ContextMenuItem queueItem = queuesMenuItem.addItem(queue.getDisplayName());
				// The check mark shows that the extension was already an agent of this queue when
				// the menu was built.
				if (queue.getAgents().get("extension", extension, true) != null) {
					queueItem.setIcon(new ThemeResource("images/check.png"));
				}

				queueMenuItems.put(queueItem, queue);
			}
		}

		private void addAgent(final Agent agent) {
			if (rootUI.getModule(PermissionsClientModule.class).can("agentPause", extension)) {
				if (pauseMenuItem == null) {
					pauseMenuItem = addItem(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_PauseLabel"));
				}

				// The label is the queue name in parentheses followed by the extension name, e.g.
				// "(Sales) 201".
				final ContextMenuItem agentPauseItem = pauseMenuItem.addItem("(" + agent.getQueue().getDisplayName() +
						") " + agent.getExtension().getDisplayName());
				if (agent.isPaused()) {
					agentPauseItem.setIcon(new ThemeResource("images/check.png"));
				}

				agentPauseMenuItems.put(agentPauseItem, agent);
			}

			if (rootUI.getModule(PermissionsClientModule.class).can("agentSetPenalty", extension)) {
				if (penaltyMenuItem == null) {
					penaltyMenuItem = addItem(rootUI.__("com_evleren_panel_client_pbx_user_action_UserAgentAction_PenaltyLabel"));
				}
					
				@SuppressWarnings("rawtypes")
				final IntegerStatistic penaltyStat = (IntegerStatistic)agent.getStatistics().get("name", "penalty");
				// The agent's statistic named penalty is appended in square brackets, e.g.
				// "(Sales) 201 [5]" for a penalty of 5.
				final ContextMenuItem penaltyItem = penaltyMenuItem.addItem("(" + agent.getQueue().getDisplayName() +
						") " + agent.getExtension().getDisplayName() + " [" + penaltyStat.getValue() + "]");
				agentPenaltyItems.put(penaltyItem, agent);
			}
		}

		@Override
		public void hide() {
			super.hide();
		}

		@Override
		public void contextMenuItemClicked(final ContextMenuItemClickEvent event) {
			// Each leaf item is stored in at most one map, so the checks run in turn and the first
			// hit decides; the top-level items are in no map, so a click on them falls through.
			final ContextMenuItem item = (ContextMenuItem)event.getSource();
			Agent agent;

			Queue queue = queueMenuItems.get(item); 
			if(queue != null) {
				// Membership is looked up again at click time, so the choice between logout and
				// login follows the current model rather than the check mark drawn at build time.
				agent = queue.getAgents().get("extension", extension, true);
				if(agent != null) {
					logout(agent);
				} else {
					login(queue, extension);
				}
				return;
			}

			agent = agentPauseMenuItems.get(item);
			if(agent != null) {
				// Pause/Unpause based on its state
				pause(agent, !agent.isPaused());
				return;
			}
			
			agent = agentPenaltyItems.get(item);
			if(agent != null) {
				// Opens the penalty dialog for this agent in its own queue.
				rootUI.addWindow(new AgentPenaltyDialog(rootUI, agent.getQueue(), agent));
				return;
			}
		}

		private void login(final Queue queue, final Extension extension) {
			// Requests are sent as the logged-in user from rootUI, not as the user this action
			// belongs to; only failures are reported, using the error message below.
			final Request request = new QueueExtensionLoginRequest(rootUI.getCurrentUser(),
					queue, extension);
			
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
						
						@Override
						public String getRequestId() {
							// The id is built from the current core server when asked, e.g. server
							// id 3 gives "com.evleren.panel.server.core.pbx.action-3".
							return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
									.append(rootUI.getCurrentCoreServer().getId()).toString();
						}
						
						@Override
						public Request getRequest() {
							return request;
						}
						
						@Override
						public String getErrorMessage() {
							return "There was a problem logging the agent into the queue.";
						}
						
						@Override
						public String getSuccessMessage() {
							return null;
						}
						
						@Override
						public boolean notifyOnSuccess() {
							return false;
						}
					});
		}

		/**
		 * Logs the agent out of its own queue, using the same request pattern and id as login.
		 */
		private void logout(final Agent agent) {
			final Request request = new QueueAgentLogoutRequest(rootUI.getCurrentUser(),
					agent.getQueue(), agent);
			
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {

						@Override
						public String getRequestId() {
							return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
									.append(rootUI.getCurrentCoreServer().getId()).toString();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem logging the agent out of the queue.";
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public boolean notifyOnSuccess() {
							return false;
						}
					});
		}

		/**
		 * Sends the wanted pause state; the click handler passes the opposite of the agent's
		 * current state.
		 */
		private void pause(final Agent agent, final boolean pause) {
			final Request request = new QueueAgentPauseRequest(rootUI.getCurrentUser(),
					agent.getQueue(), agent, pause);
			
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {

						@Override
						public String getRequestId() {
							return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
									.append(rootUI.getCurrentCoreServer().getId()).toString();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem pausing/unpausing the agent.";
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public boolean notifyOnSuccess() {
							return false;
						}
					});
		}
	}
}
