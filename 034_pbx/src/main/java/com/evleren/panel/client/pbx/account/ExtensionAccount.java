/*
 * Presents one PBX extension as a user account in the client UI. It keeps one
 * PBXAccountCallConversation per call segment on the extension's devices, following device and
 * segment additions and removals through collection change events. When a conversation listener
 * registers, it is offered the current conversations. An asynchronous request then loads up to the
 * latest call history records, delivered as CallHistoryConversation objects. After that reply, the
 * account subscribes to a per-server, per-extension event id, whose new call history records are
 * pushed to every registered listener through handleEvent.
 */
package com.evleren.panel.client.pbx.account;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.AccountAttentionListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.client.pbx.account.conversation.CallHistoryConversation;
import com.evleren.panel.client.pbx.account.conversation.PBXAccountCallConversation;
import com.evleren.panel.client.pbx.account.ui.CompactMeExtensionView;
import com.evleren.panel.client.pbx.account.ui.ExpandedMeExtensionView;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.event.callhistory.CallHistoryEvent;
import com.evleren.panel.lib.pbx.model.CallHistoryRecord;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.callhistory.CallHistoryReply;
import com.evleren.panel.lib.pbx.request.callhistory.SingleExtensionCallHistoryRequest;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionAccount extends UserAccount implements CollectionChangeListener, EventSubscriber.EventListener
{
	private static final Logger logger = LoggerFactory.getLogger(ExtensionAccount.class);
	private final CoreServerInstance currentCoreServer;
	
	private final ClientRootUI rootUI;
	private final Extension ext;
	private final User user;
	
	/**
	 * One conversation per call segment. addCallSegment fills it; removeDevice and
	 * removeCallSegment drain it.
	 */
	private final Map<CallSegment, PBXAccountCallConversation> conversations = new HashMap<CallSegment, PBXAccountCallConversation>();
	/**
	 * Maps each listener to the root UI it reported at registration. The shown code uses only the
	 * keys.
	 */
	private final Map<AccountConversationListener, ClientRootUI> conversationListeners = new HashMap<AccountConversationListener, ClientRootUI>();
	
	/**
	 * Existing devices are registered before listening to the extension's "device" collection.
	 */
	public ExtensionAccount(ClientRootUI rootUI, User user, Extension ext, UserAccountListener listener)
	{
		this.rootUI = rootUI;
		
		this.user = user;
		this.ext = ext;
		
		this.currentCoreServer = rootUI.getCurrentCoreServer();
		
		logger.debug("{}: Starting up.", this);
		
		for(Device d:ext.getDevices())
			addDevice(d);
		
		ext.addCollectionChangeListener("device", this);
	}

	@Override
	public void shutdown()
	{
		logger.debug("{}: Shutting down.", this);
		
		// Stops device events first, then shuts down the conversations of each remaining device.
		ext.removeCollectionChangeListener("device", this);
		
		for(Device d:ext.getDevices())
			removeDevice(d);
	}
	
	@Override
	public Component buildView(ClientRootUI rootUI, UserAccountListener listener, ViewType viewType, Party party)
	{
		// Only the FIRST party gets a view: EXPANDED builds the expanded view, and every other
		// view type builds the compact one. Other parties get null.
		switch(party)
		{			
			case FIRST:
				if(viewType==ViewType.EXPANDED)
				{
					return new ExpandedMeExtensionView(rootUI, listener, this);
				}
				else
				{
					return new CompactMeExtensionView(rootUI, listener, this);
				}
			default:
				return null;
		}
	}
	
	@Override
	public int getSortOrder()
	{
		return 100;
	}
	
	@Override
	public String getDisplayName()
	{
		return ext.getDisplayName();
	}
	
	public Extension getExtension() {
		return ext;
	}

	@Override
	public Object getDragObject()
	{
		return getExtension();
	}
	
	@Override
	public User getUser() {
		return user;
	}

	@Override
	public Set<AccountConversationListener> getConversationListeners()
	{
		// Returns the map's live key view, so later registrations and removals show through it.
		return conversationListeners.keySet();
	}
	
	@Override
	public void registerAccountConversationListener(AccountConversationListener listener)
	{
		conversationListeners.put(listener, listener.getRootUI());
		
		// Each existing conversation decides through addIfActivated whether to hand itself to the
		// new listener.
		for(PBXAccountCallConversation conv:conversations.values()){
			conv.addIfActivated(listener);
		}
			
		// Asks the core server for the call history window from 0 to 50 of this extension's
		// number.
		final SingleExtensionCallHistoryRequest request = new SingleExtensionCallHistoryRequest(ext.getExtensionNumber());
		request.setStart(0);
		request.setEnd(50);
		
		logger.debug("Loading call history for extension: {}", ext);
		
		rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(new CallbackUiRequest()
		{

			@Override
			public boolean notifyOnSuccess()
			{
				// No success message is shown; only failures use the error text below.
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
				return "com.evleren.panel.server.core.pbx.callhistory.request-"+currentCoreServer.getId();
			}

			@Override
			public Request getRequest()
			{
				return request;
			}

			@Override
			public String getErrorMessage()
			{
				return "There was a problem getting call history for one of your extensions.";
			}

			@Override
			public void onSuccess(Reply reply)
			{
				// A reply of another type yields no records, but the event subscription below
				// still happens.
				if(reply instanceof CallHistoryReply)
				{
					for(CallHistoryRecord record : ((CallHistoryReply)reply).getCallHistory())
					{
						logger.debug("\tFound call history: {}", record);
						listener.accountConversationAdded(new CallHistoryConversation(ExtensionAccount.this, record));
					}
				}
				
				// Must match the id removed in unregisterAccountConversationListener. The live
				// history subscription starts only after a successful reply.
				final String eventId = "com.evleren.panel.pbx.callhistory.new_call_history_event-"+ currentCoreServer.getId() + "-"+ ext.getExtensionNumber();
				
				rootUI.getModule(CommunicationModule.class).addEventListener(eventId, ExtensionAccount.this);
				logger.debug("Listening for cross-servlet events on {}", eventId);
			}});
	}

	@Override
	public void unregisterAccountConversationListener(AccountConversationListener listener)
	{
		this.conversationListeners.remove(listener);
		
		for(final PBXAccountCallConversation conv:conversations.values()){
			listener.accountConversationRemoved(conv);
		}
			
		// Rebuilds the same event id as the request callback, so only this extension's
		// subscription on the current server is dropped.
		rootUI.getModule(CommunicationModule.class).removeEventListener("com.evleren.panel.pbx.callhistory.new_call_history_event-"+currentCoreServer.getId()+"-"+ext.getExtensionNumber(), this);
	}
	
	private void addDevice(final Device d)
	{
		logger.debug("{}: Adding device: {}", this, d);
		
		// Devices are subscribed to all collections, unlike the extension, which is filtered to
		// "device". collectionChange therefore sorts events by value type.
		d.addCollectionChangeListener(this);
		
		for(final CallSegment cs : d.getCallSegments())
		{
			addCallSegment(cs);
		}
	}
	
	private void removeDevice(final Device d)
	{
		logger.debug("{}: Removing device: {}", this, d);
		
		d.removeCollectionChangeListener(this);
		
		// Conversations are shut down without notifying listeners; removeCallSegment is the path
		// that tells them.
		for(final CallSegment cs : d.getCallSegments())
		{
			final PBXAccountCallConversation conversation = this.conversations.remove(cs);
			if(conversation!=null)
			{
				conversation.shutdown();
			}
		}
	}
	
	private void addCallSegment(final CallSegment cs)
	{	
		logger.debug("{}: Adding call segment: {}", this, cs);
		
		final PBXAccountCallConversation conversation = new PBXAccountCallConversation(this, ext, cs);
		conversations.put(cs, conversation);
	}
	
	private void removeCallSegment(CallSegment callSegment)
	{
		logger.debug("{}: removing call segment: {}", this, callSegment);
		final PBXAccountCallConversation conversation = this.conversations.remove(callSegment);
		conversation.shutdown();
		
		for(final AccountConversationListener listener : conversationListeners.keySet())
			listener.accountConversationRemoved(conversation);
	}
	
	private void addCallHistoryRecord(CallHistoryRecord record)
	{
		logger.debug("Record: {}", record);
		
		// History conversations are not stored in the conversations map; each new record goes only
		// to the listeners registered now.
		final CallHistoryConversation conversation = new CallHistoryConversation(ExtensionAccount.this, record);
		
		for(final AccountConversationListener listener : conversationListeners.keySet())
			listener.accountConversationAdded(conversation);
	}
		
	private void removeCallHistoryRecord(CallHistoryRecord record)
	{
	}
	
	@Override
	public void collectionChange(CollectionChangeEvent event)
	{	
		logger.debug("{}: CollectionChangeEvent: {}", this, event);
		
		// Any event type other than ADD counts as a removal. Call segment values come from
		// devices, and device values from the extension.
		if(event.getValue() instanceof CallSegment)
		{
			final CallSegment callSegment = (CallSegment) event.getValue();
			if(event.getType() == CollectionChangeEvent.Type.ADD)
				addCallSegment(callSegment);
			else removeCallSegment(callSegment);
		}
		// look for new device that has just been added to this extension
		else if(event.getValue() instanceof Device)
		{
			final Device d = (Device) event.getValue();
			if(event.getType() == CollectionChangeEvent.Type.ADD)
				addDevice(d);
			else removeDevice(d);
		}
	}

	@Override
	public void handleEvent(Event event)
	{
		// Only CallHistoryEvent instances on the subscribed id add a record; anything else is
		// logged and ignored.
		if(event instanceof CallHistoryEvent)
		{
			final CallHistoryEvent e = (CallHistoryEvent) event;
			final CallHistoryRecord record = e.getCallHistoryRecord();
			
			addCallHistoryRecord(record);
		}
		else
		{
			logger.warn("Received unknown event: {}", event);
		}
	}

	@Override
	public String getFilterString()
	{
		// Display name and extension number joined by a space, so either one matches a filter.
		return this.ext.getDisplayName()+" "+this.ext.getExtensionNumber();
	}

	@Override
	public boolean isNeedsAttention()
	{
		// Attention is inert for this account: always false, setters and registrations do nothing,
		// and the listener getter returns null rather than a set.
		return false;
	}

	@Override
	public void setNeedsAttention(boolean needsAttention)
	{
		return;		
	}

	@Override
	public void registerAccountAttentionListener(AccountAttentionListener listener)
	{
		return;
	}

	@Override
	public void unregisterAccountAttentionListener(AccountAttentionListener listener)
	{
		return;
	}

	@Override
	public Set<AccountAttentionListener> getAccountAttentionListeners()
	{
		return null;
	}

	@Override
	public Object getAccountObject() {
		return ext;
	}

	@Override
	public String toString()
	{
		return "ExtensionAccount [ext=" + ext + ", hashCode()=" + hashCode() + "]";
	}


	@Override
	public String getId()
	{
		// The account id comes from the extension's configuration id, not from its number.
		return this.ext.getConfigurationId();
	}
}
