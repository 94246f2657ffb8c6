/*
 * Mirrors Asterisk channels into the PBX model as call segments and keeps the two in step. A
 * listener on the channel manager creates a segment when a channel appears and removes it when the
 * channel goes. Per-channel listeners turn property, dialing-to and variable changes into updates
 * of the segment's device, caller id, hold, recording, barge, voicemail and recording-listen
 * state. Links and dialing relationships are not set directly: a ChannelStreamResolver is launched
 * on a channel, and its listener wires the segments once the far end is known. Two inverse maps
 * tie channels to segments; masquerade replacements rebind them and notify replacement listeners,
 * while local-origination tracker maps bind originating and destination segments without
 * resolvers.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskChannelExtension;
import com.evleren.panel.lib.asterisk.model.AsteriskPeer;
import com.evleren.panel.lib.asterisk.model.AsteriskVariable;
import com.evleren.panel.lib.asterisk.request.ManagerMessageRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.BargerCallSegment;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.model.RecordingCallSegment;
import com.evleren.panel.lib.pbx.model.Variable;
import com.evleren.panel.lib.pbx.model.VoicemailCallSegment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.asteriskjava.manager.action.SetVarAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSegmentDriver {

    /**
     * Entry point through which everything here reaches the channel manager, PBX model, device,
     * voicemail and recording services and the request client.
     */
    private final AsteriskDriver                                    asteriskDriver;
    
    /**
     * Maps each channel to its segment and is the inverse of callSegmentToChannelMap.
     * addAsteriskChannel, removeAsteriskChannel and updateReplacedByChannel change both maps
     * together. Most handlers throw when a non-local, non-ZOMBIE channel has no entry here.
     */
    private final Map<AsteriskChannel, CallSegment>                 channelToCallSegmentMap;
    
    /**
     * Maps each segment to its current channel; after a masquerade it points at the replacement
     * channel.
     */
    private final Map<CallSegment, AsteriskChannel>                 callSegmentToChannelMap;
    
    /**
     * Filled by updateReplacedByChannel. It maps the original, replaced channel to the segment the
     * replacement channel used to own. This lets removeAsteriskChannel still find and remove that
     * segment when the original channel goes, although the channel's direct entry is gone.
     */
    private final Map<AsteriskChannel, CallSegment>                 masqTransferCallSegmentMap;
    
    /**
     * Holds pending resolvers, keyed by the channel they were launched on. DIALING_TO resolvers
     * are keyed by the dialed channel, not by the dialer.
     */
    private final Map<AsteriskChannel,Set<ChannelStreamResolver>>   channelStreamResolvers;
    
    /**
     * Maps a tracker id, the text after the colon of the tracker variable, to the segment of the
     * channel that started the local origination.
     */
    private final Map<String,CallSegment>                           localChannelOriginationSources;
    
    /**
     * Maps a destination segment to its tracker id; it pairs with localChannelOriginationSources
     * through that shared id.
     */
    private final Map<CallSegment,String>                           localChannelOriginationDestinations;
    
    /**
     * Holds every segment currently in either tracker role. The link, dialing-from and dialing-to
     * handlers return early for these segments, so only the tracker bind shapes their
     * relationships.
     */
    private final Set<CallSegment>                                  localOriginationCallSegments;
        
    private final AsteriskChannelManagerCollectionListener          asteriskChannelManagerCollectionListener;
    
    private final AsteriskChannelPropertyChangeListener             asteriskChannelPropertyChangeListener;
    
    private final DialingToAsteriskCollectionChangeListener         dialingToAsteriskCollectionChangeListener;
    
    private final AsteriskChannelVariableCollectionChangeListener   asteriskChannelVariableCollectionChangeListener;
    
    /**
     * Copy-on-write, so listeners can be added or removed while
     * fireCallSegmentReplacementListeners is iterating.
     */
    private final Set<CallSegmentReplacementListener>               callSegmentReplacementListeners = new CopyOnWriteArraySet<>();
                
    private static Logger logger = LoggerFactory.getLogger(CallSegmentDriver.class);
    
    /**
     * Turns channel manager ADD and REMOVE events into segment creation and removal; other event
     * types are ignored.
     */
    private class AsteriskChannelManagerCollectionListener implements CollectionChangeListener {

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            
            switch(event.getType()) {
            
                case ADD:
                    
                    // Failures are logged and not rethrown, so no exception from a single channel
                    // leaves collectionChange.
                    try {
                        addAsteriskChannel((AsteriskChannel) event.getValue());
                    }catch(AsteriskDriverException e) {
                        logger.error("Failed to add asterisk channel", e);
                    }
                    
                    break;
                    
                case REMOVE:
                    
                    try {
                        removeAsteriskChannel((AsteriskChannel) event.getValue());
                    }catch(AsteriskDriverException e) {
                        logger.error("Failed to remove asterisk channel", e);
                    }
                    
                    break;

                default:

                    break;
            }
        }
    }
    
    /**
     * Receives a channel's dialing-to collection changes. The event source is the dialing channel
     * and the value is the channel being dialed.
     */
    private class DialingToAsteriskCollectionChangeListener implements CollectionChangeListener {

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            
            if(event.getType() == CollectionChangeEvent.Type.ADD) {
                
                try {
                    dialingToAsteriskChannelAdded((AsteriskChannel)event.getSource(), (AsteriskChannel)event.getValue());
                }catch(AsteriskDriverException e) {
                    logger.error("Failed to add dialing to asterisk channel", e);
                }
                
            }else {
                
                // Every event type other than ADD, not only REMOVE, is handled as a removal.
                try {
                    dialingToAsteriskChannelRemoved((AsteriskChannel)event.getSource(), (AsteriskChannel)event.getValue());
                }catch(AsteriskDriverException e) {
                    logger.error("Failed to remove dialing to asterisk channel", e);
                }
            }
        }
    }
    
    
    /**
     * Mirrors channel variable additions and removals onto the bound segment. The event source is
     * the channel and the value the variable, and every non-ADD event counts as a removal.
     */
    private class AsteriskChannelVariableCollectionChangeListener implements CollectionChangeListener {

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            
            AsteriskChannel asteriskChannel     = (AsteriskChannel)event.getSource();
            AsteriskVariable asteriskVariable   = (AsteriskVariable)event.getValue();
            
            if(event.getType() == CollectionChangeEvent.Type.ADD) {
                
                addAsteriskVariable(asteriskChannel, asteriskVariable);
                
            }else {
                
                removeAsteriskVariable(asteriskChannel, asteriskVariable);
            }
        }
    }
    

    /**
     * Dispatches channel property changes by exact property name and ignores unlisted names. Each
     * cast assumes the value type of that property, and each handler failure is logged rather than
     * propagated.
     */
    private class AsteriskChannelPropertyChangeListener implements PropertyChangeListener {
    	
        @Override
        public void propertyChange(PropertyChangeEvent event) {
        	
        	if(event.getPropertyName().equals("linkedChannel")) {
        		
        		try {
        			updateAsteriskChannelLinkedChannel((AsteriskChannel)event.getSource(), (AsteriskChannel)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to link channel", e);
        		}
        		
        	}else if(event.getPropertyName().equals("dialingFromChannel")) {
        		
        		try {
        			updateAsteriskChannelDialingFromChannel((AsteriskChannel)event.getSource(), (AsteriskChannel)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set dialing from channel", e);
        		}
        		
        	}else if(event.getPropertyName().equals("asteriskPeer")) {
        		
        		try {
        			updateAsteriskChannelPeer((AsteriskChannel)event.getSource(), (AsteriskPeer)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set asterisk peer", e);
        		}
        		
        	}else if(event.getPropertyName().equals("callerIdName")) {
        		
        		try {
        			updateAsteriskChannelCallerIdName((AsteriskChannel)event.getSource(), (String)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set caller id name", e);
        		}
        		
        	}else if(event.getPropertyName().equals("callerIdNumber")) {
        		
        		try {
        			updateAsteriskChannelCallerIdNumber((AsteriskChannel)event.getSource(), (String)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set caller id number");
        		}
        		
        	}else if(event.getPropertyName().equals("onHold")) {
        		
        		try {
        			updateAsteriskChannelOnHoldState((AsteriskChannel)event.getSource(), (Boolean)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set on hold state", e);
        		}
        	}else if(event.getPropertyName().equals("recording")) {
        		
        		try {
        			updateAsteriskChannelRecordingState((AsteriskChannel)event.getSource(), (Boolean)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set recording state", e);
        		}
        	}else if(event.getPropertyName().equals("state")) {
        		
        		try {
        			updateAsteriskChannelState((AsteriskChannel)event.getSource(), (AsteriskChannel.State)event.getNewValue());
        		}catch(AsteriskDriverException e) {
        			logger.error("Failed to set channel state", e);
        		}
        	}else if(event.getPropertyName().equals("currentExtension")) {

        	    // A currentExtension change runs four checks in turn. The last three each sit in
        	    // their own try, so a failure in one still lets the others run;
        	    // checkCallSegmentDid declares no exception.
        	    checkCallSegmentDid((AsteriskChannel)event.getSource(), (AsteriskChannelExtension)event.getNewValue());

        	    try {
        	        checkBargeStatus((AsteriskChannel)event.getSource(), (AsteriskChannelExtension)event.getOldValue(), (AsteriskChannelExtension)event.getNewValue());
        	    }catch(AsteriskDriverException e) {
        	        logger.error("Failed to check barge state", e);
        	    }

        	    try {
        	        checkVoicemailStatus((AsteriskChannel)event.getSource(), (AsteriskChannelExtension)event.getOldValue(), (AsteriskChannelExtension)event.getNewValue());
        	    }catch(AsteriskDriverException e) {
        	        logger.error("Failed to check voicemail state", e);
        	    }

        	    try {
        	        checkRecordingListenStatus((AsteriskChannel)event.getSource(), (AsteriskChannelExtension)event.getOldValue(), (AsteriskChannelExtension)event.getNewValue());
        	    }catch(AsteriskDriverException e) {
        	        logger.error("Failed to check recording state", e);
        	    }
        	}else if(event.getPropertyName().equals("replacedByChannel")) {
        	    
        	    // The replacement channel is passed first: the new value is the channel that took
        	    // over, and the event source is the original being replaced.
        	    updateReplacedByChannel((AsteriskChannel)event.getNewValue(),(AsteriskChannel)event.getSource());
        	}else if(event.getPropertyName().equals("peerBindingResolved")) {
        	    
        	    asteriskChannelPeerBindingResolved((AsteriskChannel)event.getSource());
        	}
        }
    }
    
    /**
     * Completes a LINK resolve. Once the far-end channel is known, it binds the two segments as
     * linked to each other and carries any saved hold timer across.
     */
    private class LinkedChannelStreamResolveListener implements IChannelStreamResloveListener {

        private final AsteriskChannel sourceAsteriskChannel;
        
        private final CallSegment sourceCallSegment;
        
        public LinkedChannelStreamResolveListener(AsteriskChannel sourceAsteriskChannel, CallSegment sourceCallSegment) {
            
            this.sourceAsteriskChannel = sourceAsteriskChannel;
            this.sourceCallSegment = sourceCallSegment;
        }
        
        @Override
        public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel) {
            
            // The resolver is used once. It is destroyed and dropped from the source channel's set
            // before any early return.
            destroyChannelStreamResolver(sourceAsteriskChannel, channelStreamResolver);
            
            CallSegment linkedCallSegment   = null;
            
            // The resolved channel must already have a segment. Local and ZOMBIE channels never
            // get one, so a resolve that ends on them is logged and stops here.
            if((linkedCallSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
                
                logger.error(new StringBuilder("Failed to locate linked call segment for asterisk channel ").append(asteriskChannel).toString());
                return;
            }

            // Hold save times are read from a channel variable, where -1 means none; see
            // getHoldSaveTime.
            long sourceHoldTime = getHoldSaveTime(sourceAsteriskChannel);
            long channelHoldTime = getHoldSaveTime(asteriskChannel);

            // If either channel has its save-time flag set or a stored hold time, timer event
            // updates are halted on both segments while the relationships below are rewritten.
            if ((sourceAsteriskChannel.isSaveTime() ||asteriskChannel.isSaveTime() ||  sourceHoldTime != -1 ||  channelHoldTime != -1)) {

                sourceCallSegment.setHaltLastTimerEventTimeUpdate(true);

                linkedCallSegment.setHaltLastTimerEventTimeUpdate(true);

            }

            logger.debug("Linking call segment {} to call segment {}", sourceCallSegment, linkedCallSegment);

            /*
             * clean all previous relationships before we hook the segment up
             */

            sourceCallSegment.setDialingFromCallSegment(null);

            // Dialing-to entries are dropped from the source only; the dialed segments keep their
            // own dialing-from fields here.
            for (CallSegment callSegment : sourceCallSegment.getDialingToCallSegments()) {

                logger.debug("Removing dialing to call segment {} form {}", callSegment, sourceCallSegment);

                sourceCallSegment.removeDialingToCallSegment(callSegment);

            }

            // The link is set on both sides so that each segment sees the other.
            sourceCallSegment.setLinkedCallSegment(linkedCallSegment);
            
            linkedCallSegment.setLinkedCallSegment(sourceCallSegment);

            /*
             * un halt the last time event updates as we need to reset the field when the linking happens so the segments all have the same edit date
             */

            sourceCallSegment.setHaltLastTimerEventTimeUpdate(false);

            linkedCallSegment.setHaltLastTimerEventTimeUpdate(false);

            /*
             * If we have a timer event we grab the source first, then we check the linked channel
             */

            if (sourceHoldTime != -1) {

                // The source's saved time wins over the far end's. Source 1000 and far end 2000
                // gives both segments 1000; source -1 and far end 2000 gives both 2000. If both
                // are -1, the times stay as the relink left them.
                sourceCallSegment.setLastTimerEventTime(sourceHoldTime);

                linkedCallSegment.setLastTimerEventTime(sourceHoldTime);

            } else if (channelHoldTime != -1) {

                sourceCallSegment.setLastTimerEventTime(channelHoldTime);

                linkedCallSegment.setLastTimerEventTime(channelHoldTime);

            }

            // The hold time variables are cleared on the Asterisk side only when neither channel
            // name contains -holdfaux. Otherwise the stored values stay on both channels.
            if (!sourceAsteriskChannel.getName().contains("-holdfaux") && !asteriskChannel.getName().contains("-holdfaux")) {

                if (sourceHoldTime != -1) {

                    try {

                        // Clearing is sent as a SetVar action. A failure is only logged, because
                        // the segments have already been relinked by this point.
                        unsetHoldSaveTime(sourceAsteriskChannel);

                    } catch (Exception e) {

                        logger.error("Failed to unset hold time variable on source channel");

                    }

                }

                if (channelHoldTime != -1) {

                    try {

                        unsetHoldSaveTime(asteriskChannel);

                    } catch (Exception e) {

                        logger.error("Failed to unset hold time variable on channel");

                    }

                }

            }

        }
        
    }
    
    /**
     * Completes a DIALING_FROM resolve with the same halt, clear and hold-time steps as the link
     * listener. It sets only the source's dialing-from side and never clears hold variables on the
     * channels.
     */
    private class DialingFromChannelStreamResolveListener implements IChannelStreamResloveListener {

        private final AsteriskChannel sourceAsteriskChannel;
        
        private final CallSegment sourceCallSegment;
        
        public DialingFromChannelStreamResolveListener(AsteriskChannel sourceAsteriskChannel, CallSegment sourceCallSegment) {
            
            this.sourceAsteriskChannel = sourceAsteriskChannel;
            this.sourceCallSegment = sourceCallSegment;
        }
        
        @Override
        public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel) {
            
            destroyChannelStreamResolver(sourceAsteriskChannel, channelStreamResolver);
            
            CallSegment dialingFromCallSegment   = null;
            
            if((dialingFromCallSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
                
                logger.error(new StringBuilder("Failed to locate dialing from call segment for asterisk channel ").append(asteriskChannel).toString());
                return;
            }
            
            long sourceHoldTime = getHoldSaveTime(sourceAsteriskChannel);
            long channelHoldTime = getHoldSaveTime(asteriskChannel);

            if ((sourceAsteriskChannel.isSaveTime() ||asteriskChannel.isSaveTime() ||  sourceHoldTime != -1 ||  channelHoldTime != -1)) {

                sourceCallSegment.setHaltLastTimerEventTimeUpdate(true);

                dialingFromCallSegment.setHaltLastTimerEventTimeUpdate(true);

            }

            logger.debug("Setting dialing from channel on {} to {}", sourceCallSegment, dialingFromCallSegment);

            /*
             * clean all previous relationships
             */

            sourceCallSegment.setLinkedCallSegment(null);

            // The old link and the dialing-to entries are cleared, so the source keeps only the
            // new dialing-from relationship.
            for (CallSegment callSegment : sourceCallSegment.getDialingToCallSegments()) {

                logger.debug("Removing dialing to call segment {} form {}", callSegment, sourceCallSegment);

                sourceCallSegment.removeDialingToCallSegment(callSegment);

            }

            // Only the source's field is set; the dialing-from segment's dialing-to set is not
            // updated here.
            sourceCallSegment.setDialingFromCallSegment(dialingFromCallSegment);

            /*
             * un halt the last time event updates as we need to reset the field when the linking happens so the segments all have the same edit date
             */

            sourceCallSegment.setHaltLastTimerEventTimeUpdate(false);
            dialingFromCallSegment.setHaltLastTimerEventTimeUpdate(false);

            /*
             * If we have a timer event we grab the source first, then we check the dialing from channel
             */

            if (sourceHoldTime != -1) {

                sourceCallSegment.setLastTimerEventTime(sourceHoldTime);

                dialingFromCallSegment.setLastTimerEventTime(sourceHoldTime);

            } else if (channelHoldTime != -1) {

                sourceCallSegment.setLastTimerEventTime(channelHoldTime);

                dialingFromCallSegment.setLastTimerEventTime(channelHoldTime);

            }
        }
        
    }
    
    /**
     * Completes a DIALING_TO resolve for the dialing segment. Unlike the other two listeners, it
     * leaves its resolver registered under the dialed channel. dialingToAsteriskChannelRemoved
     * later reads that resolver's end point channels and destroys it.
     */
    private class DialingToChannelStreamResolveListener implements IChannelStreamResloveListener {

        private final CallSegment sourceCallSegment;
        
        public DialingToChannelStreamResolveListener(CallSegment sourceCallSegment) {
            
            this.sourceCallSegment = sourceCallSegment;
        }
        
        @Override
        public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel) {
                        
            CallSegment dialingToCallSegment   = null;
            
            if((dialingToCallSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
                
                logger.error(new StringBuilder("Failed to locate dialing to call segment for asterisk channel ").append(asteriskChannel).toString());
                return;
            }
            
            logger.debug("Adding dialing to call segment {} to {}", dialingToCallSegment, sourceCallSegment);
            
            /*
             * clean all previous relationships
             */
            
            sourceCallSegment.setLinkedCallSegment(null);
            
            // With link and dialing-from cleared, the dialer's only relationships are its
            // dialing-to set, which grows by one segment for each resolved destination.
            sourceCallSegment.setDialingFromCallSegment(null);
            
            sourceCallSegment.addDialingToCallSegment(dialingToCallSegment);
        }
        
    }
        
    /**
     * Creates the empty maps and listeners. It registers with the channel manager as its last
     * step, after every field the listeners use has been set.
     */
    public CallSegmentDriver(AsteriskDriver asteriskDriver) {
        
        this.asteriskDriver                                 = asteriskDriver;
        this.channelToCallSegmentMap                        = new ConcurrentHashMap<AsteriskChannel, CallSegment>();
        this.callSegmentToChannelMap                        = new ConcurrentHashMap<CallSegment, AsteriskChannel>();
        this.masqTransferCallSegmentMap                     = new ConcurrentHashMap<AsteriskChannel, CallSegment>();
        this.channelStreamResolvers                         = new ConcurrentHashMap<AsteriskChannel, Set<ChannelStreamResolver>>();
        this.localChannelOriginationSources                 = new ConcurrentHashMap<String, CallSegment>();
        this.localChannelOriginationDestinations            = new ConcurrentHashMap<CallSegment, String>();
        this.localOriginationCallSegments                   = new CopyOnWriteArraySet<CallSegment>();
        this.asteriskChannelManagerCollectionListener       = new AsteriskChannelManagerCollectionListener();
        this.asteriskChannelPropertyChangeListener          = new AsteriskChannelPropertyChangeListener();
        this.dialingToAsteriskCollectionChangeListener      = new DialingToAsteriskCollectionChangeListener();
        this.asteriskChannelVariableCollectionChangeListener = new AsteriskChannelVariableCollectionChangeListener();
        this.asteriskDriver.getAsteriskManager().getAsteriskChannelManager().addCollectionChangeListener(this.asteriskChannelManagerCollectionListener);
    }
    
    /**
     * Plain lookup. It returns null for local and ZOMBIE channels and for channels not yet added.
     */
    public CallSegment getCallSegmentFromAsteriskChannel(AsteriskChannel asteriskChannel) {
        
        return this.channelToCallSegmentMap.get(asteriskChannel);
    }
    
    /**
     * After a masquerade this returns the replacement channel rather than the original.
     */
    public AsteriskChannel getAsteriskChannelFromCallSegment(CallSegment callSegment) {
        
        return this.callSegmentToChannelMap.get(callSegment);
    }
    
    /**
     * Non-null only for original channels whose replacement already owned a segment; see
     * updateReplacedByChannel.
     */
    public CallSegment getMasqTransferCallSegment(AsteriskChannel asteriskChannel) {
        
        return this.masqTransferCallSegmentMap.get(asteriskChannel);
    }
    
    /**
     * Attaches the three per-channel listeners before the local and ZOMBIE exits, so those
     * channels still report changes, and the handlers filter them again. For other channels it
     * creates an EXTERNAL segment, adds it to the core model, binds both maps, copies the
     * variables and records any local-origination role.
     */
    private void addAsteriskChannel(AsteriskChannel asteriskChannel) throws AsteriskDriverException {
        
        asteriskChannel.addPropertyChangeListener(this.asteriskChannelPropertyChangeListener);
        
        asteriskChannel.addCollectionChangeListener("dialingToChannel", this.dialingToAsteriskCollectionChangeListener);
        
        asteriskChannel.addCollectionChangeListener("variable", this.asteriskChannelVariableCollectionChangeListener);
        
        if(asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        // A second ADD for a channel that is already bound throws rather than replacing the
        // segment.
        if(getCallSegmentFromAsteriskChannel(asteriskChannel) != null) throw new AsteriskDriverException("Received new asterisk channel that is already bound to a call segment");
        
        // The DID is the entry extension, or the XMLNamespaceOrigDestExt variable when that is
        // null. It may still be null, in which case checkCallSegmentDid fills it later from the
        // first extension seen.
        String did = asteriskChannel.getEntryExtension().getExtension();
        
        if(did == null) did = asteriskChannel.getVariableValue("XMLNamespaceOrigDestExt");
        
        CallerId callerId = new CallerId(asteriskChannel.getCallerIdName(), asteriskChannel.getCallerIdNumber());
        
        CallSegment callSegment = new CallSegment(CallSegment.Type.EXTERNAL, callerId, null, did);
        
        // The caller id is created before its segment, so its parent can only be set afterwards.
        callerId.setParent(callSegment);
        
        logger.debug("Adding call segment {} for asterisk channel {}", callSegment, asteriskChannel);
        
        this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().addCallSegment(callSegment);
        
        this.channelToCallSegmentMap.put(asteriskChannel, callSegment);
        
        this.callSegmentToChannelMap.put(callSegment, asteriskChannel);
        
        // Variables present at creation are copied once; later changes arrive through the variable
        // listener.
        for(AsteriskVariable variable : asteriskChannel.getVariables()) {
            
            callSegment.addVariable(new Variable(variable.getKey(), variable.getValue()));
        }
        
        /*
         * See if we have a local origination tracker, if we do determine if we are the originating channel or the dialing to channel
         */
        
        String localOrigVariable = asteriskChannel.getVariableValue("c-x-3-operator-panel-orig-local-tracker");
        
        // The tracker value has the form prefix:id. The channel whose name starts with the prefix
        // followed by a dash is the source; any other channel carrying the value is a destination.
        // Example: SIP/100:7 on SIP/100-0001 registers that segment as the source for id 7, and on
        // SIP/200-0002 as a destination for id 7. Only the first two parts are read.
        if(localOrigVariable != null) {
            
            String[] parts = localOrigVariable.split(":");
            
            if(asteriskChannel.getName().startsWith(parts[0] + "-")) {
                
                logger.debug("Marking channel {} as a local origination source channel", asteriskChannel);
                
                this.localChannelOriginationSources.put(parts[1], callSegment);
                
                this.localOriginationCallSegments.add(callSegment);
                
            }else {
                
                logger.debug("Marking channel {} as a local origination destination channel", asteriskChannel);
                
                this.localChannelOriginationDestinations.put(callSegment, parts[1]);
                
                this.localOriginationCallSegments.add(callSegment);
            }   
        }
    }
    
    /**
     * Reverses addAsteriskChannel. Listeners and resolvers are removed first, so no further event
     * or resolve reaches this segment. The segment is then unhooked from its neighbours and
     * removed from the model, both maps and the tracker structures, and voicemail listening is
     * told of the hangup.
     */
    private void removeAsteriskChannel(AsteriskChannel asteriskChannel) throws AsteriskDriverException {
        
        asteriskChannel.removePropertyChangeListener(this.asteriskChannelPropertyChangeListener);
        
        asteriskChannel.removeCollectionChangeListener("dialingToChannel", this.dialingToAsteriskCollectionChangeListener);
        
        asteriskChannel.removeCollectionChangeListener("variable", this.asteriskChannelVariableCollectionChangeListener);
        
        destroyChannelStreamResolvers(asteriskChannel);
        
        CallSegment callSegment = null;
        
        // The segment is found directly or, for a channel replaced by a masquerade, through
        // masqTransferCallSegmentMap, whose entry is consumed here. Local and ZOMBIE channels with
        // neither entry just return; any other unbound channel throws.
        if((callSegment = this.asteriskDriver.getCallSegmentDriver().getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
            
            if((callSegment = this.masqTransferCallSegmentMap.get(asteriskChannel)) == null) {
                
                if(!asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL) && (asteriskChannel.getChannelMasq() == null || !asteriskChannel.getChannelMasq().equals("ZOMBIE"))) {
                    
                    throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
                }
                
                return;
            }
            
            this.masqTransferCallSegmentMap.remove(asteriskChannel);
        }
        
        // Only the neighbours are cleared here; the removed segment's own fields are left as they
        // are.
        if(callSegment.getLinkedCallSegment() != null) {
            
            callSegment.getLinkedCallSegment().setLinkedCallSegment(null);
        }
                
        if(callSegment.getDialingFromCallSegment() != null) {
                        
            logger.debug("Removing dialing to call segment {} form {}", callSegment, callSegment.getDialingFromCallSegment());
            
            callSegment.getDialingFromCallSegment().removeDialingToCallSegment(callSegment);
        }
        
        // Each dialed segment loses its dialing-from pointer, while the removed segment's own
        // dialing-to set stays intact.
        for(CallSegment dialingToCallSegment : callSegment.getDialingToCallSegments()) {
            
            dialingToCallSegment.setDialingFromCallSegment(null);
        }
        
        logger.debug("Removing call segment {} for asterisk channel {}", callSegment, asteriskChannel);
        
        this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().removeCallSegment(callSegment);
        
        this.channelToCallSegmentMap.remove(asteriskChannel);
        
        this.callSegmentToChannelMap.remove(callSegment);
        
        // A segment in the tracker set is either a destination, found as a key in
        // localChannelOriginationDestinations, or a source. A source has to be found by scanning
        // values, because its map is keyed by tracker id, and the scan stops at the first match.
        if(this.localOriginationCallSegments.contains(callSegment)) {
            
            this.localOriginationCallSegments.remove(callSegment);
                        
            if(!this.localChannelOriginationDestinations.containsKey(callSegment)) {
            
                for(Map.Entry<String,CallSegment> localChannelOriginationSourcesEntry : localChannelOriginationSources.entrySet()) {
                    
                    if(!localChannelOriginationSourcesEntry.getValue().equals(callSegment)) continue;
                    
                    this.localChannelOriginationSources.remove(localChannelOriginationSourcesEntry.getKey());
                    
                    break;
                }
            
            }else {
            
                this.localChannelOriginationDestinations.remove(callSegment);
            }
        }
        
        // Reached only when a segment was found and removed, and only for channels carrying the
        // XMLNamespaceVoiceMailID variable.
        if(asteriskChannel.getVariableValue("XMLNamespaceVoiceMailID") != null) {
            
            this.asteriskDriver.getVoiceMailDriver().handleVoiceMailListenChannelHangup(asteriskChannel);
        }
    }
    
    /**
     * Marks the segment's device binding as resolved; channels without a segment are ignored
     * silently.
     */
    private void asteriskChannelPeerBindingResolved(AsteriskChannel asteriskChannel) {
        
        CallSegment callSegment = this.asteriskDriver.getCallSegmentDriver().getCallSegmentFromAsteriskChannel(asteriskChannel);
        
        if(callSegment == null) return;
        
        callSegment.setDeviceBindingResolved(true);
    }
    
    /**
     * Only the local-origination tracker reacts to state changes. Other states and segments that
     * are not tracker destinations leave the segment untouched.
     */
    private void updateAsteriskChannelState(AsteriskChannel asteriskChannel, AsteriskChannel.State newState) throws AsteriskDriverException {
        
        if(asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        String localOrigTrackerId = null;
        
        CallSegment localOrigSourceCallSegment = null;
        
        /*
         * If we have a local origination channel and we have a new state of UP we remove the local origination bindings
         */
        
        if((localOrigTrackerId = this.localChannelOriginationDestinations.get(callSegment)) != null && newState.equals(AsteriskChannel.State.UP) && (localOrigSourceCallSegment = this.localChannelOriginationSources.get(localOrigTrackerId)) != null) {
            
            // Reached only when this segment is a tracker destination, the new state is UP and its
            // source is still registered; in any other case the bindings stay.
            logger.debug("Removing local origination bindings on call segments {} and {}", callSegment, localOrigSourceCallSegment);
            
            // Both tracker map entries and both set members are removed. From now on the two
            // segments take part in normal link and dialing handling.
            this.localChannelOriginationSources.remove(localOrigTrackerId);
            
            this.localChannelOriginationDestinations.remove(callSegment);
            
            this.localOriginationCallSegments.remove(callSegment);
            
            this.localOriginationCallSegments.remove(localOrigSourceCallSegment);
            
            AsteriskChannel origSourceChannel = getAsteriskChannelFromCallSegment(localOrigSourceCallSegment);
            
            if(origSourceChannel == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
            
            try {
            	
            	// SetVar actions overwrite the tracker variable with an empty value on both the
            	// source and destination channels. Any send failure is rethrown wrapped in
            	// AsteriskDriverException.
            	sendAsteriskSetVarAction(origSourceChannel.getAsteriskServerHashId(), origSourceChannel.getName(), "c-x-3-operator-panel-orig-local-tracker", "");
            	
            	sendAsteriskSetVarAction(asteriskChannel.getAsteriskServerHashId(), asteriskChannel.getName(), "c-x-3-operator-panel-orig-local-tracker", "");
            	
            }catch(Exception e) {
            	
            	throw new AsteriskDriverException(e);
            }
              
        }
    }
    
    /**
     * Unlike the other update handlers, this one has no local-technology exit. For a channel with
     * no segment it tries the channel manager's masquerade relationships and uses the segment of
     * the related channel.
     */
    private void updateAsteriskChannelPeer(AsteriskChannel asteriskChannel, AsteriskPeer asteriskPeer) throws AsteriskDriverException {
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) {
            
            logger.debug("Failed to locate call segment for channel attempting to locate any masqueraded channels. channel:{} ", asteriskChannel);
            
            AsteriskChannel masqChannel = this.asteriskDriver.getAsteriskManager().getAsteriskChannelManager().getMasqRelationships().getValue(asteriskChannel);
            
            if(masqChannel == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
            
            callSegment = getCallSegmentFromAsteriskChannel(masqChannel);
            
            if(callSegment == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel (masq) ").append(asteriskChannel).toString());
        }
        
        Device device = null;
        
        // A non-null peer must map to a device or the call throws. A null peer leaves the device
        // null, so the segment's device is cleared and its type left unchanged.
        if(asteriskPeer != null && (device = this.asteriskDriver.getDeviceDriver().getDeviceFromAsteriskPeer(asteriskPeer)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate device for asterisk peer ").append(asteriskPeer).toString());
        
        if(device != null) {
            
            // A device with an extension makes the segment INTERNAL; a device without one makes it
            // EXTERNAL.
            CallSegment.Type type = device.getExtension() != null ? CallSegment.Type.INTERNAL:CallSegment.Type.EXTERNAL;
            
            logger.debug("Setting call segment type to {} on call segment {}", type, callSegment);
            
            callSegment.setType(type);
        }
        
        logger.debug("Setting device {} on call segment {}", device, callSegment);
        
        callSegment.setDevice(device);
    }
    
    /**
     * Routes through setCallerIdName, which uses the bound extension's display name instead of the
     * channel value when there is one.
     */
    private void updateAsteriskChannelCallerIdName(AsteriskChannel asteriskChannel, String callerIdName) throws AsteriskDriverException {
        
        if(asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        logger.debug("Setting callerId name to {} on call segment {}", callerIdName, callSegment);
        
        setCallerIdName(callSegment, callerIdName);
    }
    
    /**
     * Routes through setCallerIdNumber, which uses the bound extension number instead of the
     * channel value when there is one.
     */
    private void updateAsteriskChannelCallerIdNumber(AsteriskChannel asteriskChannel, String callerIdNumber) throws AsteriskDriverException {
        
        if(asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        logger.debug("Setting callerId number to {} on call segment {}", callerIdNumber, callSegment);
        
        setCallerIdNumber(callSegment, callerIdNumber);
    }
    
    /**
     * timeHeld is stamped only on entering hold; coming off hold keeps the last stamp.
     */
    private void updateAsteriskChannelOnHoldState(AsteriskChannel asteriskChannel, boolean onHold) throws AsteriskDriverException {
        
        if(asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        logger.debug("Setting on hold state to {} on call segment {}", onHold, callSegment);
        
        if(onHold) callSegment.setTimeHeld(System.currentTimeMillis());
        
        callSegment.setOnHold(onHold);
    }
    
    /**
     * Copies the channel's recording flag onto its segment; local and ZOMBIE channels are ignored.
     */
    private void updateAsteriskChannelRecordingState(AsteriskChannel asteriskChannel, boolean recording) throws AsteriskDriverException {
        
        if(asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());

        logger.debug("Setting recording state to {} on call segment {}", recording, callSegment);
        
        callSegment.setRecording(recording);
    }
    
    /**
     * Every pending resolver on the channel is destroyed first, so an older resolve cannot finish
     * after a newer link change. A null link unlinks at once; a non-null link launches a LINK
     * resolver whose listener does the binding.
     */
    private void updateAsteriskChannelLinkedChannel(AsteriskChannel asteriskChannel, AsteriskChannel linkedChannel) throws AsteriskDriverException {
        
        if(asteriskChannel != null && asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        destroyChannelStreamResolvers(asteriskChannel);
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        // Tracker segments are skipped; their relationships come from the tracker bind in
        // updateAsteriskChannelDialingFromChannel.
        if(this.localOriginationCallSegments.contains(callSegment)) return;
        
        if(linkedChannel == null) {
            
            logger.debug("Unlinking call segment {} from {}", callSegment, callSegment.getLinkedCallSegment());
            
            callSegment.setLinkedCallSegment(null);
        
        }else {
            
            launchChannelStreamResolver(asteriskChannel, ChannelStreamResolver.Type.LINK, new LinkedChannelStreamResolveListener(asteriskChannel, callSegment));
        }
    }
    
    /**
     * Same shape as the linked-channel handler. A tracker destination whose source is registered
     * is bound directly here, without a resolver, on every dialing-from change, and the method
     * then returns.
     */
    private void updateAsteriskChannelDialingFromChannel(AsteriskChannel asteriskChannel, AsteriskChannel dialingFromChannel) throws AsteriskDriverException {
        
        if(asteriskChannel != null && asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        destroyChannelStreamResolvers(asteriskChannel);
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        String localOrigTrackerId = null;
        
        CallSegment localOrigSourceCallSegment = null;
        
        /*
         * If we are a local origination dest channel and we have a source then bind the relationship here
         */
        
        if((localOrigTrackerId = this.localChannelOriginationDestinations.get(callSegment)) != null && (localOrigSourceCallSegment = this.localChannelOriginationSources.get(localOrigTrackerId)) != null) {
            
            logger.debug("Handling local origination dialing bind");
        	
            /*
             * Clean out previous relationships
             */
            
            logger.debug("Setting dialing to channel on {} to {}", callSegment, localOrigSourceCallSegment);
            
            // Link and dialing-from are cleared on both segments first. The destination segment is
            // then recorded as dialing to the source, and the source as dialed from the
            // destination. The source's dialing-from is cleared and then set, so only the new
            // value remains.
            callSegment.setLinkedCallSegment(null);
            
            callSegment.setDialingFromCallSegment(null);
            
            callSegment.addDialingToCallSegment(localOrigSourceCallSegment);
            
            logger.debug("Setting dialing from channel on {} to {}", localOrigSourceCallSegment, callSegment);
            
            localOrigSourceCallSegment.setLinkedCallSegment(null);
            
            localOrigSourceCallSegment.setDialingFromCallSegment(null);
            
            localOrigSourceCallSegment.setDialingFromCallSegment(callSegment);
            
            return;
        }
        
        // A tracker segment that did not take the bind above gets no dialing-from relationship.
        // This covers a source, or a destination whose source is not registered.
        if(this.localOriginationCallSegments.contains(callSegment)) return;
        
        if(dialingFromChannel == null) {
            
            logger.debug("Removing dialing from call segment from segment {}", callSegment);
            
            callSegment.setDialingFromCallSegment(null);
            
        }else {
            
            launchChannelStreamResolver(asteriskChannel, ChannelStreamResolver.Type.DIALING_FROM, new DialingFromChannelStreamResolveListener(asteriskChannel, callSegment));
        }
    }
    
    /**
     * Sets the dialer's dial-to caller id at once and launches a DIALING_TO resolver on the dialed
     * channel, not on the dialer.
     */
    private void dialingToAsteriskChannelAdded(AsteriskChannel asteriskChannel, AsteriskChannel dialingToChannel) throws AsteriskDriverException {
        
        if(asteriskChannel != null && asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        if(this.localOriginationCallSegments.contains(callSegment)) return;

        // When the dialed channel's name contains FMPR or FMGL, its caller id name and number are
        // copied. Otherwise the name is blank and the number is the dialer's own entry extension.
        if(dialingToChannel.getName().contains("FMPR") || dialingToChannel.getName().contains("FMGL")){
            callSegment.getDialToCallerId().setName(dialingToChannel.getCallerIdName());
            callSegment.getDialToCallerId().setNumber(dialingToChannel.getCallerIdNumber());
        }else {
            callSegment.getDialToCallerId().setName("");
            callSegment.getDialToCallerId().setNumber(asteriskChannel.getEntryExtension().getExtension());
        }
        
        launchChannelStreamResolver(dialingToChannel, ChannelStreamResolver.Type.DIALING_TO, new DialingToChannelStreamResolveListener(callSegment));
    }
    
    /**
     * Undoes dialingToAsteriskChannelAdded. The end points of every DIALING_TO resolver still
     * registered under the dialed channel are removed from the dialer's dialing-to set, and then
     * all resolvers on that channel are destroyed.
     */
    private void dialingToAsteriskChannelRemoved(AsteriskChannel asteriskChannel, AsteriskChannel dialingToChannel) throws AsteriskDriverException {
        
        if(asteriskChannel != null && asteriskChannel.getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL)) return;
        
        if(asteriskChannel.getChannelMasq() != null && asteriskChannel.getChannelMasq().equals("ZOMBIE")) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());

        if(this.localOriginationCallSegments.contains(callSegment)) return;
        
        Set<ChannelStreamResolver> resolvers = this.channelStreamResolvers.get(dialingToChannel);
        
        if(resolvers != null) {
            
            for(ChannelStreamResolver resolver : resolvers) {
                
                if(resolver.getType() != ChannelStreamResolver.Type.DIALING_TO) continue;
                
                // End points without a segment, such as local channels, are skipped.
                for(AsteriskChannel channel : resolver.getEndPointChannels()) {
                    
                    CallSegment cs = this.channelToCallSegmentMap.get(channel);
                    
                    if(cs == null) continue;
                    
                    logger.debug("Removing dialing to call segment {} form {}", cs, callSegment);
                    
                    callSegment.removeDialingToCallSegment(cs);
                }
            }
        }
        
        destroyChannelStreamResolvers(dialingToChannel);
    }
    
    /**
     * Variables reach the segment only for bound channels, and each ADD event adds a new Variable
     * object.
     */
    private void addAsteriskVariable(AsteriskChannel asteriskChannel, AsteriskVariable asteriskVariable) {
        
        CallSegment callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel);
        
        if(callSegment == null) return;
        
        Variable liveVar = new Variable(asteriskVariable.getKey(), asteriskVariable.getValue());
        
        logger.debug("Adding variable {} to call segment {}", liveVar, callSegment);
        
        callSegment.addVariable(liveVar);
    }
    
    private void removeAsteriskVariable(AsteriskChannel asteriskChannel, AsteriskVariable asteriskVariable) {
        
        CallSegment callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel);
        
        if(callSegment == null) return;
        
        // The live variable is found by its key property, so removal matches on the key alone and
        // ignores the value.
        Variable liveVar = callSegment.getVariables().get("key", asteriskVariable.getKey());
        
        if(liveVar != null) {
            
            logger.debug("Removing variable {} from call segment {}", liveVar, callSegment);
            
            callSegment.removeVariable(liveVar);
        }
    }
    
    /**
     * Rebinds the original channel's segment to the replacement channel in both maps, so that
     * segment survives the masquerade. If the replacement already owned a segment, that segment's
     * relationships move to the original segment. The replacement's segment is then parked in
     * masqTransferCallSegmentMap under the original channel, and replacement listeners are told.
     */
    private void updateReplacedByChannel(AsteriskChannel replacementChannel, AsteriskChannel originalChannel) {
        
        CallSegment replacementCallSegment = this.channelToCallSegmentMap.get(replacementChannel);
        
        CallSegment originalCallSegment = this.channelToCallSegmentMap.get(originalChannel);
        
        // Nothing is done when the original channel was never bound.
        if(originalCallSegment == null) return;
        
        this.channelToCallSegmentMap.remove(originalChannel);
        
        // This put overwrites the replacement channel's own mapping. From then on,
        // replacementCallSegment is reachable from a channel only through
        // masqTransferCallSegmentMap, although callSegmentToChannelMap still maps it to the
        // replacement channel.
        this.channelToCallSegmentMap.put(replacementChannel, originalCallSegment);
        
        this.callSegmentToChannelMap.put(originalCallSegment, replacementChannel);
        
        if(replacementCallSegment == null) return;
        
        copyRelationships(replacementCallSegment, originalCallSegment);
        
        // Stored after the relationships have moved, so removeAsteriskChannel on the original
        // channel later finds and removes the emptied replacement segment.
        this.masqTransferCallSegmentMap.put(originalChannel,replacementCallSegment);        

        // Listeners are told only once the move is complete.
        fireCallSegmentReplacementListeners(originalCallSegment, replacementCallSegment);
    }
    
    /**
     * Moves every relationship of fromCallSegment onto toCallSegment and leaves fromCallSegment
     * with none. Example: from is linked to X, dialed from Y and dialing to A and B, while to is
     * linked to Z. Afterwards Z is unlinked, X and to are linked both ways, Y dials to, A and B
     * are dialed from to, and from has nothing. The old relationships of to are discarded, not
     * merged.
     */
    private void copyRelationships(CallSegment fromCallSegment, CallSegment toCallSegment) {
        
        logger.debug("Copying relationships from: {} to: {}", fromCallSegment, toCallSegment);
        
        /*
         * clean out old relationships, we only want one
         */
        
        CallSegment linkedCallSegment = toCallSegment.getLinkedCallSegment();
        
        if(linkedCallSegment != null) {
            
            linkedCallSegment.setLinkedCallSegment(null);
            
            toCallSegment.setLinkedCallSegment(null);
        }
        
        CallSegment dialingFromCallSegment = toCallSegment.getDialingFromCallSegment();
        
        if(dialingFromCallSegment != null) {
            
            dialingFromCallSegment.removeDialingToCallSegment(toCallSegment);
            
            toCallSegment.setDialingFromCallSegment(null);
        }
        
        // The dialed segments are cleared on both sides, so to ends this phase with no
        // relationships at all.
        for(CallSegment dialingToCallSegment : toCallSegment.getDialingToCallSegments()) {
            
            dialingToCallSegment.setDialingFromCallSegment(null);
                    
            toCallSegment.removeDialingToCallSegment(dialingToCallSegment);
        }
        
        /*
         * detach the relationships from the source call segment
         */
        
        linkedCallSegment = fromCallSegment.getLinkedCallSegment();
        
        // linkedCallSegment and dialingFromCallSegment are reused to remember from's neighbours
        // for the rehook below.
        if(linkedCallSegment != null) {
            
            linkedCallSegment.setLinkedCallSegment(null);
            
            fromCallSegment.setLinkedCallSegment(null);
        }
        
        dialingFromCallSegment = fromCallSegment.getDialingFromCallSegment();
        
        if(dialingFromCallSegment != null) {
            
            dialingFromCallSegment.removeDialingToCallSegment(fromCallSegment);
            
            fromCallSegment.setDialingFromCallSegment(null);
        }
        
        // from's dialing-to set is emptied in the loop, so its members are kept in a separate set
        // for rehooking.
        Set<CallSegment> dialingToCallSegments = new HashSet<CallSegment>();
        
        for(CallSegment dialingToCallSegment : fromCallSegment.getDialingToCallSegments()) {
            
            dialingToCallSegment.setDialingFromCallSegment(null); 
            
            fromCallSegment.removeDialingToCallSegment(dialingToCallSegment);
            
            dialingToCallSegments.add(dialingToCallSegment);
        }
        
        /*
         * Rehook the new call segment
         */
        
        if(linkedCallSegment != null) {
            
            // Rehooking sets both sides of each relationship, mirroring how they were detached.
            linkedCallSegment.setLinkedCallSegment(toCallSegment);
            
            toCallSegment.setLinkedCallSegment(linkedCallSegment);
        }
        
        if(dialingFromCallSegment != null) {
            
            dialingFromCallSegment.addDialingToCallSegment(toCallSegment);
            
            toCallSegment.setDialingFromCallSegment(dialingFromCallSegment);
        }
        
        for(CallSegment dialingToCallSegment : dialingToCallSegments) {
            
            dialingToCallSegment.setDialingFromCallSegment(toCallSegment);
            
            toCallSegment.addDialingToCallSegment(dialingToCallSegment);
        }
    }
    
    /**
     * Fills the DID only while it is still null. The first non-null extension the channel enters
     * sticks, and later ones are ignored.
     */
    private void checkCallSegmentDid(AsteriskChannel asteriskChannel, AsteriskChannelExtension newExtension) {

      CallSegment callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel);
      if (callSegment == null) {
          return;
      }

      if(callSegment.getDid() == null && newExtension != null) {
        callSegment.setDid(newExtension.getExtension());
      }
    }
    
    /**
     * Compares the old and new extension contexts with the spy context. Entering it creates the
     * barger extension, leaving it removes it, and staying inside re-reads the talk type from the
     * new app data. Moving between two other contexts does nothing.
     */
    private void checkBargeStatus(AsteriskChannel asteriskChannel, AsteriskChannelExtension oldExten, AsteriskChannelExtension newExten) throws AsteriskDriverException {
        
        if((oldExten == null || oldExten.getContext() == null || !oldExten.getContext().equals("c-x-3-operator-panel-spy")) && (newExten != null && newExten.getContext() != null && newExten.getContext().equals("c-x-3-operator-panel-spy"))) {
            
            asteriskChannelEnterBarge(asteriskChannel);
            
        }else if((oldExten != null && oldExten.getContext() != null && oldExten.getContext().equals("c-x-3-operator-panel-spy")) && ( newExten == null || newExten.getContext() == null || !newExten.getContext().equals("c-x-3-operator-panel-spy"))) {
                        
            asteriskChannelLeaveBarge(asteriskChannel);
            
        }else if((oldExten != null && oldExten.getContext() != null && oldExten.getContext().equals("c-x-3-operator-panel-spy")) && (newExten != null && newExten.getContext() != null && newExten.getContext().equals("c-x-3-operator-panel-spy"))) {
            
            CallSegment callSegment = null;
            
            if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
            
            // Staying in the spy context requires the barger extension set on entry; any other
            // kind of extended segment throws.
            if(!(callSegment.getExtendedCallSegment() instanceof BargerCallSegment)) throw new AsteriskDriverException("Extended call segment is not a BargerCallSegment");
            
            BargerCallSegment bargerCallSegment = (BargerCallSegment)callSegment.getExtendedCallSegment();
            
            // wB is checked before w because any value containing wB also contains w. App data
            // with wB gives BROADCAST, with only w gives WHISPER, and with neither gives MUTE.
            if(newExten.getAppData().contains("wB")) {
                
                bargerCallSegment.setType(BargerCallSegment.Type.BROADCAST);
                
            }else if(newExten.getAppData().contains("w")) {
                
                bargerCallSegment.setType(BargerCallSegment.Type.WHISPER);
                
            }else {
                
                bargerCallSegment.setType(BargerCallSegment.Type.MUTE);
            }
        }
    }
    
    /**
     * Voicemail listening means being in the VoiceMailMain application or in the
     * listen-to-voice-mail context, and a change in either drives the segment's caller id and
     * voicemail extension. The method returns without a lookup when neither the old nor the new
     * extension touches either one.
     */
    private void checkVoicemailStatus(AsteriskChannel asteriskChannel, AsteriskChannelExtension oldExten, AsteriskChannelExtension newExten) throws AsteriskDriverException {
        
        boolean wasInVMAPP = (oldExten != null && oldExten.getApplication() != null && oldExten.getApplication().equals("VoiceMailMain"));
        
        boolean isInVMAPP = (newExten != null && newExten.getApplication() != null && newExten.getApplication().equals("VoiceMailMain"));
        
        boolean wasInVMListenContext = (oldExten != null && oldExten.getContext() != null && oldExten.getContext().equals("c-x-3-operator-panel-listen-to-voice-mail"));
        
        boolean isInVMListenContext = (newExten != null && newExten.getContext() != null && newExten.getContext().equals("c-x-3-operator-panel-listen-to-voice-mail"));
        
        if(!wasInVMAPP && !isInVMAPP && !wasInVMListenContext && !isInVMListenContext) return;
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        /*
         * If we went into a vm context and didnt have one before or we transferred to the vm menu app
         */
        
        if(wasInVMAPP == false && isInVMAPP == true || wasInVMListenContext == false && isInVMListenContext == true) {
            
            // Entry is checked before exit. When one flag turns on and the other turns off in the
            // same change, the entry block runs and the exit block then clears what it set.
            logger.debug("Marking call segment {} as listening to voicemail", callSegment);
            
            String voicemailBoxName = asteriskChannel.getVariableValue("XMLNamespaceVoiceMailBox");
                             
            // The box name variable wins. App data is parsed only inside the application when the
            // variable is missing; in the listen context without the variable, the box name stays
            // null.
            if(voicemailBoxName == null && isInVMAPP) {

                /*
                 * If the voicemail box name is null and we are in the voicemail app we extract the box name from the app data
                 */

                Pattern patternObj = Pattern.compile("([sS])?([a-zA-Z0-9]+)(@[a-zA-Z0-9]+)?(\\|[a-zA-Z]+)?");

                // The pattern allows an optional leading s or S, the box in group 2, then optional
                // @context and |options parts. For example, s1234@default yields 1234; with no
                // match the box name is Unknown.
                Matcher matcher = patternObj.matcher(newExten.getAppData());

                if (matcher.find() && matcher.group(2) != null) {

                    voicemailBoxName = matcher.group(2);

                } else {

                    voicemailBoxName = "Unknown";
                }
            }
            
            // The caller id becomes Voicemail with the box name as its number, which may be null
            // or Unknown.
            callSegment.setCallerId(new CallerId("Voicemail", voicemailBoxName));
            
            // The voicemail extension takes the segment's current device and replaces any existing
            // extended segment, such as a barger.
            VoicemailCallSegment voicemailCallSegment = new VoicemailCallSegment(callSegment.getDevice());
            
            voicemailCallSegment.setParent(callSegment);
            
            callSegment.setExtendedCallSegment(voicemailCallSegment);
        }
        
        if(wasInVMAPP == true && isInVMAPP == false || wasInVMListenContext == true && isInVMListenContext == false) {
            
            logger.debug("UnMarking call segment {} as listening to voicemail", callSegment);
            
            callSegment.setExtendedCallSegment(null);
            
            // On exit the caller id is rebuilt from the channel's current values, not from what it
            // was before entry. It also skips the device-based overrides of setCallerIdName and
            // setCallerIdNumber.
            callSegment.setCallerId(new CallerId(asteriskChannel.getCallerIdName(), asteriskChannel.getCallerIdNumber()));
        }
    }
    

    /**
     * Same entry and exit pattern as the voicemail check, keyed only on the listen-to-recording
     * context.
     */
    private void checkRecordingListenStatus(AsteriskChannel asteriskChannel, AsteriskChannelExtension oldExten, AsteriskChannelExtension newExten) throws AsteriskDriverException {
    	
    	boolean wasInRecListenContext = (oldExten != null && oldExten.getContext() != null && oldExten.getContext().equals("c-x-3-operator-panel-listen-to-recording"));
    	
    	boolean isInRecListenContext = (newExten != null && newExten.getContext() != null && newExten.getContext().equals("c-x-3-operator-panel-listen-to-recording"));
    	
    	if(!wasInRecListenContext && !isInRecListenContext) return;
    	
        CallSegment callSegment = null;
    	
    	if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
    	
    	/*
    	 * If we went into a rec context and didnt have one before
    	 */
    	
    	if(!wasInRecListenContext && isInRecListenContext) {
    		
    		logger.debug("Marking call segment {} as listening to recording", callSegment);
    		
    		String callerIdName = "";
    		
    		String callerIdNumber = "";
    		
    		String recordingId = asteriskChannel.getVariableValue("XMLNamespaceRecordingID");
    		
    		// A missing id or an unknown recording is logged and leaves name and number blank,
    		// giving a caller id of Rec: with an empty number.
    		if(recordingId != null){
    		    
        		// The recording is fetched by the same XMLNamespaceRecordingID value read above.
        		Recording recording = this.asteriskDriver.getAsteriskManager().getRecordingService().getRecording(asteriskChannel.getVariableValue("XMLNamespaceRecordingID"));
        		
        		if(recording != null){
        			
        			callerIdName = recording.getCallerIdName();
        			
        			callerIdNumber = recording.getCallerIdNumber();
        			
        		}else {
        			
        		    logger.error("Failed to locate recording object for the recording call segments caller id ID: {}", asteriskChannel.getVariableValue("XMLNamespaceRecordingID"));
        		}
    		}else {
    		    
    		    logger.error("Failed to locate recording object for the recording call segments caller id: No recording id found on channel");
    		}
    		
    		callSegment.setCallerId(new CallerId("Rec: " + callerIdName, callerIdNumber));
    		
			
    		RecordingCallSegment recordingSegment = new RecordingCallSegment(callSegment.getDevice());
    		
    		recordingSegment.setParent(callSegment);
    		
    		callSegment.setExtendedCallSegment(recordingSegment);
    	}
    	
    	if(wasInRecListenContext && !isInRecListenContext) {
    		
    		logger.debug("UnMarking call segment {} as listening to recording", callSegment);
    		
    		callSegment.setExtendedCallSegment(null);
    		
        	callSegment.setCallerId(new CallerId(asteriskChannel.getCallerIdName(), asteriskChannel.getCallerIdNumber()));
    	}
    }
    
    /**
     * Builds the barger extension for a channel entering the spy context. The spied channel's name
     * comes from a variable, and a throwaway AsteriskChannel built from that name yields its
     * technology and peer id. These are joined as technology/peerId to find the peer, then its
     * device and that device's extension; each must exist or the call throws.
     */
    private void asteriskChannelEnterBarge(AsteriskChannel asteriskChannel) throws AsteriskDriverException {
        
        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        String bargedChannelName = asteriskChannel.getVariableValue("XMLNamespaceChanSpyChannel");
        
        if(bargedChannelName == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate the call barge name variable for asterisk channel ").append(asteriskChannel).toString());
        
        AsteriskChannel tempChan = new AsteriskChannel(null, null, bargedChannelName, null, null, null, null, null, -1L);
        
        String peerName = tempChan.getChannelTechnology() + "/" + tempChan.getChannelPeerId();
        
        AsteriskPeer asteriskPeer = this.asteriskDriver.getAsteriskManager().getAsteriskPeerManager().getAsteriskPeers().get("peerName", peerName);
        
        if(asteriskPeer == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate asterisk peer ").append(asteriskPeer).toString());
                
        Device bargieDevice = this.asteriskDriver.getDeviceDriver().getDeviceFromAsteriskPeer(asteriskPeer);
        
        if(bargieDevice == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate device for asterisk peer ").append(asteriskPeer).toString());
        
        if(bargieDevice.getExtension() == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate extension for device ").append(bargieDevice).toString());
        
        // The talk type comes from the options variable, using the same wB, then w, otherwise MUTE
        // order as checkBargeStatus, which reads app data instead.
        String bargedChannelOptions = asteriskChannel.getVariableValue("XMLNamespaceChanSpyOptions");
        
        if(bargedChannelOptions == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate the barge options channel variable for asterisk channel ").append(asteriskChannel).toString());
        
        BargerCallSegment.Type type = BargerCallSegment.Type.MUTE;
        
        if(bargedChannelOptions.contains("wB")) {
            
            type = BargerCallSegment.Type.BROADCAST;
            
        }else if(bargedChannelOptions.contains("w")) {
            
            type = BargerCallSegment.Type.WHISPER;
        }
            
        BargerCallSegment bargerCallSegment = new BargerCallSegment(bargieDevice.getExtension(), type);
        
        bargerCallSegment.setParent(callSegment);
        
        logger.debug("Marking call segment {} as a barger to extension {} with talk type {}", callSegment, bargieDevice.getExtension(), type);
        
        callSegment.setExtendedCallSegment(bargerCallSegment);
    }
    
    /**
     * Clears whatever extended segment is set, whichever kind it is.
     */
    private void asteriskChannelLeaveBarge(AsteriskChannel asteriskChannel) throws AsteriskDriverException {

        CallSegment callSegment = null;
        
        if((callSegment = getCallSegmentFromAsteriskChannel(asteriskChannel)) == null) throw new AsteriskDriverException(new StringBuilder("Failed to locate call segment for asterisk channel ").append(asteriskChannel).toString());
        
        logger.debug("Marking call segment {} as a no longer a barger", callSegment);
        
        callSegment.setExtendedCallSegment(null);
    }
    
    /**
     * The resolver is stored under the channel before resolve is called, so a listener fired from
     * within resolve can already find and remove it. Several resolvers can exist at once for one
     * channel.
     */
    private void launchChannelStreamResolver(AsteriskChannel asteriskChannel, ChannelStreamResolver.Type type, IChannelStreamResloveListener channelStreamResloveListener) {
                
        logger.debug("Launching channel stream resolver on channel {} with type {}", asteriskChannel, type);
        
        ChannelStreamResolver channelStreamResolver = new ChannelStreamResolver(type, channelStreamResloveListener); 
        
        Set<ChannelStreamResolver> channelResolvers = null;
        
        if((channelResolvers = this.channelStreamResolvers.get(asteriskChannel)) == null) {
            
            channelResolvers = new CopyOnWriteArraySet<ChannelStreamResolver>();
            
            this.channelStreamResolvers.put(asteriskChannel, channelResolvers);
        }
        
        channelResolvers.add(channelStreamResolver);

        channelStreamResolver.resolve(asteriskChannel);
    }
    
    /**
     * Destroys one resolver and drops the channel's entry once its set is empty, so
     * channelStreamResolvers never keeps an empty set.
     */
    private void destroyChannelStreamResolver(AsteriskChannel asteriskChannel, ChannelStreamResolver channelStreamResolver) {
        
        logger.debug("Destroying channel stream resolver for channel {} with type {}", asteriskChannel, channelStreamResolver.getType());
        
        channelStreamResolver.destroy();
        
        Set<ChannelStreamResolver> channelResolvers = null;
        
        if((channelResolvers = this.channelStreamResolvers.get(asteriskChannel)) != null) {
            
            channelResolvers.remove(channelStreamResolver);
            
            if(channelResolvers.isEmpty()) this.channelStreamResolvers.remove(asteriskChannel);
        }
    }
    
    /**
     * Removes the channel's entry whether or not it had any resolvers.
     */
    private void destroyChannelStreamResolvers(AsteriskChannel asteriskChannel) {
        
        logger.debug("Destroying all channel stream resolvers for channel {}", asteriskChannel);
        
        Set<ChannelStreamResolver> channelResolvers = null;
        
        if((channelResolvers = this.channelStreamResolvers.get(asteriskChannel)) != null) {
            
            for(ChannelStreamResolver channelStreamResolver : channelResolvers) {
                
                channelStreamResolver.destroy();
            }
        }
        
        this.channelStreamResolvers.remove(asteriskChannel);
    }
    
    /**
     * A bound extension's display name overrides the channel's caller id name. A device whose
     * extension is named Front Desk keeps Front Desk even if the channel reports another name;
     * with no device or no extension, the channel value is used.
     */
    private static void setCallerIdName(CallSegment callSegment, String newName) {
        
        if(callSegment.getDevice() != null && callSegment.getDevice().getExtension() != null) {
            
            callSegment.getCallerId().setName(callSegment.getDevice().getExtension().getDisplayName());
            
        }else {
            
            callSegment.getCallerId().setName(newName);
        }
    }
    
    /**
     * Same rule for numbers: the bound extension number wins, otherwise the channel's number is
     * used.
     */
    private static void setCallerIdNumber(CallSegment callSegment, String newNumber) {
        
        if(callSegment.getDevice() != null && callSegment.getDevice().getExtension() != null) {
            
            callSegment.getCallerId().setNumber(callSegment.getDevice().getExtension().getExtensionNumber());
            
        }else {
            
            callSegment.getCallerId().setNumber(newNumber);
        }
    }
    
    /**
     * Wraps an asterisk-java SetVarAction for one channel in a ManagerMessageRequest addressed by
     * server hash id. It sends the request through the request client with null as the third
     * argument, and nothing here waits for or inspects a result.
     */
    private void sendAsteriskSetVarAction(String asteriskServerHashId, String channelName, String variable, String value) {
    	
        SetVarAction setVarAction       = new SetVarAction();
        setVarAction.setChannel(channelName);
        setVarAction.setVariable(variable);
        setVarAction.setValue(value);
        
        ManagerMessageRequest request = new ManagerMessageRequest(asteriskServerHashId, setVarAction);
        
        asteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.proxy.asterisk.manageraction", request, null);
    }
    
    /**
     * Reads the saved hold time. A missing or empty value gives -1, and a non-numeric value throws
     * NumberFormatException from Long.parseLong into the calling resolve listener.
     */
    private long getHoldSaveTime(AsteriskChannel channel) {

        String value = channel.getVariableValue("c-x-3-operator-panel-hold-last-event-time");

        if (value == null || value.isEmpty()) {

            return -1;

        }

        return Long.parseLong(value);
    }
    
    /**
     * Sends a SetVar for the hold time variable with a null value on the given channel.
     */
    private void unsetHoldSaveTime(AsteriskChannel channel) throws Exception {
      
        sendAsteriskSetVarAction(channel.getAsteriskServerHashId(), channel.getName(), "c-x-3-operator-panel-hold-last-event-time", null);
    }
    
    /**
     * Called when a masquerade moves an original segment onto a channel that already had its own
     * segment; the replacement is the segment being parked in masqTransferCallSegmentMap.
     */
    public interface CallSegmentReplacementListener {
        
        public void callSegmentReplaced(CallSegment originalCallSegment, CallSegment replacementCallSegment);
    }

    public void addCallSegmentReplacementListener(CallSegmentReplacementListener listener) {
        
        this.callSegmentReplacementListeners.add(listener);
    }
    
    public void removeCallSegmentReplacementListener(CallSegmentReplacementListener listener) {
        
        this.callSegmentReplacementListeners.remove(listener);
    }
    
    /**
     * Each listener runs in its own try, so an exception from one is logged and the rest still
     * run.
     */
    private void fireCallSegmentReplacementListeners(CallSegment original, CallSegment replacingCallSegment) {
        
        for(CallSegmentReplacementListener listener : this.callSegmentReplacementListeners) {
            
            try {
                listener.callSegmentReplaced(original, replacingCallSegment);
            }catch(Exception t) {
                
                logger.error("Uncaught exception when firing a call segment replacement listener", t);
            }
        }
    }
    
    /**
     * Debug dump to standard error. It prints each model segment with its channel, then, for every
     * device with segments, each segment's device, channel, relationships and extended segment.
     */
    @SuppressWarnings("unused")
    private void printSegments(){
        System.err.println("----------------------");
        for(CallSegment cs : this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().getCallSegments()){
            System.err.println(cs+" bound to "+getAsteriskChannelFromCallSegment(cs));
        }
        for(Device device : this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().getDevices()){
            // Devices with no segments are skipped.
            if(device.getCallSegments().values().isEmpty()){
                continue;
            }
            
            System.err.println(new StringBuilder("Device: ").append(device.getName()).toString());
            
            for(CallSegment cs : device.getCallSegments()){
                System.err.println(new StringBuilder("------").append(cs).toString());
                System.err.println(new StringBuilder("Device:").append(cs.getDevice()).toString());
                System.err.println(new StringBuilder("Asterisk Channel: ").append(getAsteriskChannelFromCallSegment(cs)).toString());
                System.err.println(new StringBuilder("Linked Call Segment:").append(cs.getLinkedCallSegment()).toString());
                System.err.println(new StringBuilder("Dialing To Call Segment:").append(cs.getDialingToCallSegments()).toString());
                System.err.println(new StringBuilder("Dialing From Call Segment:").append(cs.getDialingFromCallSegment()).toString());
                System.err.println(new StringBuilder("Extended Call Segment:").append(cs.getExtendedCallSegment()).toString());
            }
        }
        System.err.println("----------------------");
    }
}
