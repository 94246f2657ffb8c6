/*
 * Shows statistics for one PBX queue on the dashboard, or an error message in place of them.
 * startup fetches the PBX session and builds an error layout and a main layout, then applyConfig
 * finds the queue by configurationId, or else by identifier, and puts a QueueStatisticsPanel into
 * the inner panel. updateError chooses which layout to show; it runs on attach and again whenever
 * a listener reports a change to the queue, the queue collection, the display permission or the
 * user's full flag. attach registers those listeners and detach removes them from the same queue
 * object.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.FactoriedPbxClientSession;
import com.evleren.panel.client.pbx.dashboard.ui.QueueStatisticsPanel;
import com.evleren.panel.client.session.SessionNotAvailableException;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.IPermissionChangeListener;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Queue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

public class QueueStatisticsDashboardWidget extends DashboardWidget implements PropertyChangeListener, CollectionChangeListener {

	private static final long serialVersionUID = -1498144579065009760L;

	private static final String I18N_KEY_TITLE = "com.evleren.panel.client.pbx.dashboard.queuestats.title";
	private static final String I18N_KEY_PERMISSION_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.queuecalls.permission_error_message";
	private static final String I18N_KEY_DISABLED_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.queuestats.disabled_error_message";
	private static final String I18N_KEY_HEADER_LABEL = "com.evleren.panel.client.pbx.dashboard.queuestats.header";
	private static final String I18N_KEY_REMOVED_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.queuestats.removed_error_message";
	private static final String I18N_KEY_REMOVED_ERROR_TITLE = "com.evleren.panel.client.pbx.dashboard.queuestats.removed_error_title";
	private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.pbx.dashboard.queuestats.unlicensed";

	public static final String NAME = "com.evleren.panel.client.pbx.dashboard.QueueStatisticsDashboardWidget";

	private FactoriedPbxClientSession session;
	private Queue queue;

	private Label headerLabel;
	private QueueStatisticsPanel queueStatisticsPanel;
	private VerticalLayout mainLayout;
	private VerticalLayout errorComponent;
	private final Panel innerPanel = new Panel();
	/**
	 * Configuration id of the shown queue; collectionChange uses it to pick out events for this
	 * queue only.
	 */
	private String confId;
	private Label errorLabel;

	private UserLicensedListener userLicensedListener = new UserLicensedListener();
	private QueueDisplayPermissionListener queueDisplayPermissionListener = new QueueDisplayPermissionListener();

	@Override
	public void startup(Map<String, Object> properties) {
		super.startup(properties);

		try {
			// A missing session is turned into an IllegalStateException, so attach and detach can
			// use session without a null check.
			session = (FactoriedPbxClientSession) app.getSessionManager().getSession("com.evleren.panel.client.pbx.session");
		}
		catch (SessionNotAvailableException e) {
			throw new IllegalStateException("PbxClientSession not available.", e);
		}

		errorComponent = new VerticalLayout();
		errorComponent.setSizeFull();
		
		errorLabel = new Label();
		errorLabel.setSizeUndefined();
		errorComponent.addComponent(errorLabel);
		errorComponent.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);

		mainLayout = new VerticalLayout();
		// MarginInfo takes top, right, bottom, left, so only the top and left margins are set.
		mainLayout.setMargin(new MarginInfo(true, false, false, true));
		mainLayout.addStyleName("queue-statistics-main-layout");
		mainLayout.setSizeFull();

		// Setup the main title label.
		headerLabel = new Label();
		headerLabel.addStyleName("h2");
		headerLabel.setWidth("100%");
		headerLabel.setHeight(null);
		mainLayout.addComponent(headerLabel);

		// Setup the inner panel
		innerPanel.addStyleName("light");
		innerPanel.setSizeFull();
		mainLayout.addComponent(innerPanel);
		// Ratio 1 gives the inner panel all the height left below the header label.
		mainLayout.setExpandRatio(innerPanel, 1);

		// Runs last so that session, headerLabel and innerPanel exist before the queue is resolved
		// and shown.
		applyConfig();
	}

	public String getTitle() {
		// Once the queue is gone, the removed title is used; otherwise the %name% placeholder
		// takes the queue's display name.
		if (queue == null) return app.getLanguage().get(I18N_KEY_REMOVED_ERROR_TITLE);
		return app.getLanguage().get(I18N_KEY_TITLE).replace("%name%", queue.getDisplayName());
	}

	@Override
	protected void applyConfig() {
		super.applyConfig();

		if (session != null) {

			confId = (String) configuration.get("configurationId");
			// The configurationId lookup wins; if it matches, the method returns here without
			// calling updateError.
			if (confId != null && session.getPbxModel().getQueues().containsIndex("configurationId", confId)) {
				queue = (Queue) session.getPbxModel().getQueues().get("configurationId", confId);
				setCaption(getTitle());
				setQueueName();
				queueStatisticsPanel = new QueueStatisticsPanel(session, queue);
				innerPanel.setContent(queueStatisticsPanel);
				return;
			}

			// Fallback lookup by identifier. The found queue's configurationId is written back
			// into the configuration, so the next applyConfig uses the first branch and
			// collectionChange can match on confId.
			String identifier = (String) configuration.get("identifier");
			if (identifier != null && session.getPbxModel().getQueues().containsIndex("identifier", identifier)) {
				queue = (Queue) session.getPbxModel().getQueues().get("identifier", identifier);
				confId = queue.getConfigurationId();
				configuration.put("configurationId", confId);
				setCaption(getTitle());
				setQueueName();
				queueStatisticsPanel = new QueueStatisticsPanel(session, queue);
				innerPanel.setContent(queueStatisticsPanel);
			}

			// Also reached when neither lookup matches; queue then keeps its earlier value, which
			// is null on first startup, so the removed message is shown.
			updateError();
		}
	}

	public void shutdown() {
	}

	private void updateError() {
		// Clears whatever layout is showing; each branch below then adds exactly one layout back.
		app.access(new Runnable() {
			
			@Override
			public void run() {
				removeAllComponents();
			}
		});
		
		// Checks run in a fixed order and the first failure wins, e.g. an unlicensed user viewing
		// a disabled queue sees the unlicensed message, not the disabled one.
		if (!app.getCurrentUser().isFull()) {
			app.access(new Runnable() {
				
				@Override
				public void run() {
					errorLabel.setValue(app.getLanguage().get(I18N_KEY_UNLICENSED));
					setCaption(getTitle());
					addComponent(errorComponent);
				}
			});
			
			return;
		}
		
		// Checked before isEnabled and hasPermission, which both need a non-null queue.
		if (queue == null) {
			app.access(new Runnable() {
				
				@Override
				public void run() {
					errorLabel.setValue(app.getLanguage().get(I18N_KEY_REMOVED_ERROR_MESSAGE));
					setCaption(app.getLanguage().get(I18N_KEY_REMOVED_ERROR_TITLE));
					addComponent(errorComponent);
				}
			});
			
			return;
		}
		if (!queue.isEnabled()) {
			app.access(new Runnable() {
				
				@Override
				public void run() {
					errorLabel.setValue(app.getLanguage().get(I18N_KEY_DISABLED_ERROR_MESSAGE));
					setCaption(getTitle());
					addComponent(errorComponent);
				}
			});
			
			return;
		}
		if (!queue.hasPermission(app.getCurrentUser(), "display")) {
			app.access(new Runnable() {
				
				@Override
				public void run() {
					errorLabel.setValue(app.getLanguage().get(I18N_KEY_PERMISSION_ERROR_MESSAGE));
					setCaption(getTitle());
					addComponent(errorComponent);
				}
			});
			
			return;
		}

		// Reached only when every check passes; the statistics layout is shown.
		app.access(new Runnable() {
			
			@Override
			public void run() {
				addComponent(mainLayout);
				setCaption(getTitle());
			}
		});
	}

	private void setQueueName() {
		app.access(new Runnable() {
			
			@Override
			public void run() {
				setCaption(getTitle());
				// The header uses its own message key with the same %name% substitution as the
				// title.
				headerLabel.setValue(app.getLanguage().get(I18N_KEY_HEADER_LABEL).replace("%name%", queue.getDisplayName()));
			}
		});
	}

	public String getName() {
		return NAME;
	}

	@Override
	public void attach() {
		super.attach();
		// Queue listeners are added only when a queue was resolved, but updateError still runs so
		// the removed message can appear.
		if (queue != null) {
			queue.addPropertyChangeListener("enabled", this);
			queue.addPropertyChangeListener("displayName", this);
			queue.addPermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
		}
		updateError();
		// Listens to the whole queue collection so that a removal of this queue, or another change
		// to it, is noticed.
		session.getPbxModel().addCollectionChangeListener("queue", this);
		app.getCurrentUser().addPropertyChangeListener("full", userLicensedListener);
	}

	@Override
	public void detach() {
		super.detach();
		if (queue != null) {
			// Mirrors attach, using the same listener objects so they can be removed.
			queue.removePermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
			queue.removePropertyChangeListener("enabled", this);
			queue.removePropertyChangeListener("displayName", this);
		}
		session.getPbxModel().removeCollectionChangeListener("queue", this);
		app.getCurrentUser().removePropertyChangeListener("full", userLicensedListener);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// A change to enabled can switch between the error and main layouts; a change to
		// displayName only refreshes the caption and header.
		if (event.getPropertyName().equals("enabled")) {
			updateError();
		}
		else if (event.getPropertyName().equals("displayName")) {
			setQueueName();
		}
	}

	public void collectionChange(CollectionChangeEvent event) {
		if (event.getValue() instanceof Queue) {
			Queue q = (Queue) event.getValue();
			// Events for other queues are ignored.
			if (q.getConfigurationId().equals(confId)) {
				// On removal the listeners are dropped before queue is set to null, since they
				// can't be reached afterwards; updateError then shows the removed message.
				if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
					queue.removePermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
					queue.removePropertyChangeListener("enabled", this);
					queue.removePropertyChangeListener("displayName", this);
					queue = null;
				}
				// Event types other than REMOVE for this queue just re-run the checks.
				updateError();
			}
		}
	}

	/**
	 * Re-runs the checks when the current user's full flag changes, which drives the unlicensed
	 * message.
	 */
	private class UserLicensedListener implements PropertyChangeListener{

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateError();
		}
	}
	
	/**
	 * Re-runs the checks when the current user's display permission on the queue changes.
	 */
	private class QueueDisplayPermissionListener implements IPermissionChangeListener {

		public void permissionChanged(Permissible source, String permissionIdentifier, User user, boolean newValue) {
			updateError();
		}
	}
	
}
