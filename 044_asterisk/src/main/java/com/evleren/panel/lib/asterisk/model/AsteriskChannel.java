package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A channel on an Asterisk server. Its name is split into technology-specific parts when the full
 * constructor runs and on every setName. Each setter fires a property-change event, and each
 * change to the dialing-to set or the variables fires a collection event.
 */
public class AsteriskChannel extends AsteriskServerObject
	{

	/** State. */
	public enum State
		{
		BUSY, DIALING, DIALING_OFFHOOK, DOWN, HUNGUP, OFFHOOK, PRERING, RING, RINGING, RSRVD, UP
		}

	/** Technology. */
	public enum Technology
		{
		SIP, PJSIP, LOCAL, UNKNOWN
		}

	/** CHANNEL_NAME_PATTERN. */
	private static final Pattern CHANNEL_NAME_PATTERN;

	/** SIP_CHANNEL_NAME_BODY_PATTERN. */
	private static final Pattern SIP_CHANNEL_NAME_BODY_PATTERN;

	/** LOCAL_CHANNEL_NAME_BODY_PATTERN. */
	private static final Pattern LOCAL_CHANNEL_NAME_BODY_PATTERN;

	/** channelId. */
	@IndexedCollection.Indexed(true)
	private String channelId;

	/** name. */
	@IndexedCollection.Indexed(true)
	private String name;

	/** callerIdName. */
	private String callerIdName;

	/** callerIdNumber. */
	private String callerIdNumber;

	/** state. */
	private State state;

	/** linkedChannel. */
	private AsteriskChannel linkedChannel;

	/** lastLinkedChannel. */
	private AsteriskChannel lastLinkedChannel;

	/** dialingFromChannel. */
	private AsteriskChannel dialingFromChannel;

	/** dialingToChannels. */
	private final BaseIndexedCollection<AsteriskChannel> dialingToChannels;

	/** relativeLocalChannel. */
	private AsteriskChannel relativeLocalChannel;
	
	/** replacedByChannel. */
	private AsteriskChannel replacedByChannel;

	/** replacingChannel. */
	private AsteriskChannel replacingChannel;

	/** Container. */
	private AsteriskServerObject container;

	/** timeStamp. */
	private long timeStamp = 0;

	/** hangupTime. */
	private long hangupTime = -1;

	/** onHold. */
	private boolean onHold = false;

	/** recording. */
	private boolean recording = false;

	/** saveTime. */
	private boolean saveTime = false;

	/** currentExtension. */
	private AsteriskChannelExtension currentExtension;

	/** entryExtension. */
	private AsteriskChannelExtension entryExtension;

	/** asteriskPeer. */
	private AsteriskPeer asteriskPeer;

	/** variables. */
	private BaseIndexedCollection<AsteriskVariable> variables;

	/** channelModifier. */
	private String channelModifier;

	/** channelTechnology. */
	private Technology channelTechnology = Technology.UNKNOWN;

	/** channelMasq. */
	private String channelMasq;

	/** channelPeerId. */
	private String channelPeerId;

	/** channelSubId. */
	private String channelSubId;

	/** channelLocalExtension. */
	private String channelLocalExtension;

	/** channelLocalContext. */
	private String channelLocalContext;
	
	/** channelLocalLeg. */
	private Integer channelLocalLeg;
	
	/** peerBindingResolved. */
	private boolean peerBindingResolved = false;

	/**
	 * For example, "SIP/1000-0000001a<ZOMBIE>" gives technology "SIP", body "1000-0000001a" and
	 * suffix "ZOMBIE". A leading "Xx/" prefix of letters only is captured as the modifier. The
	 * body stops at the first '<'.
	 */
	static
		{
		CHANNEL_NAME_PATTERN = Pattern.compile(
				"^(?:([a-zA-Z]+)\\/)?(SIP|PJSIP|Local|LOCAL)\\/([^\\<]+)(?:\\<(ZOMBIE|MASQ)\\>)?$");
		SIP_CHANNEL_NAME_BODY_PATTERN = Pattern.compile("^(.+)(?:\\-(.+))$");
		LOCAL_CHANNEL_NAME_BODY_PATTERN = Pattern.compile("^(.+)(?:@(.+))(?:\\-(.+))(?:;(.+))$");
		}

	/**
	 * Parse channel name.
	 *
	 */
	private void parseChannelName()
		{
		// Every derived field is cleared first, so a rename never keeps parts parsed from the
		// previous name.
		channelModifier = null;
		channelTechnology = null;
		channelMasq = null;
		channelPeerId = null;
		channelSubId = null;
		channelLocalExtension = null;
		channelLocalContext = null;
		channelLocalLeg = null;

		String body = null;
		String techologyString = null;

		// The name must be non-null here, because Pattern.matcher rejects null.
		Matcher nameMatcher = CHANNEL_NAME_PATTERN.matcher(this.name);
		if (nameMatcher.find())
			{
			channelModifier = nameMatcher.group(1);
			channelMasq = nameMatcher.group(4);

			body = nameMatcher.group(3);
			// "Local" is upper-cased so that it matches the LOCAL constant.
			techologyString = nameMatcher.group(2).toUpperCase();
			}

		// If the name did not match, the technology string is still null and valueOf throws
		// NullPointerException. Both exceptions map to UNKNOWN and leave every other part null, so
		// channelTechnology is never null after this method.
		try
			{
			channelTechnology = Technology.valueOf(techologyString);
			}
		catch (final IllegalArgumentException | NullPointerException e)
			{
			channelTechnology = Technology.UNKNOWN;

			return;
			}

		switch (channelTechnology)
			{
			case LOCAL:

				nameMatcher = LOCAL_CHANNEL_NAME_BODY_PATTERN.matcher(body);
				if (nameMatcher.find())
					{
					channelLocalExtension = nameMatcher.group(1);
					channelLocalContext = nameMatcher.group(2);
					channelSubId = nameMatcher.group(3);
					// Group 4 must be a decimal integer; otherwise Integer.parseInt throws
					// NumberFormatException, which leaves this method and reaches the constructor
					// or setName caller.
					channelLocalLeg = Integer.parseInt(nameMatcher.group(4));
					}
			break;
			case SIP:
			case PJSIP:

				nameMatcher = SIP_CHANNEL_NAME_BODY_PATTERN.matcher(body);
				if (nameMatcher.find())
					{
					channelPeerId = nameMatcher.group(1);
					channelSubId = nameMatcher.group(2);
					}
			break;
			default:
			break;
			}

		}

	/**
	 * new instance.
	 */
	public AsteriskChannel()
		{
		super();
		dialingToChannels = new BaseIndexedCollection<AsteriskChannel>(AsteriskChannel.class);
		variables = new BaseIndexedCollection<AsteriskVariable>(AsteriskVariable.class);
		}

	/**
	 * new instance.
	 *
	 * @param asteriskServerHashId
	 * @param channelId
	 * @param name
	 * @param callerIdName
	 * @param callerIdNumber
	 * @param entryExtensionNumber
	 * @param entryExtensionContext
	 * @param state
	 * @param timeStamp
	 */
	public AsteriskChannel(final String asteriskServerHashId, final String channelId, final String name,
			final String callerIdName, final String callerIdNumber, final String entryExtensionNumber,
			final String entryExtensionContext, final State state, final long timeStamp)
		{
		super(asteriskServerHashId);
		dialingToChannels = new BaseIndexedCollection<AsteriskChannel>(AsteriskChannel.class);
		this.channelId = channelId;
		this.name = name;
		this.callerIdName = callerIdName;
		this.callerIdNumber = callerIdNumber;
		this.state = state;
		this.timeStamp = timeStamp;
		// The entry and current extensions start as the same object. setCurrentExtension later
		// replaces only the current reference, so the entry extension keeps its first value.
		this.entryExtension = new AsteriskChannelExtension(entryExtensionContext, entryExtensionNumber, null);
		this.currentExtension = this.entryExtension;

		variables = new BaseIndexedCollection<AsteriskVariable>(AsteriskVariable.class);

		// This runs last, because it reads this.name.
		parseChannelName();
		}

	/**
	 * returns asteriskPeer.
	 *
	 * @return the asteriskPeer
	 */
	public AsteriskPeer getAsteriskPeer()
		{
		return asteriskPeer;
		}

	/**
	 * sets asteriskPeer.
	 *
	 * @param asteriskPeer the asteriskPeer to set
	 */
	public void setAsteriskPeer(final AsteriskPeer asteriskPeer)
		{
		final AsteriskPeer oldValue = this.asteriskPeer;
		this.asteriskPeer = asteriskPeer;
		getPropertyChangeSupport().firePropertyChange("asteriskPeer", oldValue, asteriskPeer);
		}

	/**
	 * returns channelId.
	 *
	 * @return the channelId
	 */
	public String getChannelId()
		{
		return channelId;
		}

	/**
	 * sets channelId.
	 *
	 * @param channelId the channelId to set
	 */
	public void setChannelId(final String channelId)
		{
		final String oldValue = this.channelId;
		this.channelId = channelId;
		getPropertyChangeSupport().firePropertyChange("channelId", oldValue, channelId);
		}

	/**
	 * returns name.
	 *
	 * @return the name
	 */
	public String getName()
		{
		return name;
		}

	/**
	 * sets name.
	 *
	 * @param name the name to set
	 */
	public void setName(final String name)
		{
		final String oldValue = this.name;
		this.name = name;

		// The name is parsed before the event is fired, so listeners already see the new
		// technology, peer and local parts.
		parseChannelName();
		getPropertyChangeSupport().firePropertyChange("name", oldValue, this.name);
		}

	/**
	 * returns callerIdName.
	 *
	 * @return the callerIdName
	 */
	public String getCallerIdName()
		{
		return callerIdName;
		}

	/**
	 * sets callerIdName.
	 *
	 * @param callerIdName the callerIdName to set
	 */
	public void setCallerIdName(final String callerIdName)
		{
		final String oldValue = this.callerIdName;
		this.callerIdName = callerIdName;
		getPropertyChangeSupport().firePropertyChange("callerIdName", oldValue, callerIdName);
		}

	/**
	 * returns callerIdNumber.
	 *
	 * @return the callerIdNumber
	 */
	public String getCallerIdNumber()
		{
		return callerIdNumber;
		}

	/**
	 * sets callerIdNumber.
	 *
	 * @param callerIdNumber the callerIdNumber to set
	 */
	public void setCallerIdNumber(final String callerIdNumber)
		{
		final String oldValue = this.callerIdNumber;
		this.callerIdNumber = callerIdNumber;
		getPropertyChangeSupport().firePropertyChange("callerIdNumber", oldValue, callerIdNumber);
		}

	/**
	 * returns entryExtension.
	 *
	 * @return the entryExtension
	 */
	public AsteriskChannelExtension getEntryExtension()
		{
		return entryExtension;
		}

	/**
	 * returns currentExtension.
	 *
	 * @return the currentExtension
	 */
	public AsteriskChannelExtension getCurrentExtension()
		{
		return currentExtension;
		}

	/**
	 * sets currentExtension.
	 *
	 * @param currentExtension the currentExtension to set
	 */
	public void setCurrentExtension(final AsteriskChannelExtension currentExtension)
		{
		final AsteriskChannelExtension oldValue = this.currentExtension;
		this.currentExtension = currentExtension;
		getPropertyChangeSupport().firePropertyChange("currentExtension", oldValue, currentExtension);
		}

	/**
	 * returns state.
	 *
	 * @return the state
	 */
	public State getState()
		{
		return state;
		}

	/**
	 * sets state.
	 *
	 * @param state the state to set
	 */
	public void setState(final State state)
		{
		final State oldState = this.state;
		this.state = state;
		getPropertyChangeSupport().firePropertyChange("state", oldState, state);
		}

	/**
	 * returns linkedChannel.
	 *
	 * @return the linkedChannel
	 */
	public AsteriskChannel getLinkedChannel()
		{
		return linkedChannel;
		}

	/**
	 * sets linkedChannel.
	 *
	 * @param linkedChannel the linkedChannel to set
	 */
	public void setLinkedChannel(final AsteriskChannel linkedChannel)
		{
		final AsteriskChannel oldLinkedChannel = this.linkedChannel;

		this.linkedChannel = linkedChannel;
		getPropertyChangeSupport().firePropertyChange("linkedChannel", oldLinkedChannel, linkedChannel);

		// lastLinkedChannel keeps the most recent non-null link. Unlinking with null leaves it
		// unchanged. The linkedChannel event always fires before the lastLinkedChannel event.
		if (linkedChannel != null)
			{
			setLastLinkedChannel(linkedChannel);
			}
		}

	/**
	 * returns lastLinkedChannel.
	 *
	 * @return the lastLinkedChannel
	 */
	public AsteriskChannel getLastLinkedChannel()
		{
		return lastLinkedChannel;
		}

	/**
	 * sets lastLinkedChannel.
	 *
	 * @param lastLinkedChannel the lastLinkedChannel to set
	 */
	public void setLastLinkedChannel(final AsteriskChannel lastLinkedChannel)
		{

		final AsteriskChannel oldLastLinkedChannel = this.lastLinkedChannel;

		this.lastLinkedChannel = lastLinkedChannel;
		getPropertyChangeSupport().firePropertyChange("lastLinkedChannel", oldLastLinkedChannel, lastLinkedChannel);
		}

	/**
	 * returns dialedFromChannel.
	 *
	 * @return the dialedFromChannel
	 */
	public AsteriskChannel getDialingFromChannel()
		{
		return dialingFromChannel;
		}

	/**
	 * sets dialedFromChannel.
	 *
	 * @param dialedFromChannel the dialedFromChannel to set
	 */
	public void setDialingFromChannel(final AsteriskChannel dialedFromChannel)
		{
		final AsteriskChannel oldDialedFromChannel = this.dialingFromChannel;
		this.dialingFromChannel = dialedFromChannel;
		getPropertyChangeSupport().firePropertyChange("dialingFromChannel", oldDialedFromChannel, dialedFromChannel);
		}

	/**
	 * add dialing to channel to the channels list.
	 *
	 * @param dialingToChannel
	 */
	public void addDialingToChannel(final AsteriskChannel dialingToChannel)
		{
		dialingToChannels.add(dialingToChannel);
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "dialingToChannel",
				dialingToChannel);
		}

	/**
	 * remove dialing to channel from the channels list.
	 *
	 * @param dialingToChannel
	 */
	public void removeDialingToChannel(final AsteriskChannel dialingToChannel)
		{
		// A channel that is not present by id is ignored and fires no event. A null argument fails
		// on getId.
		if (dialingToChannels.containsIndex("id", dialingToChannel.getId()))
			{
			final AsteriskChannel removedDialingChannel = dialingToChannels.remove(dialingToChannel);

			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "dialingToChannel",
					removedDialingChannel);
			}
		}

	/**
	 * gets dialing to channels.
	 *
	 * @return collection dialingToChannels
	 */
	public IndexedCollection<AsteriskChannel> getDialingToChannels()
		{
		return dialingToChannels;
		}

	/**
	 * @return the relativeLocalChannel
	 */
	public AsteriskChannel getRelativeLocalChannel()
		{
		return relativeLocalChannel;
		}

	/**
	 * @param relativeLocalChannel the relativeLocalChannel to set
	 */
	public void setRelativeLocalChannel(final AsteriskChannel relativeLocalChannel)
		{
		final AsteriskChannel oldRelativeLocalChannel = this.relativeLocalChannel;
		this.relativeLocalChannel = relativeLocalChannel;
		getPropertyChangeSupport().firePropertyChange("relativeLocalChannel", oldRelativeLocalChannel,
				relativeLocalChannel);
		}
	
	
	/**
	 * gets replacedByChannel.
	 * 
	 * @return the replacedByChannel
	 */
	public AsteriskChannel getReplacedByChannel()
		{
		return replacedByChannel;
		}

	/**
	 *  sets replacedByChannel.
	 * 
	 * @param replacedByChannel the replacedByChannel to set
	 */
	public void setReplacedByChannel(final AsteriskChannel replacedByChannel)
		{
		final AsteriskChannel oldReplacedByChannel = this.replacedByChannel;
		this.replacedByChannel = replacedByChannel;
		getPropertyChangeSupport().firePropertyChange("replacedByChannel", oldReplacedByChannel,
				replacedByChannel);
		}

	/**
	 * gets replacingChannel.
	 * 
	 * @return the replacingChannel
	 */
	public AsteriskChannel getReplacingChannel()
		{
		return replacingChannel;
		}

	/**
	 *  sets replacingChannel.
	 * 
	 * @param replacingChannel the replacingChannel to set
	 */
	public void setReplacingChannel(final AsteriskChannel replacingChannel)
		{
		final AsteriskChannel oldReplacingChannel = this.replacingChannel;
		this.replacingChannel = replacingChannel;
		getPropertyChangeSupport().firePropertyChange("replacingChannel", oldReplacingChannel,
				replacingChannel);
		}
	
	
	/**
	 * returns container.
	 *
	 * @return the container
	 */
	public AsteriskServerObject getContainer()
		{
		return container;
		}

	/**
	 * sets container.
	 *
	 * @param container the container to set
	 */
	public void setContainer(final AsteriskServerObject container)
		{
		final AsteriskServerObject oldContainer = this.container;
		this.container = container;
		getPropertyChangeSupport().firePropertyChange("container", oldContainer, container);
		}

	/**
	 * returns timeStamp.
	 *
	 * @return the timeStamp
	 */
	public long getTimeStamp()
		{
		return timeStamp;
		}

	/**
	 * sets timeStamp.
	 *
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(final long timeStamp)
		{
		// The values are boxed to Long so that they can be passed as event values.
		final Long oldTimestamp = this.timeStamp;
		this.timeStamp = timeStamp;
		getPropertyChangeSupport().firePropertyChange("timeStamp", oldTimestamp, Long.valueOf(timeStamp));
		}

	/**
	 * returns hangupTime.
	 *
	 * @return the hangupTime
	 */
	public long getHangupTime()
		{
		return hangupTime;
		}

	/**
	 * returns onHold.
	 *
	 * @return the onHold
	 */
	public boolean isOnHold()
		{
		return onHold;
		}

	/**
	 * sets onHold.
	 *
	 * @param onHold the onHold to set
	 */
	public void setOnHold(final boolean onHold)
		{
		final boolean oldOnHold = this.onHold;
		this.onHold = onHold;
		getPropertyChangeSupport().firePropertyChange("onHold", oldOnHold, onHold);
		}

	/**
	 * @return the recording
	 */
	public boolean isRecording()
		{
		return recording;
		}

	/**
	 * @param recording the recording to set
	 */
	public void setRecording(final boolean recording)
		{
		final boolean oldRecording = this.recording;
		this.recording = recording;
		getPropertyChangeSupport().firePropertyChange("recording", oldRecording, recording);
		}

	/**
	 *
	 * @return the saveTime
	 */
	public boolean isSaveTime()
		{
		return saveTime;
		}

	/**
	 * @param saveTime the saveTime to set
	 */
	public void setSaveTime(final boolean saveTime)
		{
		final boolean oldSaveTime = this.saveTime;
		this.saveTime = saveTime;
		getPropertyChangeSupport().firePropertyChange("saveTime", oldSaveTime, saveTime);
		}

	/**
	 * sets hangupTime.
	 *
	 * @param hangupTime the hangupTime to set
	 */
	public void setHangupTime(final long hangupTime)
		{
		final Long oldHangupTime = this.hangupTime;
		this.hangupTime = hangupTime;
		getPropertyChangeSupport().firePropertyChange("hangupTime", oldHangupTime, Long.valueOf(hangupTime));
		}

	/**
	 * returns channelModifier.
	 *
	 * @return the channelModifier
	 */
	public String getChannelModifier()
		{
		return channelModifier;
		}

	/**
	 * returns channelTechnology.
	 *
	 * @return the channelTechnology
	 */
	public Technology getChannelTechnology()
		{
		return channelTechnology;
		}

	/**
	 * returns channelMasq.
	 *
	 * @return the channelMasq
	 */
	public String getChannelMasq()
		{
		return channelMasq;
		}

	/**
	 * returns channelPeerId.
	 *
	 * @return the channelPeerId
	 */
	public String getChannelPeerId()
		{
		return channelPeerId;
		}

	/**
	 * returns channelSubId.
	 *
	 * @return the channelSubId
	 */
	public String getChannelSubId()
		{
		return channelSubId;
		}

	/**
	 * returns channelLocalExtension.
	 *
	 * @return the channelLocalExtension
	 */
	public String getChannelLocalExtension()
		{
		return channelLocalExtension;
		}

	/**
	 * returns channelLocalContext.
	 *
	 * @return the channelLocalContext
	 */
	public String getChannelLocalContext()
		{
		return channelLocalContext;
		}
	
	/**
	 * returns channelLocalLeg.
	 *
	 * @return the channelLocalLeg
	 */
	public Integer getChannelLocalLeg()
		{
		return channelLocalLeg;
		}
	
	
	/**
	 * gets peerBindingResolved status.
	 *
	 * @return the peerBindingResolved
	 */
	public boolean isPeerBindingResolved()
		{
		return peerBindingResolved;
		}
	

	/**
	 * sets peerBindingResolved.
	 *
	 * @param peerBindingResolved the peerBindingResolved to set
	 */
	public void setPeerBindingResolved(final boolean peerBindingResolved)
		{
		final boolean oldValue = this.peerBindingResolved;
		this.peerBindingResolved = peerBindingResolved;
		getPropertyChangeSupport().firePropertyChange("peerBindingResolved", oldValue, peerBindingResolved);
		}

	/**
	 * @return the variables
	 */
	public IndexedCollection<AsteriskVariable> getVariables()
		{
		return variables;
		}

	/**
	 * set variable.
	 *
	 * @param key
	 * @param value
	 */
	public synchronized void setVariable(final String key, final String value)
		{
		AsteriskVariable variable = variables.get("key", key);
		if (variable != null)
			{
			if (value != null)
				{
				variable.setValue(value);
				}
			else
				{
				if (variables.containsIndex("id", variable.getId()))
					{
					final AsteriskVariable removedVariable = variables.remove(variable);
					getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "variable",
							removedVariable);
					}
				}
			}
		else if (value != null)
			{
			// The new variable takes the server hash id of this channel.
			variable = new AsteriskVariable(getAsteriskServerHashId(), key, value);
			variables.add(variable);
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "variable", variable);
			}
		}

	/**
	 * get variable value.
	 *
	 * @param key
	 * @return String value
	 */
	public String getVariableValue(final String key)
		{
		// This returns null both for an unknown key and for a variable whose value is null.
		final AsteriskVariable variable = variables.get("key", key);
		return variable != null ? variable.getValue() : null;
		}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
		{
		String linkedChannelString = null;
		if (linkedChannel != null)
			{
			linkedChannelString = linkedChannel.getName() + "(" + linkedChannel.getChannelId() + ")";
			}

		// Every entry keeps its trailing comma, so two channels render as "[a(1),b(2),]".
		String dialingToChannelString = "[";
		for (final AsteriskChannel dialingToChannel : dialingToChannels)
			{
			dialingToChannelString += dialingToChannel.getName() + "(" + dialingToChannel.getChannelId() + "),";
			}
		dialingToChannelString += "]";

		String dialedFromChannelString = null;
		if (dialingFromChannel != null)
			{
			dialedFromChannelString = dialingFromChannel.getName() + "(" + dialingFromChannel.getChannelId() + ")";
			}

		String relativeLocalChannelString = null;
		if (relativeLocalChannel != null)
			{
			relativeLocalChannelString = relativeLocalChannel.getName() + "(" + relativeLocalChannel.getChannelId()
					+ ")";
			}
		return "AsteriskChannel [channelId=" + channelId + ", name=" + name + ", callerIdName=" + callerIdName
				+ ", callerIdNumber=" + callerIdNumber + ", state=" + state + ", linkedChannel=" + linkedChannelString
				+ ", dialedFromChannel=" + dialedFromChannelString + ", relativeLocalChannel="
				+ relativeLocalChannelString + ", dialingToChannels=" + dialingToChannelString + ", timeStamp="
				+ timeStamp + ", hangupTime=" + hangupTime + ", currentExtension=" + currentExtension
				+ ", entryExtension=" + entryExtension + ", channelModifier=" + channelModifier + ", channelTechnology="
				+ channelTechnology + ", channelMasq=" + channelMasq + ", channelPeerId=" + channelPeerId
				+ ", channelSubId=" + channelSubId + ", channelLocalExtension=" + channelLocalExtension
				+ ", channelLocalContext=" + channelLocalContext + ", channelLocalLeg=" + channelLocalLeg + "]";
		}

	/**
	 * translate asterisk state code to channel state.
	 *
	 * @param stateCode
	 * @return state
	 */
	public static State translateState(final int stateCode)
		{
		switch (stateCode)
			{
			case 0:
			return State.DOWN;
			case 1:
			return State.RSRVD;
			case 2:
			return State.OFFHOOK;
			case 3:
			return State.DIALING;
			case 4:
			return State.RING;
			case 5:
			return State.RINGING;
			case 6:
			return State.UP;
			case 7:
			return State.BUSY;
			case 8:
			return State.DIALING_OFFHOOK;
			case 9:
			return State.PRERING;
			}
		return null;
		}

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	}
