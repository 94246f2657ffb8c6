package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aids in resolving link and dialingfrom streams. The link and dialingfrom streams can be
 * ended or broken in the middle due to local channels being used as the origin or used in the stream
 * as a way to link two streams together.
 *
 */
public class ChannelStreamResolver {

	/**
	 * LINK and DIALING_FROM follow one channel at a time. DIALING_TO fans out over every dialed
	 * channel.
	 */
	public enum Type {LINK, DIALING_FROM, DIALING_TO};

	private Type type;
	private AsteriskChannel currentChannel;
	/**
	 * Visited channels are never followed again, so a local channel and its relative pointing at
	 * each other cannot loop forever.
	 */
	private Set<AsteriskChannel> channelsTraversed;
	private Set<AsteriskChannel> endPointChannels;
	private IChannelStreamResloveListener channelStreamResolveListener;
	private LinkedChannelPropertyListener linkedChannelPropertyListener;
	private DialingFromChannelPropertyListener dialingFromChannelPropertyListener;
	private DialingToChannelCollectionListener dialingToChannelCollectionListener;
	private RelativeLocalChannelPropertyListener relativeLocalChannelPropertyListener;
	private static Logger logger = LoggerFactory.getLogger(ChannelStreamResolver.class);

	public ChannelStreamResolver(Type type, IChannelStreamResloveListener channelStreamResolveListener){
		logger.debug("Creating channel stream resolver {} with type {}",
				hashCode(), type);
		this.channelStreamResolveListener = channelStreamResolveListener;
		this.type = type;
		// Copy-on-write sets keep the iteration in destroy valid while listener callbacks add
		// channels.
		channelsTraversed = new CopyOnWriteArraySet<AsteriskChannel>();
		endPointChannels = new CopyOnWriteArraySet<AsteriskChannel>();
		linkedChannelPropertyListener = new LinkedChannelPropertyListener();
		dialingFromChannelPropertyListener = new DialingFromChannelPropertyListener();
		dialingToChannelCollectionListener = new DialingToChannelCollectionListener();
		relativeLocalChannelPropertyListener = new RelativeLocalChannelPropertyListener();
	}

	/**
	 * @return stream resolve type; @link Type
	 */
	public Type getType() {
		return type;
	}

	public Set<AsteriskChannel> getEndPointChannels() {
		return endPointChannels;
	}

	/**
	 * Removes listeners from the channels being
	 * traversed.
	 */
	public void destroy(){
		// DIALING_TO leaves listeners on every traversed local channel, so all of them are
		// removed. Other types only listen on currentChannel.
		if (type == Type.DIALING_TO){
			for (AsteriskChannel asteriskChannel : channelsTraversed) {
				asteriskChannel.
				removeCollectionChangeListener
				("dialingToChannel", dialingToChannelCollectionListener);
				asteriskChannel.removePropertyChangeListener
				("relativeLocalChannel", relativeLocalChannelPropertyListener);
			}
			return;
		}

		// With the listener cleared, a late property event can no longer report an endpoint
		// through resolve, because of the check below.
		channelStreamResolveListener = null;
		if (currentChannel!=null){
			currentChannel.removePropertyChangeListener
			("dialingFromChannel", dialingFromChannelPropertyListener);
			currentChannel.removePropertyChangeListener
			("linkedChannel", linkedChannelPropertyListener);
			currentChannel.
			removePropertyChangeListener("relativeLocalChannel", 
				relativeLocalChannelPropertyListener);
		}
	}

	/**
	 * Start resolving the channel stream. The plan is to add a change listeners
	 * to the linked channel or the dialingfrom channel of the parameter channel.
	 * If linked channel of dialingfrom channel is local, the the relative primary
	 * or secondary channel will be analyzed for the linked channel. If null then a
	 * change listener will be added to the relative channel. The analyzing process
	 * will continue also to the next elements in the stream. When an asterisk
	 * channel with no linked or dialingfrom is found the asterisk channel is the
	 * endpoint of the stream.
	 */
	public void resolve(AsteriskChannel asteriskChannel){
		logger.debug("Attempting to resolve channel {} in resolver {}",
				asteriskChannel, hashCode());
		//Resolves the dialing to call stream
		if (type == Type.DIALING_TO) {
			resolveDialingTo(asteriskChannel);
			return;
		}

		currentChannel = asteriskChannel;
		channelsTraversed.add(asteriskChannel);
		AsteriskChannel nextInStream = getNextInStream(asteriskChannel);
		logger.debug("Next in stream is {} for channel {} in resolver {}",
				nextInStream, asteriskChannel, hashCode());
		// A non-local next channel ends the stream. A local one is followed, and its own next
		// channel is looked up in turn.
		if (nextInStream!=null && !nextInStream.
				getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)){
			if (channelStreamResolveListener!=null){
				endPointChannels.add(nextInStream);
				channelStreamResolveListener.streamResolved(this, nextInStream);
			}
		}else if(nextInStream!=null){
			resolve(nextInStream);
		}else{
			// Nothing to follow yet. Wait for the link or dialing-from property, and on a local
			// channel also for its relative. The listeners then remove themselves and call resolve
			// again.
			switch (type) {
			case LINK:
				asteriskChannel.
				addPropertyChangeListener("linkedChannel", linkedChannelPropertyListener);
				break;
			case DIALING_FROM:
				asteriskChannel.
				addPropertyChangeListener("dialingFromChannel", dialingFromChannelPropertyListener);
			default:
				break;
			}
			if (asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL))
				asteriskChannel.
				addPropertyChangeListener("relativeLocalChannel", relativeLocalChannelPropertyListener);
		}
	}

	/**
	 * Returns the next channel in the stream that has not been
	 * traversed yet, or null if there is none.
	 */
	private AsteriskChannel getNextInStream(AsteriskChannel asteriskChannel) {
		AsteriskChannel nextInStream = null; 
		switch (type) {
		case LINK:
			nextInStream = asteriskChannel.getLinkedChannel();
			break;
		case DIALING_FROM:
			nextInStream = asteriskChannel.getDialingFromChannel();
		default:
			break;
		}
		// An already-visited channel counts as no next channel, so a local channel can still fall
		// back to its relative local channel.
		if (nextInStream!=null && channelsTraversed.contains(nextInStream))
				nextInStream = null;
		// Example: local channel A links back to visited channel B, so A's relative local channel
		// is tried instead.
		if (nextInStream == null && 
				asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL))
			nextInStream = asteriskChannel.getRelativeLocalChannel();
		// The relative channel may also have been visited already; null then means the stream
		// waits.
		if (nextInStream==null || channelsTraversed.contains(nextInStream))
			nextInStream = null;
		return nextInStream;
	}

	/**
	 * Resolves dialing to channels. This uses recursion to
	 * find the end point channels of dialing to stream.
	 * 
	 * @param asteriskChannel
	 */
	private void resolveDialingTo(AsteriskChannel asteriskChannel){
		// Stops recursion once a local channel has been visited.
		if (channelsTraversed.contains(asteriskChannel)) return;
		// Non-local channels are endpoints and are not marked as traversed. Reaching one again
		// calls streamResolved again, while endPointChannels, being a set, keeps one entry.
		if (asteriskChannel.getChannelTechnology() != AsteriskChannel.Technology.LOCAL){
			endPointChannels.add(asteriskChannel);
			channelStreamResolveListener.streamResolved(this, asteriskChannel);
		}else{
			channelsTraversed.add(asteriskChannel);
			if (asteriskChannel.getRelativeLocalChannel()!=null){
				resolveDialingTo(asteriskChannel.getRelativeLocalChannel());
			}
			for (AsteriskChannel dialingToChannel : 
					asteriskChannel.getDialingToChannels()) {
				resolveDialingTo(dialingToChannel);
			}
			// Listeners are added after walking the current dialed channels. Channels dialed later
			// or a relative set later are then resolved through the listeners.
			asteriskChannel.
			addCollectionChangeListener
			("dialingToChannel", dialingToChannelCollectionListener);
			asteriskChannel.
				addPropertyChangeListener
				("relativeLocalChannel", relativeLocalChannelPropertyListener);
		}
	}
	
	/**
	 * Used to resolve the channel stream for the Dialing From AsteriskChannel
	 * stream.
	 *
	 */
	private class DialingFromChannelPropertyListener implements PropertyChangeListener{
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// A cleared value (null) is ignored. The listeners are removed before resolve, which
			// may add them again, so no channel holds two copies.
			if (evt.getNewValue()!=null){
				AsteriskChannel source = (AsteriskChannel)evt.getSource();
				source.
				removePropertyChangeListener
				("dialingFromChannel", dialingFromChannelPropertyListener);
				source.
				removePropertyChangeListener
				("relativeLocalChannel", relativeLocalChannelPropertyListener);
				resolve((AsteriskChannel)evt.getSource());
			}
		}
	}
	
	/**
	 * Used to resolve the channel stream for the Dialing To AsteriskChannel
	 * stream.
	 *
	 */
	private class DialingToChannelCollectionListener implements
	CollectionChangeListener {
		@Override
		public void collectionChange(CollectionChangeEvent evt) {
			if (evt.getType() == CollectionChangeEvent.Type.ADD){
				resolveDialingTo((AsteriskChannel)evt.getValue());
			}
		}
	}

	/**
	 * Used to resolve the channel stream for the Linked AsteriskChannel
	 * stream.
	 *
	 */
	private class LinkedChannelPropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getNewValue()!=null){
				AsteriskChannel source = (AsteriskChannel)evt.getSource();
				source.
				removePropertyChangeListener
				("linkedChannel", linkedChannelPropertyListener);
				source.
				removePropertyChangeListener("relativeLocalChannel", 
						relativeLocalChannelPropertyListener);
				resolve(source);
			}
		}
	}
	
	/**
	 * Used to resolve the channel stream for the relative local channel
	 * of the Linked, Dialing From and Dialing To AsteriskChannel streams.
	 *
	 */
	private class RelativeLocalChannelPropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (type == Type.DIALING_TO && evt.getNewValue()!=null){
				resolveDialingTo((AsteriskChannel)evt.getNewValue());
			}else if (evt.getNewValue()!=null){
				AsteriskChannel source = (AsteriskChannel)evt.getSource();
				source.
				removePropertyChangeListener
				("dialingFromChannel", dialingFromChannelPropertyListener);
				source.
				removePropertyChangeListener
				("linkedChannel", linkedChannelPropertyListener);
				source.
				removePropertyChangeListener("relativeLocalChannel", 
						relativeLocalChannelPropertyListener);
				resolve(source);
			}
		}
	}
}
