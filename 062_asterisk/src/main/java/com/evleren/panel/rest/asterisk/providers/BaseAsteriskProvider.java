/*
 * Gives the per-server Asterisk providers a shared base that keeps one server's Asterisk
 * configuration beside the core server model held by the parent. Each sendAndProcessRequest
 * overload prepends the fixed Asterisk config request channel and defers to the inherited overload
 * with the same extra arguments, so subclasses pass only the request and an optional id or
 * location.
 */
package com.evleren.panel.rest.asterisk.providers;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.core.BaseCoreServerProvider;

import java.net.URI;

import javax.ws.rs.core.Response;

/**
 * The base asterisk provider class.  This provider class extends 
 * the base core server manager provider.
 *
 */
public class BaseAsteriskProvider extends BaseCoreServerProvider
{
   /**
    * Can be null, because the provider factory methods pass whatever the per-server map holds, and
    * that map has no entry until the model arrives.
    */
   protected final AsteriskConfigurationModel asteriskConfigurationModel;
   
   public BaseAsteriskProvider(CoreServerConfigurationModel coreServer,
      AsteriskConfigurationModel asteriskConfigurationModel, RequestClient requestClient)
   {
      // The core server model and request client are handed to the parent, which does the sending.
      super(coreServer, requestClient);
      this.asteriskConfigurationModel = asteriskConfigurationModel;
   }
   
   protected Response sendAndProcessRequest(Request request)
   {
      return sendAndProcessRequest("com.evleren.panel.server.core.asterisk.config.request", request);
   }
   
   /**
    * The requestId is passed through unchanged to the inherited overload.
    */
   protected Response sendAndProcessRequest(Request request, int requestId)
   {
      return sendAndProcessRequest("com.evleren.panel.server.core.asterisk.config.request", 
         request, requestId);
   }
   
   protected Response sendAndProcessRequest(Request request, URI location)
   {
      return sendAndProcessRequest("com.evleren.panel.server.core.asterisk.config.request", 
         request, location);
   }
   
   protected Response sendAndProcessRequest(Request request, int requestId, URI location)
   {
      return sendAndProcessRequest("com.evleren.panel.server.core.asterisk.config.request", 
         request, requestId, location);
   }
}
