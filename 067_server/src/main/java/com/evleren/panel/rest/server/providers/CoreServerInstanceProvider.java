/*
 * Serves the core server instances of one parent object as a JAX-RS sub-resource, where the parent
 * is either an Administrator (the servers it manages) or the ConfigurationModel (every server).
 * Reads come straight from the parent's indexed collection. Writes never change that collection
 * here: they build a request, send it through the RequestClient and block up to RESPONSE_TIMEOUT
 * for the Reply, and any exception carried in the reply becomes a logged 500. Under an
 * Administrator, POST and DELETE link or unlink an existing server by sending an edited copy of
 * the administrator. The license and managingAdministrators paths first resolve the instance by
 * id, then hand it to a child provider.
 */
package com.evleren.panel.rest.server.providers;

import com.evleren.panel.lib.admin.model.Administrator;
import com.evleren.panel.lib.admin.model.ConfigurationModel;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.request.admin.AdminEditRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerAddRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerDeleteRequest;
import com.evleren.panel.lib.admin.request.coreserver.CoreServerEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.rest.server.ServerRestResourceProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServerInstanceProvider {

	/**
	 * Milliseconds to wait on each reply future. If it expires, get throws TimeoutException, which
	 * the surrounding catch turns into a 500.
	 */
	private static final long RESPONSE_TIMEOUT = 5000L;
	
	private final RequestClient requestClient;
	/**
	 * Picks the branch in every method. Any type other than Administrator or ConfigurationModel
	 * gets a 500 on reads and a 405 on writes.
	 */
	private final Object parent;
	private static final Logger logger = LoggerFactory.getLogger(CoreServerInstanceProvider.class);
	
	public CoreServerInstanceProvider(RequestClient requestClient,
			Object parent) {
		this.requestClient = requestClient;
		this.parent = parent;
	}
	
	/**
	 * Returns a new list built from the map's values, so the response never holds the parent's
	 * collection itself.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public ArrayList<CoreServerInstance> getCoreServerInstances()
	{
		if(parent instanceof Administrator)
			return new ArrayList<>(((Administrator) parent).getManagedCoreServerInstances().values());
		else if(parent instanceof ConfigurationModel)
			return new ArrayList<>(((ConfigurationModel) parent).getCoreServerInstances().values());
		else
			throw new ResourceInternalServerException("No recognizable parent", Status.INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * Looks up the "id" index. Only the ConfigurationModel branch turns a miss into a 404; the
	 * Administrator branch returns the lookup result as is, which may be null.
	 */
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public CoreServerInstance getCoreServerInstance(@PathParam("id") String id)
	{
		if(parent instanceof Administrator)
			return ((Administrator) parent).getManagedCoreServerInstances().get("id", id);
		else if(parent instanceof ConfigurationModel)
		{
			CoreServerInstance coreServer = ((ConfigurationModel) parent).getCoreServerInstances().get("id", id);
			if(coreServer == null)
				throw new WebApplicationException("Not found.", new Exception("Test"), 404);
			return coreServer;
		}
		else
			throw new ResourceInternalServerException("No recognizable parent", Status.INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * Unlike the id lookup, both parent types answer an unknown slug with NOT_FOUND.
	 */
	@GET
	@Path("getBySlug/{slug}")
	@Produces(MediaType.APPLICATION_JSON)
	public CoreServerInstance getCoreServerInstanceBySlug(@PathParam("slug") String slug)
	{
		if(parent instanceof Administrator) {
			CoreServerInstance coreServer = ((Administrator) parent).getManagedCoreServerInstances().get("slug", slug); 
			if(coreServer == null) throw new ResourceInternalServerException("Failed to locate the core server with the given slug", Status.NOT_FOUND);
			else return coreServer;
		}
		else if(parent instanceof ConfigurationModel) {
			CoreServerInstance coreServer = ((ConfigurationModel) parent).getCoreServerInstances().get("slug", slug);
			if(coreServer == null) throw new ResourceInternalServerException("Failed to locate the core server with the given slug", Status.NOT_FOUND);
			else return coreServer;
		}
		else throw new ResourceInternalServerException("No recognizable parent", Status.INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * A sub-resource locator, with no HTTP method annotation, so JAX-RS routes the rest of the
	 * path into the returned LicenseInfoProvider. A null here can only come from the Administrator
	 * branch of the id lookup.
	 */
	@Path("{id}/license")
	public LicenseInfoProvider getLicenseInfo(@PathParam("id") String id)
	{
		CoreServerInstance coreServerInstance = getCoreServerInstance(id);
		if(coreServerInstance == null) return null;
		else return new LicenseInfoProvider(coreServerInstance, coreServerInstance.getLicenseInfo(), requestClient);
	}
	
	@Path("{id}/managingAdministrators")
	public AdministratorProvider getManagingAdministrators(@PathParam("id") String id)
	{
		CoreServerInstance coreServerInstance = getCoreServerInstance(id);
		if(coreServerInstance == null) return null;
		else return new AdministratorProvider(requestClient, coreServerInstance);
	}
	
	/**
	 * The body's id must parse as a UUID. A missing id makes UUID.fromString throw
	 * NullPointerException and "abc" makes it throw IllegalArgumentException; both give 422 before
	 * any parent check.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createNewCoreServerInstance(@Context UriInfo uriInfo, CoreServerInstance requestCoreServerInstance)
	{
		try {
			UUID.fromString(requestCoreServerInstance.getId());
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new WebApplicationException("Object id is not a valid UUID", 422);
		}
		if(parent instanceof ConfigurationModel)
		{
			ConfigurationModel configurationModel = (ConfigurationModel) parent;
			
			// Name and slug are both required on create, because forEdit is false.
			verifyCoreServerInstance(requestCoreServerInstance, false);
			
			// Both duplicate checks run against the local index before anything is sent, so a
			// reused id or slug gets 409 without contacting the manager.
			if(configurationModel.getCoreServerInstances().containsIndex("id", requestCoreServerInstance.getId()))
				throw new ResourceInternalServerException("A core server with the given id already exists", Status.CONFLICT);
			
			if(configurationModel.getCoreServerInstances().containsIndex("slug", requestCoreServerInstance.getSlug()))
				throw new ResourceInternalServerException("A core server with the given slug already exists", Status.CONFLICT);
			
			// Only slug and name are taken from the body. The Location URI below uses this new
			// object's id, not the id from the request.
			CoreServerInstance coreServerInstance = new CoreServerInstance(requestCoreServerInstance.getSlug(), requestCoreServerInstance.getName(), "", "");
			
			try
			{
				CoreServerAddRequest request = new CoreServerAddRequest(coreServerInstance);
				// No callback is given; the caller blocks on the future instead.
				Reply reply = requestClient.send("com.evleren.panel.server.core.manager", request, null).
						get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
				// Rethrowing the reply's exception sends remote failures into the same catch, so
				// they are logged and answered with 500.
				if(reply.getException() != null) throw reply.getException();
				
				URI uri = uriInfo.getAbsolutePathBuilder().path(coreServerInstance.getId()).
						build();
				
				return Response.created(uri).build();
			}
			catch (Exception e)
			{
				logger.error("Failed to create core server", e);
				throw new ResourceInternalServerException("Failed to create core server", Status.INTERNAL_SERVER_ERROR, e);
			}
		}
		else if(parent instanceof Administrator)
		{
			// Links an existing core server to this administrator. It answers 201 with a Location
			// built from the requested id, once the administrator edit has gone through.
			Administrator administrator = (Administrator) parent;
			updateAdministratorsCoreServers(administrator, requestCoreServerInstance.getId(), true);
			URI uri = uriInfo.getAbsolutePathBuilder().path(requestCoreServerInstance.getId()).
					build();
			return Response.created(uri).build();
		}
		else
			throw new ResourceInternalServerException("Cannot add core servers to this element", 405);
	}
	
	/**
	 * Under ConfigurationModel, an unknown id gets 404; otherwise a delete request carrying a
	 * one-element set is sent. Under Administrator, the server is only unlinked from that
	 * administrator.
	 */
	@DELETE
	@Path("{id}")
	public void removeCoreServer(@PathParam("id") String id)
	{
		if(parent instanceof ConfigurationModel)
		{
			ConfigurationModel configurationModel = (ConfigurationModel) parent;
			CoreServerInstance coreServerInstance = configurationModel.getCoreServerInstances().get("id", id);
			if(coreServerInstance == null)
				throw new ResourceInternalServerException("A core server with the given id does not exist", Status.NOT_FOUND);
			
			try
			{
				Set<CoreServerInstance> coreServerInstances = new HashSet<>();
				coreServerInstances.add(coreServerInstance);
				CoreServerDeleteRequest request = new CoreServerDeleteRequest(coreServerInstances);
				
				Reply reply = requestClient.send("com.evleren.panel.server.core.manager", request, null).
						get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
				if(reply.getException() != null) throw reply.getException();
			}
			catch (Exception e)
			{
				logger.error("Failed to remove core server", e);
				throw new ResourceInternalServerException("Failed to remove core server", Status.INTERNAL_SERVER_ERROR, e);
			}
		}
		else if(parent instanceof Administrator)
		{
			Administrator administrator = (Administrator) parent;
			updateAdministratorsCoreServers(administrator, id, false);
		}
		else
			throw new ResourceInternalServerException("Cannot remove core servers from this element", 405);
	}
	
	/**
	 * Editable only under ConfigurationModel. The id comes from the path and only the body's name
	 * is applied; the slug is not required or changed.
	 */
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateCoreServerInstance(@PathParam("id") String id, CoreServerInstance coreServerInstance)
	{
		if(parent instanceof ConfigurationModel)
		{
			ConfigurationModel configurationModel = (ConfigurationModel) parent;
			
			verifyCoreServerInstance(coreServerInstance, true);
			
			CoreServerInstance localCoreServerInstance = configurationModel.getCoreServerInstances().get("id", id);
			if(localCoreServerInstance == null)
				throw new ResourceInternalServerException("A core server with the given id does not exist", Status.NOT_FOUND);
			
			// The new name is set on the result of copy(), not on the indexed instance, and that
			// copy is sent in the edit request.
			localCoreServerInstance = localCoreServerInstance.copy();
			localCoreServerInstance.setName(coreServerInstance.getName());
			
			try
			{
				CoreServerEditRequest request = new CoreServerEditRequest(localCoreServerInstance);
				
				Reply reply = requestClient.send("com.evleren.panel.server.core.manager", request, null).
						get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
				
				if(reply.getException() != null) throw reply.getException();
			}
			catch (Exception e)
			{
				logger.error("Failed to update core server", e);
				throw new ResourceInternalServerException("Failed to update core server", Status.INTERNAL_SERVER_ERROR, e);
			}
		}
		else
		throw new ResourceInternalServerException("Cannot update core servers on this element", 405);
	}
	
	/**
	 * Rejects a null or empty name with 412. The slug gets the same check only when forEdit is
	 * false, that is, on create.
	 */
	private void verifyCoreServerInstance(CoreServerInstance coreServerInstance, boolean forEdit)
	{
		if(coreServerInstance.getName() == null || coreServerInstance.getName().equals(""))
			throw new ResourceInternalServerException("No name provided", Status.PRECONDITION_FAILED);
		
		if(forEdit == false)
		{
			if(coreServerInstance.getSlug() == null || coreServerInstance.getSlug().equals(""))
				throw new ResourceInternalServerException("No slug provided", Status.PRECONDITION_FAILED);
		}
	}
	
	/**
	 * Resolves the server from the global configuration model through the
	 * ServerRestResourceProvider singleton, so only a known server can be linked or unlinked (404
	 * otherwise). It then edits a copy of the administrator and sends it in an AdminEditRequest to
	 * a different destination from the core server requests.
	 */
	private void updateAdministratorsCoreServers(Administrator administrator, String coreServerId, boolean add)
	{
		CoreServerInstance coreServerInstance = ServerRestResourceProvider.getInstance().getConfigurationModelProvider().
				getConfigurationModel().getCoreServerInstances().get("id", coreServerId);
		if(coreServerInstance == null)
			throw new ResourceInternalServerException("A core server with the given id does not exist", Status.NOT_FOUND);
		
		administrator = administrator.copy();
		
		if(add)
		{
			// Adding a server already managed is a 409; removal runs without a membership check.
			if(administrator.getManagedCoreServerInstances().containsIndex("id", coreServerInstance.getId()))
				throw new ResourceInternalServerException("The specified core server is already a managed core server for the administrator", Status.CONFLICT);
			
			administrator.addManagedCoreServerInstance(coreServerInstance);
		}
		else
		{
			administrator.removeManagedCoreServerInstance(coreServerInstance);
		}
		
		try
		{
			AdminEditRequest request = new AdminEditRequest(administrator);
			
			Reply reply = requestClient.send("com.evleren.panel.server", request, null).
					get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			
			
			if(reply.getException() != null) throw reply.getException();
		}
		catch (Exception e)
		{
			logger.error("Failed to update administrator's managed core servers", e);
			throw new ResourceInternalServerException("Failed to update administrator's managed core servers", Status.INTERNAL_SERVER_ERROR, e);
		}
	}
}
