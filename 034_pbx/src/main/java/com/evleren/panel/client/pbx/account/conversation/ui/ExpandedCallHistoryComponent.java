/*
 * Shows one call history record as a row, with the caller id, formatted duration, localized date
 * and time, extension, tooltip, and an icon chosen by call type. A double-click starts a call from
 * the current user's default extension to the record's caller number. The call is made by sending
 * an OriginateToNumberRequest asynchronously through the core server request module.
 */
package com.evleren.panel.client.pbx.account.conversation.ui;

import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.CallHistoryComponent;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ExpandedCallHistoryComponent extends CallHistoryComponent implements CallHistoryComponent.DoubleClickListener
{
	private static final long serialVersionUID = 500573944646034349L;
	/**
	 * Key is the canonical class name with dots replaced by underscores, for example
	 * "com_evleren_..._ExpandedCallHistoryComponent_ToolTip".
	 */
	private static final String I18N_KEY_TOOL_TIP = (ExpandedCallHistoryComponent.class.getCanonicalName() + "_ToolTip").replace('.', '_');
	/**
	 * Built the same way as the tooltip key, with the suffix "_NoUserExtensionNotification".
	 */
	private static final String I18N_KEY_NO_EXTENSION_NOTIFICATION = (ExpandedCallHistoryComponent.class.getCanonicalName() + "_NoUserExtensionNotification").replace('.', '_');
	private CallHistoryRecord callHistoryRecord;
	private ClientRootUI rootUI;

	public ExpandedCallHistoryComponent(ClientRootUI app, final CallHistoryRecord callHistoryRecord) throws IOException
	{
		super();
		addStyleName("call-history");
		setWidth("100%");

		setCallerId(ClientPbxUtilities.getCallerIdText(callHistoryRecord.getCallerId()));
		setCallLength(ClientPbxUtilities.formatTime(callHistoryRecord.getDuration()));
		// getDateAndTime is passed to Date(long), so it is read as epoch milliseconds and
		// formatted at MEDIUM date and time style in the requesting browser's locale.
		setDateTime(
				DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM,
						DateFormat.MEDIUM,
						app.getRequest().getLocale()).
				format(new Date(callHistoryRecord.getDateAndTime())));
		setCallAccount(callHistoryRecord.getExtension());
		setDescription(app.__(I18N_KEY_TOOL_TIP));
		addDoubleClickListener(this);
		rootUI = app;
		this.callHistoryRecord = callHistoryRecord;

		// A null type clears the icon, while a type not listed below leaves the icon unchanged.
		if(callHistoryRecord.getType() != null)
			switch(callHistoryRecord.getType())
			{
			case INCOMING:
				setIcon(new ThemeResource("images/incoming.png"));
				break;
			case MISSED:
				setIcon(new ThemeResource("images/missed.png"));
				break;
			case OUTGOING:
				setIcon(new ThemeResource("images/outgoing.png"));
				break;
			default:
				break;

			}

		else
			setIcon(null);
	}

	@Override
	public void onDoubleClick()
	{
		Extension extension = ClientPbxUtilities.findDefaultExtension(rootUI.getCurrentUser());
		// Without a default extension there is no line to call from, so the user gets a
		// notification and no request is sent.
		if(extension == null)
		{
			rootUI.openNotification(rootUI.__(I18N_KEY_NO_EXTENSION_NOTIFICATION));
			return;
		}

		String filterValue = callHistoryRecord.getCallerId().getNumber();
		// clean the phone number
		filterValue = filterValue.replaceAll("[^0-9]", "");

		final OriginateToNumberRequest request = new OriginateToNumberRequest(rootUI.getCurrentUser(), extension, filterValue);
		// No message appears on success; only a failure shows the fixed error text returned below.
		rootUI.<CoreServerRequestClientModule>getModule(CoreServerRequestClientModule.class).asyncRequest(new UIRequest()
		{

			@Override
			public boolean notifyOnSuccess()
			{
				return false;
			}

			@Override
			public String getSuccessMessage()
			{
				return null;
			}

			@Override
			public String getRequestId()
			{
				// The request id combines the pbx action prefix with the id of the current core
				// server, so the request is addressed to that server.
				return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
			}

			@Override
			public Request getRequest()
			{
				return request;
			}

			@Override
			public String getErrorMessage()
			{
				return "There was a problem initiating a callback for that history item.";
			}
		});
	}
}
