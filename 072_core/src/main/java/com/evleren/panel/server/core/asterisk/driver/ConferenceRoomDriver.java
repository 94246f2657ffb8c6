/*
 * Keeps the PBX model's conference rooms in step with Asterisk. Each conference-room configuration
 * becomes a ConferenceRoom in the PBX model, and a live Asterisk conference room whose name equals
 * a configuration's identifier is bound to that ConferenceRoom. Inner listener classes receive
 * collection and property events from the Asterisk room manager, the configuration model, each
 * bound live room and each user, and pass them to the private methods. While a room is bound,
 * every user in it gets a ConferenceRoomCallSegment attached to the call segment of its channel;
 * LOCAL channels are first resolved through their link. Paired concurrent maps hold each binding
 * in both directions and are written and cleared together, and license changes switch the PBX
 * model's conference-room flag.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserConfRoomConfiguration;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoom;
import com.evleren.panel.lib.asterisk.model.AsteriskConferenceRoomUser;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ConferenceRoom;
import com.evleren.panel.lib.pbx.model.ConferenceRoomCallSegment;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the license listener so each license change recomputes whether conference rooms are
 * enabled. All state lives in the maps declared below, and each forward map has a reverse partner
 * that is updated alongside it.
 */
public class ConferenceRoomDriver implements CoreServerLicenseService.LicenseListener
{
   // *	Conference Room Driver
   
   private class ConferenceRoomUserStreamResolveListener implements com.evleren.panel.server.core.asterisk.driver
                                                                      .IChannelStreamResloveListener
   {
      // *	Conference Room User Stream Resolve Listener
      
      private final AsteriskConferenceRoom asteriskConferenceRoom;
      /**
       * The room and user captured when the resolver is launched. The resolver callback only
       * supplies the resolved channel, so these two fields are what let the callback finish the
       * add.
       */
      private final AsteriskConferenceRoomUser asteriskConferenceRoomUser;
   
      // *** CONSTRUCTOR ***
      
      public ConferenceRoomUserStreamResolveListener(AsteriskConferenceRoom asteriskConferenceRoom,
                                                     AsteriskConferenceRoomUser asteriskConferenceRoomUser)
      {
         super();
         this.asteriskConferenceRoom = asteriskConferenceRoom;
         this.asteriskConferenceRoomUser = asteriskConferenceRoomUser;
      }
   
      // *** CHANNEL STREAM RESOLVE INTERFACE METHODS ***
      
      @Override
      public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel)
      {
         try
         {
            // Finishes the add with the channel the resolver reached through the link instead of
            // the user's LOCAL channel, so the call segment found belongs to that channel. The add
            // also destroys and unregisters the resolver that called back.
            ConferenceRoomDriver.this.doAddAsteriskConferenceRoomUserToAsteriskConferenceRoom(asteriskConferenceRoom,
                                                                                   asteriskConferenceRoomUser,
                                                                                   asteriskChannel);
         } catch(AsteriskDriverException e)
         {
            // The callback declares no checked exception, so the failure is only logged; the user
            // then has no call segment mapped, and later mute, talking or removal events for it
            // throw.
            logger.error("Failed to add asterisk conference room user to conference room", e);
         }
      }
   }
   
   /**
    * Watches the set of live Asterisk conference rooms, casting every event value to
    * AsteriskConferenceRoom. Only ADD and REMOVE are handled; other event types fall through the
    * switch and are ignored.
    */
   private class AsteriskConferenceRoomManagerCollectionListener implements CollectionChangeListener
   {
      // *	Asterisk Conference Room Manager Collection Listener
      
      public AsteriskConferenceRoomManagerCollectionListener()
      {
         super();
      }
   
      // *** COLLECTION CHANGE LISTENER INTERFACE INTERFACE METHODS ***
      
      @Override
      public void collectionChange(CollectionChangeEvent value)
      {
         switch(value.getType())
         {
            case ADD:
            {
               try
               {
                  // Every exception is caught here, including the one thrown when a matching
                  // configuration has no ConferenceRoom, and is logged rather than thrown out of
                  // the listener.
                  ConferenceRoomDriver.this.addAsteriskConferenceRoom((AsteriskConferenceRoom) value.getValue());
               } catch(Exception e)
               {
                  logger.error("Failed to add asterisk conference room", e);
               }
               break;
            }
            case REMOVE:
            {
               try
               {
                  // A live room that was never bound has no map entry and is ignored by the
                  // removal.
                  ConferenceRoomDriver.this.removeAsteriskConferenceRoom((AsteriskConferenceRoom) value.getValue());
               } catch(Exception e)
               {
                  logger.error("Failed to remove asterisk conference room", e);
               }
               break;
            }
         }
      }
   }
   
   /**
    * Attached to each bound live room by bindConferenceRoom. The event source is cast to the room
    * and the value to the user who joined or left.
    */
   private class AsteriskConferenceRoomCollectionListener implements CollectionChangeListener
   {
      // *	Asterisk Conference Room Collection Listener
      
      public AsteriskConferenceRoomCollectionListener()
      {
         super();
      }
      
      // *** COLLECTION CHANGE LISTENER INTERFACE INTERFACE METHODS ***
      
      @Override
      public void collectionChange(CollectionChangeEvent value)
      {
         switch(value.getType())
         {
            case ADD:
            {
               try
               {
                  // Only AsteriskDriverException is caught, so a ClassCastException from an
                  // unexpected source or value type leaves the listener uncaught.
                  ConferenceRoomDriver.this.addAsteriskConferenceRoomUserToAsteriskConferenceRoom((AsteriskConferenceRoom) value.getSource(),
                          (AsteriskConferenceRoomUser) value.getValue());
               } catch(AsteriskDriverException e)
               {
                  logger.error("Failed to add asterisk conference room user", e);
               }
               break;
            }
            case REMOVE:
            {
               try
               {
                  // Removal throws when the user never got a call segment mapped, for example a
                  // LOCAL user whose link never resolved; that case ends up logged here.
                  ConferenceRoomDriver.this.removeAsteriskConferenceRoomUserFromAsteriskConferenceRoom((AsteriskConferenceRoom) value.getSource(),
                          (AsteriskConferenceRoomUser) value.getValue());
               } catch(AsteriskDriverException e)
               {
                  logger.error("Failed to remove asterisk conference room user", e);
               }
               break;
            }
         }
      }
   }
   
   /**
    * One shared instance is attached to each user in doAdd and detached on removal. It forwards
    * only changes to the muted and talking properties.
    */
   private class AsteriskAsteriskConferenceRoomUserPropertyListener implements PropertyChangeListener
   {
      // *	Conference Room User Property Listener
      
      public AsteriskAsteriskConferenceRoomUserPropertyListener()
      {
         super();
      }
   
      // *** PROPERTY CHANGE LISTENER INTERFACE METHODS ***
      
      @Override
      public void propertyChange(PropertyChangeEvent value)
      {
         // Property names are matched exactly, and any other property is ignored. The new value is
         // unboxed into a boolean parameter, so a null value raises NullPointerException, which
         // the AsteriskDriverException catch does not cover.
         if(value.getPropertyName().equals("muted")) //TODO use resource string
         {
            try
            {
               ConferenceRoomDriver.this.updateAsteriskConferenceRoomUserMutedState((AsteriskConferenceRoomUser) value.getSource(),
                                                                             (Boolean) value.getNewValue());
            } catch(AsteriskDriverException e)
            {
               logger.error("Failed to update asterisk conference room user mute state", e);
            }       
         }
         else if(value.getPropertyName().equals("talking")) //TODO use resource string
         {
            try
            {
               // Same handling as the muted branch, but it writes the talking state onto the
               // extended segment.
               ConferenceRoomDriver.this.updateAsteriskConferenceRoomUserTalkingState((AsteriskConferenceRoomUser) value.getSource(),
                                                                            (Boolean) value.getNewValue());
            } catch(AsteriskDriverException e)
            {
               logger.error("Failed to update asterisk conference room user mute state", e);
            } 
         }
      }
   }
   
   /**
    * Listens to the "confRoom" collection of the configuration model. ADD creates and possibly
    * binds a ConferenceRoom, and REMOVE unbinds it and deletes it.
    */
   private class AsteriskConfRoomConfigurationCollectionListener implements CollectionChangeListener
   {
      // *	Conference Room Configuration Collection Listener
      
      public AsteriskConfRoomConfigurationCollectionListener()
      {
         super();
      }
      
      // *** COLLECTION CHANGE LISTENER INTERFACE METHODS ***
      
      @Override
      public void collectionChange(CollectionChangeEvent value)
      {
         switch(value.getType())
         {
            case ADD:
            {
               // Added a conference room configuration to the asterisk model
               try
               {
                 // If the add fails before its maps are filled, a live room named after this
                 // configuration later makes addAsteriskConferenceRoom throw, because the
                 // configuration is found but no ConferenceRoom is.
                 ConferenceRoomDriver.this.addAsteriskConfRoomConfiguration((AsteriskConfRoomConfiguration) value.getValue());
               } catch(Exception e)
               {
                  logger.error("Failed to add asterisk conf room configuration", e);
               }
               break;
            }
            case REMOVE:
            {
               // Removed a conference room configuration from the asterisk model
               try
               {
                  // Removal also unbinds any live room from the conference room and removes the
                  // room from the PBX model.
                  ConferenceRoomDriver.this.removeAsteriskConfRoomConfiguration((AsteriskConfRoomConfiguration) value.getValue());
               } catch(Exception e)
               {
                  logger.error("Failed to remove asterisk conf room configuration", e);
               }
               break;
            }
         }
      }
   }
   
   /**
    * Registered only for the "name" property, so no name check is needed. The new value becomes
    * the ConferenceRoom's display name.
    */
   private class AsteriskConfRoomConfigurationNamePropertyListener implements PropertyChangeListener
   {
      // *	Conference Room Configuration Name Property Listener
      
      public AsteriskConfRoomConfigurationNamePropertyListener()
      {
         super();
      }
   
      // *** PROPERTY CHANGE LISTENER INTERFACE METHODS ***
      
      @Override
      public void propertyChange(PropertyChangeEvent value)
      {
         // The name of the conference room configuration has been changed
         try
         {
            ConferenceRoomDriver.this.updateAsteriskConfRoomConfigurationDisplayName((AsteriskConfRoomConfiguration) value.getSource(),
                    (String) value.getNewValue());
         } catch(Exception e)
         {
            logger.error("Failed to update asterisk conf room configuration display name", e);
         }
      }
   }
   
   /**
    * Registered only for the "identifier" property. A change rebuilds the ConferenceRoom, because
    * the match with a live room is made on the identifier.
    */
   private class AsteriskConfRoomConfigurationIdentifierPropertyListener implements PropertyChangeListener
   {
      // *	Conference Room Configuration Identifier Property Listener
      
      public AsteriskConfRoomConfigurationIdentifierPropertyListener()
      {
         super();
      }
   
      // *** PROPERTY CHANGE LISTENER INTERFACE METHODS ***
      
      @Override
      public void propertyChange(PropertyChangeEvent value)
      {
         try
         {
            ConferenceRoomDriver.this.updateAsteriskConfRoomConfigurationIdentifier((AsteriskConfRoomConfiguration) value.getSource(),
                                                                                    (String) value.getNewValue());
         } catch(Exception e)
         {
            logger.error("Failed to update asterisk conf room configuration identifier", e);
         }
      }
   }
   
   /**
    * Registered only for the "destinationExtension" property. The new value becomes the
    * ConferenceRoom's dial string.
    */
   private class AsteriskConfRoomConfigDestExtenPropertyListener implements PropertyChangeListener
   {
      // *	Conference Room Configuration Dest Exten Property Listener
      
      public AsteriskConfRoomConfigDestExtenPropertyListener()
      {
         super();
      }
   
      // *** PROPERTY CHANGE LISTENER INTERFACE METHODS ***
      
      @Override
      public void propertyChange(PropertyChangeEvent value)
      {
         try
         {
            ConferenceRoomDriver.this.updateAsteriskConfRoomConfigurationDestinationExtension((AsteriskConfRoomConfiguration) value.getSource(),
                                                                                              (String) value.getNewValue());
         } catch(Exception e)
         {
            logger.error("Failed to update asterisk conf room configuration destination extension", e);
         }
      }
   }
   
   /**
    * Gives access to the Asterisk manager, configuration manager, PBX model, license service and
    * call segment driver used throughout.
    */
   private final AsteriskDriver asteriskDriver;
   /**
    * This map and the next form a pair: a live room and the PBX ConferenceRoom bound to it.
    * bindConferenceRoom and unbindConferenceRoom are the only writers, and each touches both maps.
    */
   private final Map<AsteriskConferenceRoom, ConferenceRoom> asteriskConferenceRoomToConferenceRoomMap;
   private final Map<ConferenceRoom, AsteriskConferenceRoom> conferenceRoomToAsteriskConferenceRoomMap;
   /**
    * Resolvers still waiting on a LOCAL user's link. An entry is put before resolving starts and
    * removed when the user is added or removed.
    */
   private final Map<AsteriskConferenceRoomUser, ChannelStreamResolver> asteriskConferenceRoomUserStreamResolvers;
   /**
    * This map and the next pair a user with the call segment of its channel, or of the resolved
    * channel for a LOCAL user. doAdd fills them, and the mute, talking and removal steps read
    * them.
    */
   private final Map<AsteriskConferenceRoomUser, CallSegment> asteriskConferenceRoomUserCallSegmentMap;
   private final Map<CallSegment, AsteriskConferenceRoomUser> callSegmentToAsteriskConferenceRoomUserMap;
   /**
    * This map and the next pair a configuration with the ConferenceRoom built from it. The pair
    * exists from the configuration's add to its removal, whether or not a live room is bound.
    */
   private final Map<ConferenceRoom, AsteriskConfRoomConfiguration> conferenceRoomToAsteriskConferenceRoomConfigurationMap;
   private final Map<AsteriskConfRoomConfiguration, ConferenceRoom> asteriskConferenceRoomConfigurationToConferenceRoomMap;
   /**
    * User-created configurations keyed by identifier, so addAsteriskConferenceRoom can match a
    * live room by name when the configuration model has no such entry.
    */
   private final Map<String, AsteriskUserConfRoomConfiguration> userCreatedConferenceRooms;
   /**
    * Latest license received. It is null until licenseModified first runs, and a null license
    * counts as conference rooms disabled.
    */
   private LicenseInfo license;
   /**
    * Listener instances are created once and reused, so each remove call detaches exactly the
    * instance that was attached.
    */
   private final AsteriskConferenceRoomManagerCollectionListener asteriskConferenceRoomManagerCollectionListener;
   private final AsteriskConferenceRoomCollectionListener asteriskConferenceRoomCollectionListener;
   private final AsteriskAsteriskConferenceRoomUserPropertyListener asteriskAsteriskConferenceRoomUserPropertyListener;
   private final AsteriskConfRoomConfigurationCollectionListener asteriskConfRoomConfigurationCollectionListener;
   private final AsteriskConfRoomConfigurationIdentifierPropertyListener asteriskConfRoomConfigurationIdentifierPropertyListener;
   private final AsteriskConfRoomConfigurationNamePropertyListener asteriskConfRoomConfigurationNamePropertyListener;
   private final AsteriskConfRoomConfigDestExtenPropertyListener asteriskConfRoomConfigDestExtenPropertyListener;
   
   private static Logger logger;
   
   static
   {
      logger = LoggerFactory.getLogger(ConferenceRoomDriver.class);
   }
   
   public ConferenceRoomDriver(AsteriskDriver asteriskDriver)
   {
      // *** CONSTRUCTOR ***
      
      super();
      this.asteriskDriver = asteriskDriver;
      // ConcurrentHashMap lets several listener callbacks read and write at once. It rejects null
      // keys and values, so putting a null identifier or segment throws NullPointerException.
      this.asteriskConferenceRoomToConferenceRoomMap = new ConcurrentHashMap<>();
      this.conferenceRoomToAsteriskConferenceRoomMap = new ConcurrentHashMap<>();
      this.asteriskConferenceRoomUserStreamResolvers = new ConcurrentHashMap<>();
      this.asteriskConferenceRoomUserCallSegmentMap = new ConcurrentHashMap<>();
      this.callSegmentToAsteriskConferenceRoomUserMap = new ConcurrentHashMap<>();
      this.conferenceRoomToAsteriskConferenceRoomConfigurationMap = new ConcurrentHashMap<>();
      this.asteriskConferenceRoomConfigurationToConferenceRoomMap = new ConcurrentHashMap<>();
      this.userCreatedConferenceRooms = new ConcurrentHashMap<>();
      this.asteriskConferenceRoomManagerCollectionListener = new AsteriskConferenceRoomManagerCollectionListener();
      this.asteriskConferenceRoomCollectionListener = new AsteriskConferenceRoomCollectionListener();
      this.asteriskAsteriskConferenceRoomUserPropertyListener = new AsteriskAsteriskConferenceRoomUserPropertyListener();
      this.asteriskConfRoomConfigurationCollectionListener = new AsteriskConfRoomConfigurationCollectionListener();
      this.asteriskConfRoomConfigurationIdentifierPropertyListener = new AsteriskConfRoomConfigurationIdentifierPropertyListener();
      this.asteriskConfRoomConfigurationNamePropertyListener = new AsteriskConfRoomConfigurationNamePropertyListener();
      this.asteriskConfRoomConfigDestExtenPropertyListener = new AsteriskConfRoomConfigDestExtenPropertyListener();
      // Registration comes after every map and listener field is set, so any event delivered
      // through these registrations finds them initialized.
      this.asteriskDriver.getAsteriskManager().getAsteriskConferenceRoomManager().addCollectionChangeListener(this.asteriskConferenceRoomManagerCollectionListener);
      this.asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager().getConfigurationModel().addCollectionChangeListener("confRoom",
                                                                                                   this.asteriskConfRoomConfigurationCollectionListener); //TODO Use resource string
      // The PBX model's conference-room flag is written only from licenseModified, through
      // updateConferenceRoomLicense.
      this.asteriskDriver.getAsteriskManager().getLicenseService().addLicenseListener(this);
   }
   
   // *** GETTERS/SETTERS ***
   
   public ConferenceRoom getConferenceRoomFromAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom)
   {
      // *	Get Conference Room From Asterisk Conference Room
      
      return this.asteriskConferenceRoomToConferenceRoomMap.get(asteriskConferenceRoom);
   }
   
   /**
    * Returns null once the configuration has been removed, or for a room this driver did not
    * build.
    */
   public AsteriskConfRoomConfiguration getAsteriskConfRoomConfigurationFromConferenceRoom(ConferenceRoom conferenceRoom)
   {
      // *	Get Asterisk Conference Room Configuration From Conference Room
      
      return this.conferenceRoomToAsteriskConferenceRoomConfigurationMap.get(conferenceRoom);
   }
   
   /**
    * Returns null while the conference room is not bound to a live Asterisk room.
    */
   public AsteriskConferenceRoom getAsteriskConferenceRoomFromConferenceRoom(ConferenceRoom conferenceRoom)
   {
      // *	Get Asterisk Conference Room From Conference Room
      
      return this.conferenceRoomToAsteriskConferenceRoomMap.get(conferenceRoom);
   }
   
   /**
    * Returns null until doAdd has mapped the segment, and again after the user leaves.
    */
   public AsteriskConferenceRoomUser getAsteriskConferenceRoomUserFromCallSegment(CallSegment callSegment)
   {
      // *	Get Asterisk Conference Room User From Call Segment
      
      return this.callSegmentToAsteriskConferenceRoomUserMap.get(callSegment);
   }
   
   /**
    * Walks from the license to the "asterisk" module to its "conference_rooms" property, and any
    * missing step leaves the flag false. Boolean.parseBoolean accepts "true" in any letter case,
    * so "TRUE" enables conference rooms while "yes" or "1" disables them.
    */
   private void updateConferenceRoomLicense()
   {
      boolean conferenceRoomsEnabled = false;
      if(this.license != null)
      {
         // The module list is queried with the key "moduleId" and the value "asterisk".
         ModuleLicenseInfo asteriskModuleLicense = (ModuleLicenseInfo) this.license.getModuleLicenses().get("moduleId", "asterisk"); //TODO Use resource string
         if(asteriskModuleLicense != null)
         {
            ModuleLicensePropertyInfo conferenceRoomsProperty = (ModuleLicensePropertyInfo) asteriskModuleLicense.getProperties().get("key", "conference_rooms"); //TODO Use resource string
            if(conferenceRoomsProperty != null)
            {
               // A null property value parses to false as well.
               conferenceRoomsEnabled = Boolean.parseBoolean(conferenceRoomsProperty.getValue());
            }
         }
      }
    
      // Written on every call, including false when no license has arrived.
      this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().setEnableConferenceRooms(conferenceRoomsEnabled);
   }
      
   /**
    * Looks for the configuration whose identifier equals the live room's name, first in the
    * configuration model and then in the user-created map. For example, a live room named "sales"
    * with a configured identifier "sales" is bound to that configuration's ConferenceRoom. With no
    * match in either place, the live room is ignored and nothing is thrown.
    */
   private void addAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom) throws Exception
   {
      // *	Add Asterisk Conference Room To Conference Room
      
      AsteriskConfRoomConfiguration asteriskConfRoomConfiguration = null;
      // If a configuration element exists for this asterisk conference room then add it to the map
      if(((asteriskConfRoomConfiguration = this.asteriskDriver.getAsteriskManager().getAsteriskConfigurationManager()
              .getConfigurationModel().getConfRooms().get("identifier", asteriskConferenceRoom.getName())) != null) //TODO use resource string
              || (asteriskConfRoomConfiguration = this.userCreatedConferenceRooms.get(asteriskConferenceRoom.getName())) != null)
      {
         ConferenceRoom conferenceRoom = null;
         // A configuration found without its ConferenceRoom throws instead of binding.
         if((conferenceRoom = this.asteriskConferenceRoomConfigurationToConferenceRoomMap.get(asteriskConfRoomConfiguration)) == null)
         {
            throw new AsteriskDriverException("Failed to locate conference room bound to asterisk conference room configuration " + asteriskConfRoomConfiguration);
         }
         
         // Bind the conference room to this asterisk conference room
         this.bindConferenceRoom(asteriskConferenceRoom, conferenceRoom);
      }
   }
   
   /**
    * Only bound rooms are unbound. For a user-created configuration, unbinding also deletes the
    * configuration and its PBX conference room.
    */
   private void removeAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom) throws Exception
   {
      // *	Remove Asterisk Conference Room From Conference Room
      
      ConferenceRoom conferenceRoom = null;
      if((conferenceRoom = this.asteriskConferenceRoomToConferenceRoomMap.get(asteriskConferenceRoom)) != null)
      {
         // Un bind the conference room from this asterisk conference room
         this.unbindConferenceRoom(asteriskConferenceRoom, conferenceRoom);
      }
   }
   
   /**
    * A non-LOCAL channel is added at once. A LOCAL channel first goes through a LINK resolver and
    * is added from its callback, using the channel the resolver finds.
    */
   private void addAsteriskConferenceRoomUserToAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom,
                                                                      AsteriskConferenceRoomUser asteriskConferenceRoomUser)
                                                                      throws AsteriskDriverException
   {
      // *	Add Asterisk Conference Room User To Asterisk Conference Room
      
      // If this channel is a local channel then resolve it through its link
      if(asteriskConferenceRoomUser.getAsteriskChannel().getChannelTechnology().equals(AsteriskChannel.Technology.LOCAL))
      {
         // Create a channel stream resolve listener
         logger.debug("Launching channel stream resolver on channel {} with type {}",
                       asteriskConferenceRoomUser.getAsteriskChannel(),
                       ChannelStreamResolver.Type.LINK);
         ConferenceRoomUserStreamResolveListener conferenceRoomUserStreamResolveListener
                                            = this.new ConferenceRoomUserStreamResolveListener(asteriskConferenceRoom,
                                                                                               asteriskConferenceRoomUser);
         // Create a stream resolver
         ChannelStreamResolver channelStreamResolver
                                  = new ChannelStreamResolver(ChannelStreamResolver.Type.LINK,
                                                              conferenceRoomUserStreamResolveListener);
         
         // Stored before resolve starts, so that doAdd finds and destroys this resolver even if
         // the callback runs before resolve returns. It also lets a removal cancel a resolve that
         // is still pending.
         this.asteriskConferenceRoomUserStreamResolvers.put(asteriskConferenceRoomUser, channelStreamResolver);
         
         // Initiate stream resolve on the user's channel
         channelStreamResolver.resolve(asteriskConferenceRoomUser.getAsteriskChannel());
      }
      else
      {
         // The user's own channel is passed as the channel whose call segment is looked up.
         this.doAddAsteriskConferenceRoomUserToAsteriskConferenceRoom(asteriskConferenceRoom,
                                                                      asteriskConferenceRoomUser,
                                                                      asteriskConferenceRoomUser.getAsteriskChannel());
      }
   }
   
   /**
    * Attaches a ConferenceRoomCallSegment under the call segment of the given channel and adds
    * that call segment to the bound ConferenceRoom. The listener is attached first, and the
    * following steps can still throw after it is attached.
    */
   private void doAddAsteriskConferenceRoomUserToAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom,
                                                                        AsteriskConferenceRoomUser asteriskConferenceRoomUser,
                                                                        AsteriskChannel asteriskChannel)
                                                                        throws AsteriskDriverException
   {
      // *	Do Add Asterisk Conference Room User To Conference Room
      
      // Add a property listener to this conference room user
      asteriskConferenceRoomUser.addPropertyChangeListener(this.asteriskAsteriskConferenceRoomUserPropertyListener);
      
      // Find a stream resolver for this conference room user
      ChannelStreamResolver channelStreamResolver = null;
      // Only LOCAL users have an entry; once their link has resolved, the resolver has served its
      // purpose and is destroyed.
      if((channelStreamResolver = this.asteriskConferenceRoomUserStreamResolvers.get(asteriskConferenceRoomUser)) != null)
      {
         logger.debug("Destroying channel stream resolver for channel {} with type {}",
                 asteriskChannel,
                 channelStreamResolver.getType());
         
         // Destroy the channel stream resolver
         channelStreamResolver.destroy();
         // Remove the stream resolver from map
         this.asteriskConferenceRoomUserStreamResolvers.remove(asteriskConferenceRoomUser);
      }
      
      ConferenceRoom conferenceRoom = null;
      // Requires the live room to be bound already, which is why bindConferenceRoom fills its maps
      // before adding users.
      if((conferenceRoom = this.getConferenceRoomFromAsteriskConferenceRoom(asteriskConferenceRoom)) == null)
      {
         throw new AsteriskDriverException("Failed to locate conference room for asterisk conference room " + asteriskConferenceRoom);
      }

      // Find a call segment for the asterisk channel
      CallSegment callSegment = null;
      // For a LOCAL user, asteriskChannel is the resolved channel, so the segment found belongs to
      // that channel and not to the LOCAL channel.
      if((callSegment = asteriskDriver.getCallSegmentDriver().getCallSegmentFromAsteriskChannel(asteriskChannel)) == null)
      {
         throw new AsteriskDriverException("Failed to locate call segment for asterisk channel call" + asteriskChannel);
      }
      
      // Create a new call segment to update information about the call segment
      ConferenceRoomCallSegment conferenceRoomCallSegment = new ConferenceRoomCallSegment(conferenceRoom,
                                                                                          asteriskConferenceRoomUser.getEntryTime(),
                                                                                          asteriskConferenceRoomUser.isMuted(),
                                                                                          asteriskConferenceRoomUser.isTalking());
      // The extended segment carries the user's entry time and its mute and talking state at this
      // moment, under the channel's call segment as parent. Later changes arrive through the user
      // property listener.
      conferenceRoomCallSegment.setParent(callSegment);

      // Add to maps
      this.asteriskConferenceRoomUserCallSegmentMap.put(asteriskConferenceRoomUser, callSegment);
      // Both directions are written, so getAsteriskConferenceRoomUserFromCallSegment and the mute
      // and talking updates see the same pairing.
      this.callSegmentToAsteriskConferenceRoomUserMap.put(callSegment, asteriskConferenceRoomUser);
      
      // Set the extended call segment
      logger.debug("Setting conference room call segment {} on call segment {}", conferenceRoomCallSegment, callSegment);
      // Must come before any mute or talking update, since those throw unless the extended segment
      // is a ConferenceRoomCallSegment.
      callSegment.setExtendedCallSegment(conferenceRoomCallSegment);
      
      // Add the call segment to the conference room
      logger.debug("Adding call segment {} to conference room {}", callSegment, conferenceRoom);
      // The call segment joins the room only once its extended segment is set.
      conferenceRoom.addCallSegment(callSegment);
   }
   
   /**
    * Reverses doAdd: detaches the listener, cancels any pending resolver, drops the
    * user-to-segment pair, removes the segment from the room and clears its extended segment.
    */
   private void removeAsteriskConferenceRoomUserFromAsteriskConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom,
                                                                           AsteriskConferenceRoomUser asteriskConferenceRoomUser)
                                                                           throws AsteriskDriverException
   {
      // *	Remove Asterisk Conference Room User From Asterisk Conference Room
      
      // Remove the property listener from this conference room user
      asteriskConferenceRoomUser.removePropertyChangeListener(this.asteriskAsteriskConferenceRoomUserPropertyListener);
      
      // Find a stream resolver for this conference room user
      ChannelStreamResolver channelStreamResolver = null;
      // A LOCAL user who leaves before its link resolved has only a resolver; the resolver is
      // destroyed here, and the segment lookup below then throws, since no segment was ever
      // mapped.
      if((channelStreamResolver = this.asteriskConferenceRoomUserStreamResolvers.get(asteriskConferenceRoomUser)) != null)
      {
         logger.debug("Destroying channel stream resolver for channel {} with type {}",
                 asteriskConferenceRoomUser.getAsteriskChannel(),
                 channelStreamResolver.getType());
         
         // Destroy the channel stream resolver
         channelStreamResolver.destroy();
         // Remove the stream resolver from map
         this.asteriskConferenceRoomUserStreamResolvers.remove(asteriskConferenceRoomUser);
      }
      
      ConferenceRoom conferenceRoom = null;
      // Needs the room still bound, which is why unbindConferenceRoom removes users before it
      // clears the room maps.
      if((conferenceRoom = this.getConferenceRoomFromAsteriskConferenceRoom(asteriskConferenceRoom)) == null)
      {
         throw new AsteriskDriverException("Failed to locate conference room for asterisk conference room " + asteriskConferenceRoom);
      }
      
      // Find the call segment for this conference room user
      CallSegment callSegment = null;
      if((callSegment = this.asteriskConferenceRoomUserCallSegmentMap.get(asteriskConferenceRoomUser)) == null)
      {
         throw new AsteriskDriverException("Failed to locate call segment for asterisk conference room user "
                                           + asteriskConferenceRoomUser);
      }
      
      // remove from maps
      this.asteriskConferenceRoomUserCallSegmentMap.remove(asteriskConferenceRoomUser);
      // Clears both directions of the pair written in doAdd, so later mute or talking events for
      // this user fail the lookup.
      this.callSegmentToAsteriskConferenceRoomUserMap.remove(callSegment);
      
      logger.debug("Removing call segment {} from conference room {}", callSegment, conferenceRoom);
      // Remove the call segment from the conference room
      conferenceRoom.removeCallSegment(callSegment);
      
      // Remove the extended call segment
      logger.debug("Un-setting conference room call segment on call segment {}", callSegment);
      // Cleared after the segment has left the room, the reverse of the order used in doAdd.
      callSegment.setExtendedCallSegment(null);
   }
   
   private void updateAsteriskConferenceRoomUserMutedState(AsteriskConferenceRoomUser asteriskConferenceRoomUser,
                                                           boolean muted) throws AsteriskDriverException
   {
      // *	Update Asterisk Conference Room User Muted State
      
      // Find the call segment and extended call segment for this asterisk channel
      CallSegment callSegment = null;
      // The segment is taken from the map filled when the user was added, so LOCAL users use the
      // resolved channel's segment.
      if((callSegment = this.asteriskConferenceRoomUserCallSegmentMap.get(asteriskConferenceRoomUser)) == null)
      {
         throw new AsteriskDriverException("Failed to locate call segment for asterisk conference room user "
                                           + asteriskConferenceRoomUser);
      }
      
      // Any other extended segment type, or none at all (null fails instanceof), throws instead of
      // being changed.
      if((callSegment.getExtendedCallSegment()) instanceof ConferenceRoomCallSegment)
      {
         ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment) callSegment.getExtendedCallSegment();
         logger.debug("Setting the mute state on the extended call segment {} to {}",
                         conferenceRoomCallSegment, muted);
         // Set the muted state on the extended call segment
         conferenceRoomCallSegment.setMuted(muted);
      }
      else
      {
         throw new AsteriskDriverException("Extended call segment is of improper type");
      }
   }
   
   /**
    * Same lookup and type check as the muted update, but it sets the talking state.
    */
   private void updateAsteriskConferenceRoomUserTalkingState(AsteriskConferenceRoomUser asteriskConferenceRoomUser,
                                                             boolean talking) throws AsteriskDriverException
   {
      // *	Update Asterisk Conference Room User Talking State
      
      // Find the call segment and extended call segment for this asterisk channel
      CallSegment callSegment = null;
      if((callSegment = this.asteriskConferenceRoomUserCallSegmentMap.get(asteriskConferenceRoomUser)) == null)
      {
         throw new AsteriskDriverException("Failed to locate call segment for asterisk conference room user "
                                           + asteriskConferenceRoomUser);
      }
      
      if((callSegment.getExtendedCallSegment()) instanceof ConferenceRoomCallSegment)
      {
         ConferenceRoomCallSegment conferenceRoomCallSegment = (ConferenceRoomCallSegment) callSegment.getExtendedCallSegment();
         logger.debug("Setting the talking state on the extended call segment {} to {}",
                         conferenceRoomCallSegment, talking);
         // Set the talking state on the extended call segment
         conferenceRoomCallSegment.setTalking(talking);
      }
      else
      {
         throw new AsteriskDriverException("Extended call segment is of improper type");
      }
   }
   
   /**
    * Builds a ConferenceRoom from the configuration's name, identifier and destination extension,
    * marked user-generated when the configuration is an AsteriskUserConfRoomConfiguration. It
    * attaches one property listener each for identifier, name and destination extension.
    */
   private void addAsteriskConfRoomConfiguration(AsteriskConfRoomConfiguration asteriskConfRoomConfiguration)
                                                 throws Exception
   {
      // *	Add Asterisk Conf Room Configuration
      
      // Add the configuration property listeners
      asteriskConfRoomConfiguration.addPropertyChangeListener("identifier",
                                                              this.asteriskConfRoomConfigurationIdentifierPropertyListener);
      asteriskConfRoomConfiguration.addPropertyChangeListener("name",
                                                              this.asteriskConfRoomConfigurationNamePropertyListener);
      asteriskConfRoomConfiguration.addPropertyChangeListener("destinationExtension",
                                                              this.asteriskConfRoomConfigDestExtenPropertyListener);
      // Determine if this conference room is user generated or not
      boolean userGenerated = asteriskConfRoomConfiguration instanceof AsteriskUserConfRoomConfiguration;
      // Create the conference room
      ConferenceRoom conferenceRoom = new ConferenceRoom(asteriskConfRoomConfiguration.getName(),
                                                         asteriskConfRoomConfiguration.getIdentifier(),
                                                         asteriskConfRoomConfiguration.getDestinationExtension(),
                                                         userGenerated);
      conferenceRoom.setConfigurationId(asteriskConfRoomConfiguration.getId());
      // Add the conference room to the PBX model
      logger.debug("Creating conference room for asterisk conf room config {}", asteriskConfRoomConfiguration);
      // Added to the PBX model before the maps are filled and before any binding, so the room is
      // visible even with no live room.
      this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().addConferenceRoom(conferenceRoom);
      
      // Bind the conference room to the asterisk conference room config
      logger.debug("Binding conference room {} to asterisk conf room config {}",
                   conferenceRoom,
                   asteriskConfRoomConfiguration);
      // This pair is what addAsteriskConferenceRoom later uses to find the ConferenceRoom when a
      // matching live room appears.
      this.conferenceRoomToAsteriskConferenceRoomConfigurationMap.put(conferenceRoom,
                                                                      asteriskConfRoomConfiguration);
      this.asteriskConferenceRoomConfigurationToConferenceRoomMap.put(asteriskConfRoomConfiguration,
                                                                      conferenceRoom);
      
      // A live room whose name equals the identifier, if already present, is bound now; one that
      // appears later is bound by addAsteriskConferenceRoom.
      AsteriskConferenceRoom asteriskConferenceRoom = null;
      // If an asterisk conference room already exists for this configuration then bind them together
      if((asteriskConferenceRoom = this.asteriskDriver.getAsteriskManager().getAsteriskConferenceRoomManager()
                      .getAsteriskConferenceRooms().get("name", asteriskConfRoomConfiguration.getIdentifier())) != null) //TODO Use resource string
      {
         // Bind the conference room to this asterisk conference room
         this.bindConferenceRoom(asteriskConferenceRoom, conferenceRoom);
      }
   }
   
   private void removeAsteriskConfRoomConfiguration(AsteriskConfRoomConfiguration asteriskConfRoomConfiguration)
                                                    throws Exception
   {
      // *	Remove Asterisk Conf Room Configuration
      
      // Remove the configuration property listeners
      asteriskConfRoomConfiguration.removePropertyChangeListener("identifier",
              this.asteriskConfRoomConfigurationIdentifierPropertyListener);
      asteriskConfRoomConfiguration.removePropertyChangeListener("name",
              this.asteriskConfRoomConfigurationNamePropertyListener);
      asteriskConfRoomConfiguration.removePropertyChangeListener("destinationExtension",
              this.asteriskConfRoomConfigDestExtenPropertyListener);
      
      ConferenceRoom conferenceRoom = null;
      // Throws when the configuration was never added or has already been removed, after its
      // listeners are detached.
      if((conferenceRoom = this.asteriskConferenceRoomConfigurationToConferenceRoomMap.get(asteriskConfRoomConfiguration)) == null)
      {
         throw new AsteriskDriverException("Failed to locate conference room for asterisk conf room configuration " + asteriskConfRoomConfiguration);
      }
      
      // Un Bind the conference room from the asterisk conference room config
      logger.debug("UnBinding conference room {} from asterisk conf room config {}",
                   conferenceRoom,
                   asteriskConfRoomConfiguration);
      // Unbinding first takes every user's call segment out of the room.
      AsteriskConferenceRoom asteriskConferenceRoom = null;
      // Find the asterisk conference room bound to this conference
      if((asteriskConferenceRoom = this.conferenceRoomToAsteriskConferenceRoomMap.get(conferenceRoom)) != null)
      {
         // Un Bind the conference room from this asterisk conference room
         this.unbindConferenceRoom(asteriskConferenceRoom, conferenceRoom);
      }
      
      this.conferenceRoomToAsteriskConferenceRoomConfigurationMap.remove(conferenceRoom);
      // Trace for a user-created configuration bound to a live room: unbind calls
      // removeAsteriskUserConfRoomConfiguration, which runs this method again. That inner run
      // finds no bound live room, removes both map entries and removes the room from the PBX
      // model. Back in the outer run, this remove returns null, so the room is not removed from
      // the PBX model a second time.
      if(this.asteriskConferenceRoomConfigurationToConferenceRoomMap.remove(asteriskConfRoomConfiguration) == null)
      {
         // A user created configuration was already removed while unbinding
         return;
      }
      
      // Remove the conference room from the PBX model
      logger.debug("Removing conference room {}", conferenceRoom);
      this.asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel().removeConferenceRoom(conferenceRoom);
   }
   
   /**
    * The configuration goes into the user-created map only after the add succeeds, so a failed add
    * leaves no lookup entry for live rooms.
    */
   public void addAsteriskUserConfRoomConfiguration(AsteriskUserConfRoomConfiguration asteriskUserConfRoomConfiguration)
                                                    throws Exception
   {
      // *	Add Asterisk User Configuration
      
      logger.debug("Adding user conference room configuration {}", asteriskUserConfRoomConfiguration);
      // Add the configuration
      this.addAsteriskConfRoomConfiguration(asteriskUserConfRoomConfiguration);
      // Add the configuration to a user generated configuration map
      this.userCreatedConferenceRooms.put(asteriskUserConfRoomConfiguration.getIdentifier(), asteriskUserConfRoomConfiguration);
   }
   
   /**
    * Also reached from unbindConferenceRoom when the live room of a user-created configuration
    * goes away. The map entry is removed under the identifier the configuration holds at this
    * point.
    */
   public void removeAsteriskUserConfRoomConfiguration(AsteriskUserConfRoomConfiguration asteriskUserConfRoomConfiguration)
                                                       throws Exception
   {
      // *	Remove Asterisk User Configuration
      
      logger.debug("Removing user conference room configuration {}", asteriskUserConfRoomConfiguration);
      // Remove the configuration
      this.removeAsteriskConfRoomConfiguration(asteriskUserConfRoomConfiguration);
      // Remove the configuration from the user generated configuration map
      this.userCreatedConferenceRooms.remove(asteriskUserConfRoomConfiguration.getIdentifier());
   }
   
   /**
    * Only the display name changes; the ConferenceRoom and its bindings stay as they are.
    */
   private void updateAsteriskConfRoomConfigurationDisplayName(AsteriskConfRoomConfiguration asteriskConfRoomConfiguration,
                                                               String newDisplayName) throws Exception
   {
      // *	Update Asterisk Conf Room Configuration Display Name
      
      ConferenceRoom conferenceRoom = null;
      if((conferenceRoom = this.asteriskConferenceRoomConfigurationToConferenceRoomMap.get(asteriskConfRoomConfiguration))
              == null)
      {
         throw new AsteriskDriverException("Failed to locate conference room for asterisk conf room configuration "
                                           + asteriskConfRoomConfiguration);
      }
      
      logger.debug("Updating the display name to {} on conference room {}", newDisplayName, conferenceRoom);
      // Update the display name
      conferenceRoom.setDisplayName(newDisplayName);
   }
      
   /**
    * Rebuilds the room rather than editing it. Removal unbinds and drops the old ConferenceRoom,
    * and the add creates a new one and binds any live room named by the identifier the
    * configuration now holds.
    */
   private void updateAsteriskConfRoomConfigurationIdentifier(AsteriskConfRoomConfiguration asteriskConfRoomConfiguration,
                                                              String newIdentifire) throws Exception
   {
      // *	Update Asterisk Conf Room Configuration Identifier
      
      this.removeAsteriskConfRoomConfiguration(asteriskConfRoomConfiguration); // Un-binds
      // For a user-created configuration bound to a live room, the removal above already deleted
      // it through unbind, and this add creates its ConferenceRoom again.
      this.addAsteriskConfRoomConfiguration(asteriskConfRoomConfiguration); // Binds
      if(asteriskConfRoomConfiguration instanceof AsteriskUserConfRoomConfiguration)
      {
         // Re-key the user generated configuration under its new identifier
         this.userCreatedConferenceRooms.values().remove(asteriskConfRoomConfiguration);
         // Removing through values() drops the entry holding this configuration whatever key it
         // was stored under, so the old identifier no longer matches a live room. The put then
         // files the configuration under its current identifier.
         this.userCreatedConferenceRooms.put(asteriskConfRoomConfiguration.getIdentifier(),
                                             (AsteriskUserConfRoomConfiguration) asteriskConfRoomConfiguration);
      }
   }

   private void updateAsteriskConfRoomConfigurationDestinationExtension(AsteriskConfRoomConfiguration asteriskConfRoomConfiguration,
                                                                        String newDestExten) throws AsteriskDriverException
   {
      // *	Update Asterisk Conf Room Configuration Destination Extension
      
      ConferenceRoom conferenceRoom = this.asteriskConferenceRoomConfigurationToConferenceRoomMap.get(asteriskConfRoomConfiguration);
      // Throws when the configuration has no ConferenceRoom, for example after it has been
      // removed.
      if(conferenceRoom == null)
      {
         throw new AsteriskDriverException("Failed to locate conference room for asterisk conf room configuration "
                                           + asteriskConfRoomConfiguration);
      }
      
      logger.debug("Updating the dial number to {} on conference room {}", newDestExten, conferenceRoom);
      // Update the dial string
      conferenceRoom.setDialString(newDestExten);
   }
   
   /**
    * Order matters here. The listener is attached first so users joining afterwards are reported,
    * and both maps are filled before existing users are added, because doAdd looks up the
    * ConferenceRoom through the live room.
    */
   private void bindConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom,
                                   ConferenceRoom conferenceRoom) throws AsteriskDriverException
   {
      // *	Bind Conference Room To AsteriskConferenceRoom
      
      // Register a collection change listener for the conference room users
      asteriskConferenceRoom.addCollectionChangeListener(this.asteriskConferenceRoomCollectionListener);
      
      // Bind the asterisk conference room to the conference room
      logger.debug("Binding conference room {} to asterisk conference room {}", conferenceRoom, asteriskConferenceRoom);
      this.asteriskConferenceRoomToConferenceRoomMap.put(asteriskConferenceRoom, conferenceRoom);
      this.conferenceRoomToAsteriskConferenceRoomMap.put(conferenceRoom, asteriskConferenceRoom);
      
      // Users already in the live room are added one by one. A user that fails is logged, and the
      // remaining users are still added.
      for(AsteriskConferenceRoomUser asteriskConferenceRoomUser : asteriskConferenceRoom.getAsteriskConferenceRoomUsers().values())
      {
         try
         {
            this.addAsteriskConferenceRoomUserToAsteriskConferenceRoom(asteriskConferenceRoom, asteriskConferenceRoomUser);
         } catch(AsteriskDriverException e)
         {
            logger.error("Failed to add asterisk conference room user", e);
         }
      }
   }
   
   private void unbindConferenceRoom(AsteriskConferenceRoom asteriskConferenceRoom,
                                     ConferenceRoom conferenceRoom) throws AsteriskDriverException
   {
      // *	UnBind Conference Room From AsteriskConferenceRoom
      
      // Remove the collection change listener for the conference room users
      asteriskConferenceRoom.removeCollectionChangeListener(this.asteriskConferenceRoomCollectionListener);
      
      // Users are removed while the maps still hold the binding, since each removal looks up the
      // ConferenceRoom through them; a user that fails is logged and the loop continues.
      for(AsteriskConferenceRoomUser asteriskConferenceRoomUser : asteriskConferenceRoom.getAsteriskConferenceRoomUsers().values())
      {
         try
         {
            this.removeAsteriskConferenceRoomUserFromAsteriskConferenceRoom(asteriskConferenceRoom, asteriskConferenceRoomUser);
         } catch(AsteriskDriverException e)
         {
            logger.error("Failed to remove asterisk conference room user", e);
         }
      }
      
      // Un Bind the asterisk conference room from the conference room
      logger.debug("UnBinding conference room {} from asterisk conference room {}", conferenceRoom, asteriskConferenceRoom);
      this.asteriskConferenceRoomToConferenceRoomMap.remove(asteriskConferenceRoom);
      this.conferenceRoomToAsteriskConferenceRoomMap.remove(conferenceRoom);
      
      // Check to see if this is a user created conference room
      AsteriskConfRoomConfiguration conf = this.conferenceRoomToAsteriskConferenceRoomConfigurationMap.get(conferenceRoom);
      // The configuration pair is still present here because removeAsteriskConfRoomConfiguration
      // clears it only after unbinding. When this throws, the room maps have already been cleared.
      if(conf == null)
      {
         throw new AsteriskDriverException("Failed to locate asterisk conference room configuration for conference room " + conferenceRoom);
      }
      // A user-created room exists only as long as its live room: losing the live room deletes the
      // configuration and its PBX conference room, while a configured room stays in the PBX model
      // unbound.
      if(conf instanceof AsteriskUserConfRoomConfiguration)
      {
         try
         {
            this.removeAsteriskUserConfRoomConfiguration((AsteriskUserConfRoomConfiguration) conf);
         } catch(Exception e)
         {
            // The checked exception is wrapped so it fits this method's throws clause.
            throw new AsteriskDriverException(e);
         }
      }
   }
   
   // *** LICENSE LISTENER INTERFACE METHODS ***
   
   @Override
   public void licenseModified(LicenseInfo license)
   {
      // Received modified license, update conference room state
      this.license = license;
      // Each call recomputes the flag from scratch, so a license that lacks the property disables
      // conference rooms again.
      this.updateConferenceRoomLicense();
   }
}
