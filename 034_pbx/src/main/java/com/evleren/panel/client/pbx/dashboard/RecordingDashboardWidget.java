/*
 * Lists call recordings from the core server for the user's extensions in a sortable, multi-select
 * table, with an audio player and listen and delete buttons for a single selected recording.
 * Extensions arrive through collection-change callbacks, and each one the user may view becomes
 * active. Every change to the active set reloads the whole table with a count request followed by
 * a refresh request for that many rows. While the core reports it is still loading, new extensions
 * are buffered until a refresh event ends loading. Permission listeners on active extensions
 * rebuild the control bar, and column reorder or resize writes the table layout back into the
 * widget configuration.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.Action;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.event.RecordingRefreshEvent;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.request.originate.RecordingListenRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingDeleteRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLRequest;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The widget itself listens for extension collection changes, core events, keyboard actions,
 * view-permission changes and column layout changes. Delete and listen permission changes go to
 * the separate recordingPermissionListener instead, so they only rebuild the control bar and never
 * reload rows.
 */
public class RecordingDashboardWidget extends DashboardWidget implements CollectionChangeListener, EventSubscriber.EventListener,
		Action.Handler, PermissionService.PermissionListener, Table.ColumnReorderListener, Table.ColumnResizeListener
{
	/**
	 * Message keys passed through rootUI.__ for the overlay text and the selected-count label.
	 */
	private static final String I18N_KEY_SELECTED = "com.evleren.panel.client.pbx.dashboard.recordings.selected";
	private static final String I18N_KEY_NO_RECORDINGS = "com.evleren.panel.client.pbx.dashboard.recordings.no_recordings";
	private static final String I18N_KEY_LOADING_RECORDINGS = "com.evleren.panel.client.pbx.dashboard.recordings.recordings_loading";

	/**
	 * Translation keys for the column headers and button tooltips, looked up with rootUI.__ when
	 * the table or the buttons are built.
	 */
	private static final String DATE_TIME_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_DateTimeLabel";
	private static final String DURATION_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_DurationLabel";
	private static final String DESTINATION_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_DestinationLabel";
	private static final String SOURCE_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_SourceLabel";
	private static final String CALLER_ID_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_CallerIdLabel";
	private static final String DELETE_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_DeleteDescriptionLabel";
	private static final String LISTEN_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_ListenDescriptionLabel";
	private static final String TAG_LABEL = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_TagLabel";

	/**
	 * Returned by getName; TITLE is the key behind both the caption and getTitle.
	 */
	public static final String NAME = "com.evleren.panel.client.pbx.dashboard.RecordingDashboardWidget";
	private static final String TITLE = "com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_RecordingLabel";
	/**
	 * The core serves the recordings on this request channel, followed by its id, and tells of changed
	 * recordings on this event.
	 */
	private static final String RECORDING_REQUEST_ID = "com.evleren.panel.server.core.recording.entity.request-";
	private static final String RECORDING_EVENT_ID = "com.evleren.panel.server.core.recording.entity.event";

	private static final long serialVersionUID = 2626101175282519537L;

	private PermissionsClientModule permissions;
	private User user;
	/**
	 * Holds extensions added while recordingsLoading is set. The same object is the lock that
	 * keeps the flag check and the buffer change together, and only flushExtensionBuffer replays
	 * its contents.
	 */
	private Set<Extension> extensionAdditionBuffer;
	private Panel innerPanel;
	private Table table;
	private OverlayWrapper emptyOverlay;
	private Label emptyLabel;
	private HorizontalLayout controlLayout;
	/**
	 * Rows of the table, keyed by the Recording beans themselves, so table selection values are
	 * Recording objects; showRecordings replaces its contents as a whole on each load.
	 */
	private BeanItemContainer<Recording> data;
	/**
	 * Extensions the user may view recordings of. This set decides which extensions loadRecordings
	 * asks about and which refresh events trigger a reload.
	 */
	private final Set<Extension> activeExtensions = new HashSet<Extension>();
	private DateTimeFormatter dateTimeFormatter;
	private DurationFormatter durationFormatter;
	private NameAndNumberFormatter nameAndNumberFormatter;
	private final RecordingPermissionListener recordingPermissionListener = new RecordingPermissionListener();
	/**
	 * Set around bulk extension delivery so applyExtRecordingsToView skips its per-extension
	 * reload and updateControlLayout returns at once; the caller loads once afterwards.
	 */
	private boolean initializing = false;
	/**
	 * Set while the core answers the recording count with -1, as it does while it is still loading the
	 * recordings; it sends no refresh event until it has finished.
	 */
	private volatile boolean recordingsLoading = false;

	@Override
	public void startup(Map<String, Object> configuration)
	{
		super.startup(configuration);

		permissions = rootUI.getModule(PermissionsClientModule.class);

		this.setCaption(rootUI.__(TITLE));
		addStyleName("recording-widget");

		dateTimeFormatter = new DateTimeFormatter();
		durationFormatter = new DurationFormatter();
		nameAndNumberFormatter = new NameAndNumberFormatter();
		extensionAdditionBuffer = new HashSet<Extension>();

		data = new BeanItemContainer<Recording>(Recording.class);

		innerPanel = new Panel();
		innerPanel.setSizeFull();
		innerPanel.addStyleName("light");
		innerPanel.addActionHandler(this);
		addComponent(innerPanel);

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setSpacing(false);
		mainLayout.setMargin(false);
		mainLayout.setSizeFull();
		innerPanel.setContent(mainLayout);

		// Sits above the table and is shown or hidden by updateOverlayVisibility depending on
		// whether data is empty.
		emptyOverlay = new OverlayWrapper();
		emptyOverlay.setSizeFull();
		mainLayout.addComponent(emptyOverlay);
		mainLayout.setExpandRatio(emptyOverlay, 1.0f);

		VerticalLayout emptyLayout = new VerticalLayout();
		emptyLayout.setSizeFull();
		emptyOverlay.setOverlay(emptyLayout);

		emptyLabel = new Label(rootUI.__(I18N_KEY_NO_RECORDINGS));
		emptyLabel.setSizeUndefined();
		emptyLabel.setIcon(new ThemeResource("images/recordings_empty.png"));
		emptyLabel.addStyleName("empty-layout");
		emptyLayout.addComponent(emptyLabel);
		emptyLayout.setComponentAlignment(emptyLabel, Alignment.MIDDLE_CENTER);

		// Multi-select makes the table value a Set of Recording, which updateControlLayout and
		// handleAction cast to.
		table = new RecordingFormattedTable();
		table.setSizeFull();
		table.setImmediate(true);
		table.setSelectable(true);
		table.setMultiSelect(true);
		table.setColumnReorderingAllowed(true);
		table.setColumnCollapsingAllowed(true);
		table.addStyleName("borderless");
		table.addItemClickListener(new TableClickListener());
		table.addValueChangeListener(new RecordingSelectionListener());
		table.setContainerDataSource(data);
		// Property ids must match Recording bean properties, and the header array is in the same
		// order; the tag column starts collapsed but can be expanded because collapsing is
		// allowed.
		table.setVisibleColumns(new Object[] { "tag", "callerId", "srcExtension", "dstExtension", "length", "timeStamp" });
		table.setColumnHeaders(new String[] { rootUI.__(TAG_LABEL), rootUI.__(CALLER_ID_LABEL), rootUI.__(SOURCE_LABEL), rootUI.__(DESTINATION_LABEL), rootUI.__(DURATION_LABEL), rootUI.__(DATE_TIME_LABEL) });
		table.setColumnCollapsed("tag", true);
		table.setColumnWidth("actions", 80);
		// Newest first by default, matching the timeStamp DESC order requested from the core;
		// showRecordings sorts again after each reload.
		table.setSortContainerPropertyId("timeStamp");
		table.setSortAscending(false);
		table.addColumnReorderListener(this);
		table.addColumnResizeListener(this);

		emptyOverlay.setContent(table);

		controlLayout = new HorizontalLayout();
		controlLayout.addStyleName("control-layout");
		controlLayout.setWidth("100%");
		controlLayout.setHeight(null);
		controlLayout.setMargin(new MarginInfo(true, true, false, true));
		controlLayout.setSpacing(true);
		// Stays hidden until updateControlLayout finds exactly one selected recording.
		controlLayout.setVisible(false);
		mainLayout.addComponent(controlLayout);

		user = rootUI.getCurrentUser();

		// Restores any saved column layout; table is already built here, so applyConfig does not
		// return early.
		applyConfig();
		updateOverlayVisibility();
	}

	/**
	 * The overlay covers the table only while the container is empty; its text says loading while
	 * the core is still loading the recordings.
	 */
	private void updateOverlayVisibility()
	{
		// Wrapped in rootUI.access because it is reached from request callbacks as well as from
		// startup.
		rootUI.access(new Runnable()
		{
			@Override
			public void run()
			{
				if(recordingsLoading)
					emptyLabel.setValue(rootUI.__(I18N_KEY_LOADING_RECORDINGS));
				else
					emptyLabel.setValue(rootUI.__(I18N_KEY_NO_RECORDINGS));

				emptyOverlay.setOverlayVisible(data.size() == 0);
			}
		});
	}

	public String getTitle()
	{
		return rootUI.__(TITLE);
	}

	public String getName()
	{
		return NAME;
	}

	@Override
	public void attach()
	{
		super.attach();

		// When moving is set, the subscriptions from an earlier attach are kept, so nothing is
		// registered twice.
		if(moving) return;

		rootUI.getModule(CommunicationModule.class).addEventListener(RECORDING_EVENT_ID, this);

		// Every known extension is delivered during this call; initializing defers loading and
		// control refresh until the single load below.
		initializing = true;
		ClientPbxUtilities.listenForExtensions(user, this);
		initializing = false;

		// Loads once for every extension activated during delivery, or shows an empty table if
		// none was.
		loadRecordings();
	}

	@Override
	public void detach()
	{
		super.detach();

		if(moving) return;

		// Keeps each removal from triggering its own reload while listening stops.
		initializing = true;
		ClientPbxUtilities.unlistenForExtensions(user, this);
		initializing = false;

		rootUI.getModule(CommunicationModule.class).removeEventListener(RECORDING_EVENT_ID, this);
	}

	@Override
	protected void applyConfig()
	{
		super.applyConfig();

		// Returns when the table has not been built yet, so a call before startup finishes does
		// nothing.
		if(table == null) return;

		if(!configuration.containsKey("tableConfig")) return;

		// Final locals so the anonymous Runnable can capture them; the local configuration shadows
		// the field.
		final Map<String, String> configuration = this.configuration;
		final Table table = this.table;

		rootUI.access(new Runnable()
		{
			@Override
			public void run()
			{
				// Parses the string that columnReorder and columnResize store with
				// Utilities.generateTableConfiguration.
				Utilities.parseTableConfiguration(configuration.get("tableConfig"), table);
			}
		});
	}

	/**
	 * Extensions arriving while the core is still loading the recordings are buffered until it has
	 * finished.
	 */
	private void addExtension(Extension extension)
	{
		// Extensions arriving while the core is still loading the recordings are buffered until it has finished
		synchronized(extensionAdditionBuffer)
		{
			if(recordingsLoading)
			{
				extensionAdditionBuffer.add(extension);
				return;
			}
		}

		// Registers for view-permission changes before the check, so an extension the user cannot
		// view yet becomes active once permissionModified reports a change.
		permissions.addPermissionListener(user, "recordingView", this, extension);
		// Activates the extension only if the user may view its recordings.
		applyExtRecordingsToView(extension, false);
	}

	private void removeExtension(Extension extension)
	{
		synchronized(extensionAdditionBuffer)
		{
			// A removal during loading cancels a buffered addition, then still falls through to
			// deregistration, which covers an extension that was already active before loading
			// began.
			if(recordingsLoading)
				extensionAdditionBuffer.remove(extension);
		}

		permissions.removePermissionListener(user, "recordingView", this, extension);
		// Passing remove as true deactivates the extension whatever its permissions.
		applyExtRecordingsToView(extension, true);
	}

	/**
	 * Replays extensions held back while the core was loading the recordings. The lock is reentrant,
	 * so addExtension taking the same lock from inside the loop does not block, and with loading
	 * finished it no longer buffers.
	 */
	private void flushExtensionBuffer()
	{
		synchronized(extensionAdditionBuffer)
		{
			// Suppresses the per-extension load and control refresh; a single load follows the
			// loop.
			initializing = true;

			for(Extension extension : extensionAdditionBuffer)
				addExtension(extension);

			initializing = false;
			// Cleared only after the loop, since changing the set while iterating it would throw
			// ConcurrentModificationException.
			extensionAdditionBuffer.clear();
		}

		// Runs outside the lock; the reload may set recordingsLoading again if the core still
		// answers -1.
		loadRecordings();
	}

	private void applyExtRecordingsToView(final Extension extension, boolean remove)
	{
		// Also reached from permissionModified with remove false; if viewing is no longer allowed,
		// the else branch deactivates the extension.
		if(!remove && permissions.can(user, "recordingView", extension))
		{
			// A repeated add returns early, so the listeners are registered once and no reload
			// happens.
			if(activeExtensions.contains(extension)) return;
			activeExtensions.add(extension);

			// Delete and listen permission changes on this extension only rebuild the control bar,
			// through recordingPermissionListener.
			permissions.addPermissionListener(user, "recordingDelete", recordingPermissionListener, extension);
			permissions.addPermissionListener(user, "recordingListen", recordingPermissionListener, extension);
		}
		else
		{
			// Nothing to undo for an extension that was never active.
			if(!activeExtensions.contains(extension)) return;
			activeExtensions.remove(extension);

			permissions.removePermissionListener(user, "recordingDelete", recordingPermissionListener, extension);
			permissions.removePermissionListener(user, "recordingListen", recordingPermissionListener, extension);
		}

		// The rows are those the core gives for all active extensions; while initializing, the
		// caller loads once after its loop.
		if(!initializing)
			loadRecordings();
	}

	/**
	 * Asks the core how many recordings the active extensions have, then for that many rows, and
	 * shows them in place of the old ones. A count of -1 means the core is still loading them; its
	 * refresh event once done loads them again.
	 */
	private void loadRecordings()
	{
		// Copied so both requests use the same snapshot even if activeExtensions changes before
		// the callbacks run.
		final Set<Extension> extensions = new HashSet<Extension>(activeExtensions);
		// Requests go to the channel of the currently selected core server, named by its id.
		final String requestId = RECORDING_REQUEST_ID + rootUI.getCurrentCoreServer().getId();

		// With no active extensions no request is sent and the table is just emptied.
		if(extensions.isEmpty())
		{
			showRecordings(new ArrayList<Recording>());
			return;
		}

		rootUI.getModule(CommunicationModule.class).send(requestId, new RecordingCountRequest(extensions), new RequestClient.Callback()
		{
			public void onSuccess(Reply reply)
			{
				final int count = ((RecordingCountReply) reply).getCount();
				// Updated by every count reply: -1 sets it and any other count clears it.
				recordingsLoading = count == -1;

				// Both 0 and -1 empty the rows; with 0 the overlay shows the no-recordings text,
				// with -1 the loading text.
				if(count <= 0)
				{
					showRecordings(new ArrayList<Recording>());
					return;
				}

				// The count from the first reply bounds the second request, which passes 0 and
				// that count after the sort order, so a count of 25 asks for all 25 rows at once.
				rootUI.getModule(CommunicationModule.class).send(requestId, new RecordingRefreshRequest(extensions, "timeStamp DESC", 0, count), new RequestClient.Callback()
				{
					public void onSuccess(Reply reply)
					{
						showRecordings(((RecordingRefreshReply) reply).getRecordings());
					}

					public void onException(Exception exception)
					{
						rootUI.openErrorDialog("There was a problem loading the recordings", exception);
					}
				});
			}

			public void onException(Exception exception)
			{
				rootUI.openErrorDialog("There was a problem loading the recordings", exception);
			}
		});
	}

	/**
	 * sanitizeSelection drops recordings that are gone from the selection; recordings equal by key,
	 * so a reloaded one stays selected.
	 */
	private void showRecordings(final List<Recording> recordings)
	{
		rootUI.access(new Runnable()
		{
			@Override
			public void run()
			{
				// Clears then refills rather than merging, so rows of deactivated extensions
				// disappear.
				data.removeAllItems();
				data.addAll(recordings);
				table.sanitizeSelection();
				// Re-sorts by whatever sort column the table currently has.
				table.sort();
			}
		});

		// Refreshes the control bar, which may show a recording that is now gone, and the overlay
		// for the new row count.
		updateControlLayout();
		updateOverlayVisibility();
	}

	private void updateControlLayout()
	{
		// Skipped during bulk extension changes; the load that follows calls it again through
		// showRecordings.
		if(initializing) return;

		rootUI.access(new Runnable()
		{
			@Override
			public void run()
			{
				final Set<Recording> recordings = (Set<Recording>) table.getValue();
				Recording playbackRecording = null;
				// Only a selection of exactly one recording gets a control bar; selecting none or
				// three rows hides it.
				playbackRecording = recordings.size() == 1 ? recordings.iterator().next() : null;

				if(playbackRecording == null)
				{
					controlLayout.setVisible(false);
					return;
				}

				// Listening needs the permission on both the source and the destination extension,
				// as checked by hasRecordingPermission.
				boolean showListenAction = playbackRecording != null && hasRecordingPermission(playbackRecording, "recordingListen");
				playbackRecording = showListenAction ? playbackRecording : null;

				// Delete is offered only if every selected recording may be deleted; one forbidden
				// recording hides it.
				boolean showDeleteAction = recordings.size() > 0;

				for(Recording recording : recordings)
				{
					if(!hasRecordingPermission(recording, "recordingDelete"))
					{
						showDeleteAction = false;
						break;
					}
				}

				// Final copies for the nested callback and click listeners.
				final boolean fshowListenAction = showListenAction;
				final boolean fshowDeleteAction = showDeleteAction;
				final Recording fplaybackRecording = playbackRecording;

				// Nothing is shown for a recording that is no longer among the rows.
				if(playbackRecording == null || !data.containsId(playbackRecording))
				{
					controlLayout.removeAllComponents();
					controlLayout.setVisible(false);
					return;
				}

				// Asks the core for a URL the audio player can stream; the bar is built only when
				// the reply arrives.
				Request request = new RecordingTokenURLRequest(user, playbackRecording);
				rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId(), request, new RequestClient.Callback()
				{
					public void onSuccess(Reply reply)
					{
						final String tokenUrl = ((RecordingTokenURLReply) reply).getTokenURL();

						rootUI.access(new Runnable()
						{
							@Override
							public void run()
							{
								controlLayout.removeAllComponents();
								// Visible if either action is allowed.
								controlLayout.setVisible(fshowDeleteAction || fshowListenAction);
								boolean expandComponentAdded = false;

								// With a URL the audio player takes the spare width; without one,
								// the selected-count label is shown instead.
								if(tokenUrl != null)
								{
									Audio playbackWidget = new Audio();
									playbackWidget.setWidth("100%");
									playbackWidget.setHeight(null);
									playbackWidget.addStyleName("recording-audio");
									playbackWidget.setSource(new ExternalResource(tokenUrl));
									controlLayout.addComponent(playbackWidget);
									controlLayout.setComponentAlignment(playbackWidget, Alignment.MIDDLE_LEFT);
									controlLayout.setExpandRatio(playbackWidget, 1.0f);

									expandComponentAdded = true;
								}

								if(tokenUrl == null)
								{
									// The placeholder [%number%] in the message becomes the
									// selection size, for example 1.
									Label selectedLabel = new Label(rootUI.__(I18N_KEY_SELECTED).replace("[%number%]", String.valueOf(recordings.size())));
									selectedLabel.addStyleName("selected-label");
									selectedLabel.setSizeUndefined();
									controlLayout.addComponent(selectedLabel);
									controlLayout.setComponentAlignment(selectedLabel, Alignment.MIDDLE_RIGHT);

									// expandComponentAdded makes only the first component added
									// take the expand ratio of 1, so the later 20px buttons keep
									// their width.
									if(!expandComponentAdded)
									{
										controlLayout.setExpandRatio(selectedLabel, 1.0f);
										expandComponentAdded = true;
									}
								}

								if(fplaybackRecording != null && fshowListenAction)
								{
									Button listenButton = new Button();
									listenButton.setWidth("20px");
									listenButton.setHeight("20px");
									listenButton.addStyleName("action-button");
									listenButton.setDescription(rootUI.__(LISTEN_DESCRIPTION_LABEL));
									listenButton.setIcon(new ThemeResource("images/voicemail_listen.png"));
									listenButton.addClickListener(new Button.ClickListener()
									{
										private static final long serialVersionUID = -7026446473642265712L;

										public void buttonClick(Button.ClickEvent event)
										{
											// Plays the recording captured when the bar was built,
											// calling the user's default extension.
											listen(fplaybackRecording);
										}
									});
									listenButton.addStyleName("link");

									controlLayout.addComponent(listenButton);
									controlLayout.setComponentAlignment(listenButton, Alignment.MIDDLE_RIGHT);

									if(!expandComponentAdded)
									{
										controlLayout.setExpandRatio(listenButton, 1.0f);
										expandComponentAdded = true;
									}
								}

								if(fshowDeleteAction)
								{
									Button deleteButton = new Button();
									deleteButton.setWidth("20px");
									deleteButton.setHeight("20px");
									deleteButton.addStyleName("action-button");
									deleteButton.setDescription(rootUI.__(DELETE_DESCRIPTION_LABEL));
									deleteButton.setIcon(new ThemeResource("images/delete.png"));
									deleteButton.addClickListener(new Button.ClickListener()
									{
										private static final long serialVersionUID = -7026446473642265712L;

										public void buttonClick(Button.ClickEvent event)
										{
											// Deletes the selection captured when the bar was
											// built, after confirmation.
											delete(recordings);
										}
									});
									deleteButton.addStyleName("link");

									controlLayout.addComponent(deleteButton);
									controlLayout.setComponentAlignment(deleteButton, Alignment.MIDDLE_RIGHT);

									if(!expandComponentAdded)
									{
										controlLayout.setExpandRatio(deleteButton, 1.0f);
										expandComponentAdded = true;
									}
								}
							}
						});
					}

					public void onException(Exception exception)
					{
						rootUI.openErrorDialog("There was a problem playing the recording", exception);
					}
				});
			}
		});
	}

	private void delete(final Set<Recording> recordings)
	{
		// Returns for a null or empty selection, for example when Delete is pressed with no rows
		// selected.
		if(recordings == null || recordings.size() == 0) return;

		// The message is the two translated parts around the number of recordings to delete.
		final ConfirmationDialog confirmationDialog = new ConfirmationDialog(rootUI,
			rootUI.__("com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_DeleteNotification1")
			+ recordings.size()
			+ rootUI.__("com_evleren_panel_client_pbx_dashboard_RecordingDashboardWidget_DeleteNotification2"));

		confirmationDialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener()
		{
			public void accepted()
			{
				// One async request per recording, sent only after the user accepts; rows are not
				// removed locally and go when a later load no longer returns them.
				for(Recording recording : recordings)
				{
					final Request request = new RecordingDeleteRequest(user, recording);

					rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest()
					{
						public Request getRequest()
						{
							return request;
						}

						public String getRequestId()
						{
							return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
						}

						public String getErrorMessage()
						{
							return "There was a problem deleting a recording.";
						}

						public boolean notifyOnSuccess()
						{
							return false;
						}

						public String getSuccessMessage()
						{
							return null;
						}
					});
				}
			}
		});

		// Adds the dialog inside rootUI.access, as this is reached from button clicks and the
		// keyboard action.
		rootUI.access(new Runnable()
		{
			@Override
			public void run()
			{
				rootUI.addWindow(confirmationDialog);
			}
		});
	}

	private void listen(final Recording playbackRecording)
	{
		// Playback goes to the user's default extension; without one the user gets a notification
		// and no request is sent.
		Extension defualtExtension = ClientPbxUtilities.findDefaultExtension(user);

		if(defualtExtension == null)
		{
			rootUI.openNotification("No extensions are assigned to your user");
			return;
		}

		final Request request = new RecordingListenRequest(user, defualtExtension, playbackRecording);

		rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest()
		{
			public Request getRequest()
			{
				return request;
			}

			public String getRequestId()
			{
				return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
			}

			public String getErrorMessage()
			{
				return "There was a problem playing the recording.";
			}

			public boolean notifyOnSuccess()
			{
				return false;
			}

			public String getSuccessMessage()
			{
				return null;
			}
		});
	}

	/**
	 * Checks both ends of the call: a side with no number, or with a number not found among the
	 * PBX model's extensions, counts as allowed, and only a known extension without the permission
	 * denies. For example, source 100 known and allowed with a destination number unknown to the
	 * model gives true.
	 */
	private boolean hasRecordingPermission(Recording recording, String permission)
	{
		String source = recording.getSrcExtension();
		boolean srcAllowed = true;

		if(source != null)
		{
			final Extension srcExtension = rootUI.getModule(PbxModelClientModule.class).getPbxModel().getExtensions().get("extensionNumber", source);

			if(srcExtension != null && !permissions.can(permission, srcExtension))
				srcAllowed = false;
		}

		String dest = recording.getDstExtension();
		boolean dstAllowed = true;

		if(dest != null)
		{
			final Extension dstExtension = rootUI.getModule(PbxModelClientModule.class).getPbxModel().getExtensions().get("extensionNumber", dest);

			if(dstExtension != null && !permissions.can(permission, dstExtension))
				dstAllowed = false;
		}

		if(srcAllowed && dstAllowed)
			return true;
		else
			return false;
	}

	/**
	 * The core tells of changed recordings with the extension numbers they belong to, or with none
	 * for all. It sends no event while loading, so an event then ends loading and releases the
	 * buffered extensions.
	 */
	public void handleEvent(com.evleren.panel.lib.communication.event.Event event)
	{
		// Other event types on the same channel are ignored.
		if(!(event instanceof RecordingRefreshEvent)) return;

		final Set<String> extensionNumbers = ((RecordingRefreshEvent) event).getExtensions();

		// The first event while loading only ends loading and flushes the buffer; the flush
		// reloads every active extension, so the event's numbers need no check.
		if(recordingsLoading)
		{
			recordingsLoading = false;
			flushExtensionBuffer();
			return;
		}

		// One match is enough, since a load covers every active extension at once.
		for(Extension extension : activeExtensions)
		{
			if(extensionNumbers == null || extensionNumbers.contains(extension.getExtensionNumber()))
			{
				loadRecordings();
				return;
			}
		}
	}

	public void collectionChange(CollectionChangeEvent event)
	{
		// Only Extension values matter, and any change type other than ADD is treated as a
		// removal.
		if(event.getValue() instanceof Extension)
		{
			Extension extension = (Extension) event.getValue();

			if(event.getType() == CollectionChangeEvent.Type.ADD)
				addExtension(extension);
			else
				removeExtension(extension);
		}
	}

	/**
	 * Offers the Delete key as a shortcut on the inner panel, whatever the target.
	 */
	public Action[] getActions(Object target, Object sender)
	{
		return new Action[] { new ShortcutAction(rootUI.__(DELETE_DESCRIPTION_LABEL), ShortcutAction.KeyCode.DELETE, null) };
	}

	public void handleAction(Action action, Object sender, Object target)
	{
		// Every action deletes the current table selection, since getActions offers only the
		// Delete shortcut.
		delete((Set<Recording>) table.getValue());
	}

	/**
	 * Called for recordingView changes on the extensions registered in addExtension, so the target
	 * is cast to Extension; passing false rechecks the permission, so a revoked view deactivates
	 * the extension.
	 */
	public void permissionModified(User user, String permission, boolean allow, LivePermissionTarget target)
	{
		applyExtRecordingsToView((Extension) target, false);
	}

	public void columnReorder(Table.ColumnReorderEvent event)
	{
		// Stores the layout under tableConfig, which applyConfig parses back on the next startup,
		// and saves the dashboard.
		configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
		rootUI.getModule(DashboardClientModule.class).save();
	}

	public void columnResize(Table.ColumnResizeEvent event)
	{
		// Same as columnReorder, so widths survive a reload as well.
		configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
		rootUI.getModule(DashboardClientModule.class).save();
	}

	/**
	 * Formats cells from the Recording row id itself rather than from the property value passed
	 * in.
	 */
	private class RecordingFormattedTable extends Table
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected String formatPropertyValue(Object rowId, Object colId, Property<?> property)
		{
			if(colId.equals("length"))
				return durationFormatter.format(rowId);
			else if(colId.equals("callerId"))
				return nameAndNumberFormatter.format(rowId);
			else if(colId.equals("timeStamp"))
				return dateTimeFormatter.format(rowId);
			else if(colId.equals("srcExtension"))
			{
				Recording rec = (Recording) rowId;
				// Shows the extension's display name when the number is a known extension,
				// otherwise the raw number.
				Extension extension = rootUI.getModule(PbxModelClientModule.class).getPbxModel().getExtensions().get("extensionNumber", rec.getSrcExtension());

				if(extension != null)
					return extension.getDisplayName();

				return rec.getSrcExtension();
			}
			else if(colId.equals("dstExtension"))
			{
				Recording rec = (Recording) rowId;
				Extension extension = rootUI.getModule(PbxModelClientModule.class).getPbxModel().getExtensions().get("extensionNumber", rec.getDstExtension());

				if(extension != null)
					return extension.getDisplayName();

				return rec.getDstExtension();
			}
			else
				return super.formatPropertyValue(rowId, colId, property);
		}
	}

	private class DateTimeFormatter implements ITablePropertyFormatter
	{
		public String format(Object obj)
		{
			Recording recording = (Recording) obj;

			// A timestamp of 0 leaves the cell empty; other values are treated as epoch
			// milliseconds and formatted in the request's locale.
			if(recording.getTimeStamp() == 0)
				return "";

			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, rootUI.getRequest().getLocale()).format(new Date(recording.getTimeStamp()));
		}
	}

	private static class DurationFormatter implements ITablePropertyFormatter
	{
		public String format(Object obj)
		{
			Recording recording = (Recording) obj;

			// A length of -1 leaves the cell empty; otherwise it is divided by 1000 before
			// formatting, so a length of 65000 is passed on as 65.
			if(recording.getLength() == -1)
				return "";

			return ClientPbxUtilities.formatTime(recording.getLength() / 1000);
		}
	}

	private static class NameAndNumberFormatter implements ITablePropertyFormatter
	{
		public String format(Object obj)
		{
			CallerId callerId = ((Recording) obj).getCallerId();

			// Empty when both name and number are empty; otherwise the name followed by the number
			// in guillemets, so name Reception with number 200 gives Reception «200», and an empty
			// number gives just the name.
			if(callerId.getName().isEmpty() && callerId.getNumber().isEmpty())
				return "";

			return callerId.getName() + (callerId.getNumber().isEmpty() ? "" : " \u00ab" + callerId.getNumber() + "\u00bb");
		}
	}

	private class TableClickListener implements ItemClickEvent.ItemClickListener
	{
		private static final long serialVersionUID = 1L;

		public void itemClick(ItemClickEvent event)
		{
			// A double click plays the clicked row to the default extension, whether or not it is
			// the selected one.
			if(event.isDoubleClick())
				listen((Recording) event.getItemId());
		}
	}

	private class RecordingSelectionListener implements Property.ValueChangeListener
	{
		private static final long serialVersionUID = 1L;

		public void valueChange(Property.ValueChangeEvent event)
		{
			// The table is immediate, so each selection change reaches here and rebuilds the
			// control bar.
			updateControlLayout();
		}
	}

	private class RecordingPermissionListener implements PermissionService.PermissionListener
	{
		public void permissionModified(User user, String permission, boolean allow, LivePermissionTarget target)
		{
			// Delete and listen permission changes only rebuild the control bar; the rows stay as
			// they are.
			updateControlLayout();
		}
	}
}
