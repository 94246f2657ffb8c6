package com.evleren.panel.rest.asterisk.providers;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskCoreServerPropertiesEditRequest;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.asterisk.providers.agent.AsteriskCoreServerConfigVMAgentProvider;
import com.evleren.panel.rest.asterisk.providers.agent.AsteriskRecordingAgentProvider;
import com.evleren.panel.rest.asterisk.providers.agent.AsteriskVoicemailAgentProvider;
import com.evleren.panel.rest.asterisk.providers.conference.AsteriskConferenceRoomConfigProvider;
import com.evleren.panel.rest.asterisk.providers.extension.AsteriskExtensionConfigProvider;
import com.evleren.panel.rest.asterisk.providers.extension_group.AsteriskExtensionGroupConfigProvider;
import com.evleren.panel.rest.asterisk.providers.parkinglot.AsteriskParkingLotConfigProvider;
import com.evleren.panel.rest.asterisk.providers.pbxserver.AsteriskPBXServerConfigProvider;
import com.evleren.panel.rest.asterisk.providers.queue.AsteriskQueueConfigProvider;
import com.evleren.panel.rest.service.IRestService;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The asterisk core server config provider.  This class listens 
 * for the ConfigurationModel so that it can register itself as 
 * an asterisk resource.
 *
 */
public class AsteriskCoreServerConfigProvider implements ModelClient.ModelListener
{
   private static final Logger logger = LoggerFactory.getLogger(AsteriskCoreServerConfigProvider.class);
   private static final String REST_RESOURCE_ID = "asterisk";
   /**
    * Seconds to wait for the core server's reply in updateAsteriskConfigModel. A slower reply
    * times out and is reported as an internal server error.
    */
   private static final long REQUEST_TIMEOUT = 5;
   
   private IRestService restService;
   private ModelClient modelClient;
   private RequestClient requestClient;
   private ConfigurationModel configurationModel;
   /**
    * Both maps are keyed by core server id. Model callbacks write them while REST handlers read
    * them. A later model for the same server id replaces the earlier one.
    */
   private final Map<String, CoreServerConfigurationModel> coreConfigModels = new ConcurrentHashMap<>();
   private final Map<String, AsteriskConfigurationModel> configModels = new ConcurrentHashMap<>();

   public AsteriskCoreServerConfigProvider()
   {
   }

   /**
    * Provider for the given list of core servers, as AsteriskRestResourceProvider makes it.
    */
   public AsteriskCoreServerConfigProvider(ConfigurationModel configurationModel)
   {
      this.configurationModel = configurationModel;
   }
   
   public void setRestService(IRestService restService)
   {
      this.restService = restService;
   }
   
   public void setModelClient(ModelClient modelClient)
   {
      this.modelClient = modelClient;
   }
   
   public void setRequestClient(RequestClient requestClient)
   {
      this.requestClient = requestClient;
   }
   
   public void startup()
   {
      logger.info("Starting up");
      // Only this subscription is made at startup. The REST resource itself is registered later,
      // in modelAvailable, once the ConfigurationModel arrives.
      modelClient.addModelListener("com.evleren.panel.server.model.config", this);
   }
   
   public void shutdown()
   {
      logger.info("Shutting down");
      modelClient.removeModelListener("com.evleren.panel.server.model.config", this);
   }
   
   /**
    * Get a list of the asterisk configuration models
    * @return a list of the asterisk configuration models
    */
   @GET
   @Produces({ MediaType.APPLICATION_JSON })
   public ArrayList<AsteriskConfigurationModel> getAsteriskConfigurationModels()
   {
      ArrayList<AsteriskConfigurationModel> models = new ArrayList<AsteriskConfigurationModel> ();
      // configurationModel is non-null here because the resource is registered only after it is
      // set, and unregistered before it is cleared. A listed server whose Asterisk model has not
      // arrived yet adds a null entry.
      for(CoreServerInstance coreServerInstance : configurationModel.getCoreServerInstances())
      {
         models.add(getAsteriskConfigurationModel(coreServerInstance.getId()));
      }
      return models;
   }
   
   /**
    * Get the configuration model for the selected id
    * @param serverId the selected asterisk configuration id
    * @return the configuration model for the selected id
    */
   @GET
   @Path("{serverId}")
   @Produces({ MediaType.APPLICATION_JSON })
   public AsteriskConfigurationModel getAsteriskConfigurationModel(@PathParam("serverId")String serverId)
   {
      // make sure that the configurationModel has this server id
      if(configurationModel.getCoreServerInstances().containsIndex("id", serverId))
      {
         // An id that is known to the configuration but whose Asterisk model has not arrived
         // returns null rather than NOT_FOUND.
         try
         {
            //get the configuration model
            return this.configModels.get(serverId);
         }
         catch(Exception e)
         {
            throw new ResourceInternalServerException("Failed to get the Asterisk configuration model",
               Status.INTERNAL_SERVER_ERROR, e);
         }
      } else {
         throw new ResourceInternalServerException("Failed to locate the core server with the given id",
            Status.NOT_FOUND);
      }
   }
   
   /**
    * Get the pbx server config provider
    * @param serverId the selected asterisk configuration id
    * @return the PBX server config provider
    */
   @Path("{serverId}/pbxServers")
   public AsteriskPBXServerConfigProvider getAsteriskPBXServerConfigProvider(@PathParam("serverId")String serverId)
   {
      // Both lookups check the server id, so an unknown id gives NOT_FOUND before the sub-provider
      // is built. A new provider is created per request and holds the models cached at that
      // moment.
      return new AsteriskPBXServerConfigProvider(getCoreServerConfigurationModel(serverId), 
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }
   
   /**
    * Get the extension config provider
    * @param serverId the selected asterisk configuration id
    * @return the extension config provider
    */
   @Path("{serverId}/extensions")
   public AsteriskExtensionConfigProvider getAsteriskExtensionConfigProvider(@PathParam("serverId")String serverId)
   {
      return new AsteriskExtensionConfigProvider(getCoreServerConfigurationModel(serverId), 
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }
   
   /**
    * Get the queue config provider
    * @param serverId the selected asterisk configuration id
    * @return the queue config provider
    */
   @Path("{serverId}/queues")
   public AsteriskQueueConfigProvider getAsteriskQueueConfigProvider(@PathParam("serverId")String serverId)
   {
      return new AsteriskQueueConfigProvider(getCoreServerConfigurationModel(serverId), 
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }
   
   /**
    * Get the parkinglot config provider
    * @param serverId the selected asterisk configuration id
    * @return the parkinglot config provider
    */
   @Path("{serverId}/parkingLots")
   public AsteriskParkingLotConfigProvider getAsteriskParkingLotConfigurationProvider(@PathParam("serverId")String serverId)
   {
      return new AsteriskParkingLotConfigProvider(getCoreServerConfigurationModel(serverId), 
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }
   
   /**
    * Get the conferenceroom config provider
    * @param serverId the selected asterisk configuration id
    * @return the conferenceroom config provider
    */
   @Path("{serverId}/conferenceRooms")
   public AsteriskConferenceRoomConfigProvider getAsteriskConferenceRoomConfigProvider(@PathParam("serverId")String serverId)
   {
      return new AsteriskConferenceRoomConfigProvider(getCoreServerConfigurationModel(serverId), 
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }
   
   /**
    * Get the extension group provider
    * @param serverId the selected asterisk configuration id
    * @return the extension group provider
    */
   @Path("{serverId}/extensionGroups")
   public AsteriskExtensionGroupConfigProvider getAsteriskExtensionGroupConfigProvider(@PathParam("serverId")String serverId)
   {
      return new AsteriskExtensionGroupConfigProvider(getCoreServerConfigurationModel(serverId),
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }

   
   /**
    * Get the CoreServer Config voicemail agent provider
    * @param serverId the selected asterisk configuration id
    * @return the CoreServer Config voicemail agent provider
    */
   @Path("{serverId}/voicemailAgentIdentifiers")
   public AsteriskCoreServerConfigVMAgentProvider getAsteriskCoreServerConfigVMAgentProvider(@PathParam("serverId")String serverId)
   {
      return new AsteriskCoreServerConfigVMAgentProvider(getCoreServerConfigurationModel(serverId),
         getAsteriskConfigurationModel(serverId), this.requestClient);
   }

   
   /**
    * Get the asterisk global voicemail agent cluster provider
    * @return the asterisk global voicemail agent cluster provider
    */
   @Path("voicemailAgents")
   public AsteriskVoicemailAgentProvider getAsteriskVoicemailAgentProvider()
   {
      // This is not per server. The agent providers get the whole configuration model and the
      // model client.
      return new AsteriskVoicemailAgentProvider(this.configurationModel, this.modelClient,
         this.requestClient);
   }
   
   /**
    * Get the asterisk global recording agent cluster provider
    * @return the asterisk global recording agent cluster provider
    */
   @Path("recordingAgents")
   public AsteriskRecordingAgentProvider getAsteriskRecordingAgentProvider()
   {
      return new AsteriskRecordingAgentProvider(this.configurationModel, this.modelClient,
         this.requestClient);
   }
   
   /**
    * Update the selected configuration to the provided model
    * 
    * @param serverId the selected asterisk configuration id
    * @param model the configuration model with the updated values
    */
   @PUT
   @Path("{serverId}")
   @Consumes({ MediaType.APPLICATION_JSON })
   public void updateAsteriskConfigModel(@PathParam("serverId")String serverId,
      AsteriskConfigurationModel model)
   {
      // verify that the configuration model has the required values
      verifyAsteriskConfigModel(model);
      
      // Edit a copy so the cached model is never changed locally. Only the six fields below come
      // from the request body; every other field keeps its cached value.
      AsteriskConfigurationModel current = getAsteriskConfigurationModel(serverId);
      if(current == null)
      {
         throw new ResourceInternalServerException("The Asterisk configuration model for the given core server is not available",
            Status.NOT_FOUND);
      }
      AsteriskConfigurationModel temp = (AsteriskConfigurationModel)current.copy();
      //set the values
      temp.setPageStatusEnabled(model.isPageStatusEnabled());
      temp.setRingStatusEnabled(model.isRingStatusEnabled());
      temp.setOriginatingContext(model.getOriginatingContext());
      temp.setRedirectingContext(model.getRedirectingContext());
      temp.setMusicOnHoldClass(model.getMusicOnHoldClass());
      temp.setOriginateTimeout(model.getOriginateTimeout());
      try
      {
         // set up the request model
         AsteriskCoreServerPropertiesEditRequest request = 
            new AsteriskCoreServerPropertiesEditRequest(temp);
         
         // send the request and wait for a response
         Reply reply = requestClient.send("com.evleren.panel.server.core.asterisk.config.request" 
               + "-" + serverId, request, null).get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
         
         // if there was an exception, throw it
         if(reply.getException() != null)
         {
            // A failure reported by the server is rethrown so the catch below wraps it as a 500.
            throw reply.getException();
         }
      }
      catch(Exception e)
      {
         // Timeouts, interruptions and server-side failures all end up here and become
         // INTERNAL_SERVER_ERROR.
         logger.error("Failed to update asterisk configuration", e);
         throw new ResourceInternalServerException("Failed to update asterisk configuration",
            Status.INTERNAL_SERVER_ERROR, e);
      }
   }
   
   /**
    * Same rules as getAsteriskConfigurationModel: NOT_FOUND for an unknown id, and null if the
    * core model has not arrived yet.
    */
   private CoreServerConfigurationModel getCoreServerConfigurationModel(String serverId)
   {
      // make sure that the configurationModel has this server id
      if(this.configurationModel.getCoreServerInstances().containsIndex("id", serverId))
      {
         try
         {
            //get the configuration model
            return this.coreConfigModels.get(serverId);
         }
         catch(Exception e)
         {
            throw new ResourceInternalServerException("Failed to get the core server configuration model",
               Status.INTERNAL_SERVER_ERROR, e);
         }
      } else {
         throw new ResourceInternalServerException("Failed to locate the core server with the given id",
            Status.NOT_FOUND);
      }
   }
   
   /**
    * The two contexts must be non-null but may be empty. The music-on-hold class must be
    * non-empty. This runs before the server lookup, so a bad body gets PRECONDITION_FAILED even
    * for an unknown id.
    */
   private void verifyAsteriskConfigModel(AsteriskConfigurationModel model)
   {
      if(model.getOriginatingContext() == null)
      {
         throw new ResourceInternalServerException("No originatingContext provided",
            Status.PRECONDITION_FAILED);
      }
      if(model.getRedirectingContext() == null)
      {
         throw new ResourceInternalServerException("No redirectingContext provided",
            Status.PRECONDITION_FAILED);
      }
      if(model.getMusicOnHoldClass() == null || model.getMusicOnHoldClass().equals(""))
      {
         throw new ResourceInternalServerException("No musicOnHoldClass provided",
         Status.PRECONDITION_FAILED);
      }
   }
   
   @Override
   public void modelAvailable(String modelId, Model model)
   {
      // Dispatch by model type. The final branch casts anything else to
      // AsteriskConfigurationModel, so only these four types may be delivered to this listener.
      if(model instanceof ConfigurationModel)
      {
         this.configurationModel = (ConfigurationModel)model;
         
         //add model listeners for the configuration
         for(CoreServerInstance coreServerInstance : this.configurationModel.getCoreServerInstances())
         {
            // Subscribe to each core server's own config model topic. Models arriving there are
            // handled by the branches below.
            modelClient.addModelListener("com.evleren.panel.server.core.config.model" + "-" + 
               coreServerInstance.getId(), this);
         }
         
         // Registered last, after configurationModel is set and the per-server listeners are
         // added, so no request sees a null configuration.
         restService.registerResource(REST_RESOURCE_ID, this);
      }
      else if(model instanceof ConfigurationModelCollection)
      {
         ConfigurationModelCollection modelCollection = (ConfigurationModelCollection)model;
         // Ask the collection for the two typed models. They arrive back here and fill the maps by
         // server id.
         modelCollection.addModelListener(AsteriskConfigurationModel.class, this);
         modelCollection.addModelListener(CoreServerConfigurationModel.class, this);
      }
      else if(model instanceof CoreServerConfigurationModel)
      {
         CoreServerConfigurationModel coreModel = (CoreServerConfigurationModel)model;
         this.coreConfigModels.put(coreModel.getServerId(), coreModel);
      }
      else
      {
         AsteriskConfigurationModel asteriskModel = (AsteriskConfigurationModel)model;
         this.configModels.put(asteriskModel.getServerId(), asteriskModel);
      }
   }
   
   @Override
   public void modelUnavailable(String modelId, Model model)
   {
      if(model instanceof ConfigurationModel)
      {
         // Unregister first, so no REST request can run after configurationModel is set to null
         // below.
         restService.unregisterResource(REST_RESOURCE_ID);
         
         //remove model listeners to the configuration
         for(CoreServerInstance coreServerInstance : this.configurationModel.getCoreServerInstances())
         {
            modelClient.removeModelListener("com.evleren.panel.server.core.config.model" + "-" + 
               coreServerInstance.getId(), this);
         }
         
         this.configurationModel = null;
      }
      else if(model instanceof ConfigurationModelCollection)
      {
         ConfigurationModelCollection modelCollection = (ConfigurationModelCollection)model;
         
         modelCollection.removeModelListener(AsteriskConfigurationModel.class, this);
         modelCollection.removeModelListener(CoreServerConfigurationModel.class, this);
      }
      else if(model instanceof CoreServerConfigurationModel)
      {
         CoreServerConfigurationModel coreModel = (CoreServerConfigurationModel)model;
         // After removal, lookups for this server return null until a new model arrives.
         this.coreConfigModels.remove(coreModel.getServerId());
      }
      else
      {
         AsteriskConfigurationModel asteriskModel = (AsteriskConfigurationModel)model;
         this.configModels.remove(asteriskModel.getServerId());
      }
   }
}
