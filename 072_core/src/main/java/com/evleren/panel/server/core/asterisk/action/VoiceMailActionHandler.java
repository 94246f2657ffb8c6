/*
 * Serves voicemail requests on the core server. A dispatcher routes each request by its runtime
 * type to a private handler. Most handlers look up the requesting user, check a named permission,
 * and resolve the PBX voicemail to its Asterisk counterpart through the driver's voicemail driver.
 * They then send an Asterisk-level request on a topic built from the owning model's identifier and
 * wait up to five seconds for the reply. Lookup failures and remote or timeout errors come back
 * inside the typed reply as exceptions, while a denied permission gives a false reply. Marking
 * read or unread is a move between the INBOX and OLD folders, bracketed by a mark kept in the
 * voicemail driver.
 */
package com.evleren.panel.server.core.asterisk.action;

import com.evleren.panel.lib.admin.request.fileserver.FileServerTokenRequest;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailBox;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailModel;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailDeleteRequest;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailForwardRequest;
import com.evleren.panel.lib.asterisk.request.AsteriskVoiceMailMoveRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.model.VoiceMailFolder;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailDeleteReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailDeleteRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailForwardReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailForwardRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMarkRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMoveReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMoveRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMultiDeleteReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMultiDeleteRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoicemailTokenURLReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoicemailTokenURLRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VoiceMailActionHandler
{
	/**
	 * Milliseconds each handler waits on the Future of a remote reply; a slower reply makes get
	 * throw, and the surrounding catch turns that into a failed reply.
	 */
	private final static long RESPONSE_TIMEOUT	=	5000;
	/**
	 * Source of the request client, the voicemail driver and the model services; the next two
	 * fields are read once from its manager at construction.
	 */
	private final AsteriskDriver mainAsteriskDriver;
	private final CoreServerModel coreServerModel;
	private final CoreServerPermissionService permissionService;
	
	/**
	 * Caches the core server model and permission service at construction, so the driver's manager
	 * must already supply both; the PBX model is instead fetched on each use through getPbxModel.
	 */
	public VoiceMailActionHandler(AsteriskDriver mainAsteriskDriver)
	{
		this.mainAsteriskDriver	=	mainAsteriskDriver;
		this.coreServerModel	=	mainAsteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
		this.permissionService	=	mainAsteriskDriver.getAsteriskManager().getPermissionEngineService();
	}
	
	/**
	 * Looked up anew on every call rather than stored, so each handler sees whichever PBX model
	 * the service holds at that moment.
	 */
	private PBXModel getPbxModel()
	{
		return this.mainAsteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel();
	}
	
	/**
	 * Checks the six request types in a fixed order and casts to pick the matching private
	 * overload; a request of any other type yields null, so a caller can receive a null reply.
	 */
	public Reply handle(VoiceMailRequest request)
	{
		if (request instanceof VoiceMailDeleteRequest) return handle((VoiceMailDeleteRequest) request);
		if (request instanceof VoiceMailMultiDeleteRequest) return handle((VoiceMailMultiDeleteRequest) request);
		if (request instanceof VoiceMailMoveRequest) return handle((VoiceMailMoveRequest) request);
		if (request instanceof VoiceMailForwardRequest) return handle((VoiceMailForwardRequest) request);
		if (request instanceof VoiceMailMarkRequest) return handle((VoiceMailMarkRequest) request);
		if (request instanceof VoicemailTokenURLRequest) return handle((VoicemailTokenURLRequest) request);
		return null;
	}

	/**
	 * Steps run in the order user, permission, voicemail, Asterisk voicemail, remote delete, and
	 * the first failing step decides the reply. An unknown user is therefore reported as an
	 * exception before any permission check, and a denied user gets false without the voicemail
	 * being looked up.
	 */
	private VoiceMailDeleteReply handle(VoiceMailDeleteRequest request)
	{
		User requestingUser	=	this.coreServerModel.getUsers().get("id", request.getRequestingUserId());
		
		if (requestingUser == null)
		{
			return new VoiceMailDeleteReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));
		}
		
		if (!this.permissionService.can(requestingUser, "voicemailDelete"))
		{
			return new VoiceMailDeleteReply(false);
		}
	
		VoiceMail voicemail	=	this.getPbxModel().getVoiceMail().get("id", request.getVoiceMailId());
		if (voicemail == null)
		{
			return new VoiceMailDeleteReply(new ActionException("Failed to locate voicemail with id: " + request.getVoiceMailId()));
		}
	
		AsteriskVoiceMail asteriskVoiceMail	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail);
		if (asteriskVoiceMail == null)
		{
			return new VoiceMailDeleteReply(new ActionException("Failed to locate the asterisk voice mail for the voice mail"));
		}
		
		// The request topic is suffixed with the identifier of the model that owns the voicemail's
		// context, reached through folder, box and context; this chain is walked outside the try
		// block, so an exception here is not turned into a reply.
		String agentIdentifier	=	asteriskVoiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getModel().getIdentifier();
		AsteriskVoiceMailDeleteRequest asteriskVoiceMailDeleteRequest	=	new AsteriskVoiceMailDeleteRequest(asteriskVoiceMail);
	
		try
		{
			Future<Reply> response	=	this.mainAsteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.asterisk.voicemail.request-" + agentIdentifier, asteriskVoiceMailDeleteRequest, null);
			// Blocks the calling thread for at most RESPONSE_TIMEOUT milliseconds.
			Reply reply	=	response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			// A reply that arrives but carries an exception is rethrown as an ActionException
			// wrapping its cause, so the catch below reports remote and local failures the same
			// way.
			if (reply.getException() != null)
			{
				throw new ActionException(reply.getException().getCause());
			}
		}
		catch (Exception e)
		{
			// Receives send failures, interruption, timeout and the rethrown remote error alike.
			return new VoiceMailDeleteReply(e);
		}
		
		return new VoiceMailDeleteReply(true);
	}

	/**
	 * Deletes each id on its own, so one failure does not stop the rest. The user and permission
	 * checks apply to the whole batch, and when either fails the handler returns a
	 * VoiceMailDeleteReply.
	 */
	private Reply handle(VoiceMailMultiDeleteRequest request)
	{
		User requestingUser		=	this.coreServerModel.getUsers().get("id", request.getRequestingUserId());
		
		if (requestingUser == null)
		{
			return new VoiceMailDeleteReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));
		}
		
		if (!this.permissionService.can(requestingUser, "voicemailDelete"))
		{
			return new VoiceMailDeleteReply(false);
		}
	
		// Maps each requested id to its failure, or to null on success. An empty id list gives an
		// empty map, and a duplicate id is processed again, with its later result overwriting the
		// earlier one.
		Map<String, Exception> results	=	new HashMap<String, Exception>();
		
		for (String voicemailId : request.getVoicemailIds())
		{
			VoiceMail voicemail	=	this.getPbxModel().getVoiceMail().get("id", voicemailId);
			
			if (voicemail == null)
			{
				results.put(voicemailId, new ActionException("Failed to locate voicemail with id: " + voicemailId));
				// Skips the remaining steps for this id only; the if/else below does the same for
				// a missing Asterisk voicemail.
				continue;
			}
			
			AsteriskVoiceMail asteriskVoiceMail	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail);
			
			if (asteriskVoiceMail == null)
			{
				results.put(voicemailId, new ActionException("Failed to locate the asterisk voice mail for the voice mail"));
			}
		
			else
			{
				String agentIdentifier	=	asteriskVoiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getModel().getIdentifier();
				AsteriskVoiceMailDeleteRequest asteriskVoiceMailDeleteRequest	=	new AsteriskVoiceMailDeleteRequest(asteriskVoiceMail);
			
				try
				{
					Future<Reply> response	=	this.mainAsteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.asterisk.voicemail.request-" + agentIdentifier, asteriskVoiceMailDeleteRequest, null);
					Reply reply	=	response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
					
					if (reply.getException() != null)
					{
						results.put(voicemailId, new ActionException(reply.getException().getCause()));
					}
					
					else{
						// Success is stored as a null value, so a key present with null means
						// deleted, which differs from an id absent from the map.
						results.put(voicemailId, null);
					}
					
				}
				catch (Exception e)
				{
					// The remote calls run one after another, so when every id times out the loop
					// blocks for about n times RESPONSE_TIMEOUT; for example, three ids take about
					// 15 seconds.
					results.put(voicemailId, e);
				}
			}
		}
		
		return new VoiceMailMultiDeleteReply(results);
	}

	/**
	 * Toggles the read state through markVoicemail. It is guarded by the voicemailMove permission,
	 * since marking is carried out as a folder move.
	 */
	private PermissibleReply handle(VoiceMailMarkRequest request)
	{
		User requestingUser	=	this.coreServerModel.getUsers().get("id", request.getRequestingUserId());
		
		if (requestingUser == null)
		{
			return new PermissibleReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));
		}
		
		if (this.permissionService.can(requestingUser, "voicemailMove") == false)
		{
			return new PermissibleReply(false);
		}
		
		VoiceMail voicemail	=	this.getPbxModel().getVoiceMail().get("id", request.getVoiceMailId());
		if (voicemail == null)
		{
			return new PermissibleReply(new ActionException("Failed to locate voicemail with id: " + request.getVoiceMailId()));
		}
		
		AsteriskVoiceMail asteriskVoiceMail	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail);
		if (asteriskVoiceMail == null)
		{
			return new PermissibleReply(new ActionException("Failed to locate the asterisk voice mail for the voice mail"));
		}
		
		try
		{
			// Any exception from markVoicemail, including a rethrown remote failure, becomes the
			// reply's exception. A voicemail in a folder other than INBOX or OLD returns without
			// error, so the reply still reports true.
			this.markVoicemail(asteriskVoiceMail);
		}
		
		catch (Exception e)
		{
			return new PermissibleReply(e);
		}
		
		return new PermissibleReply(true);
	}
	
	/**
	 * Besides the voicemail, this resolves the target extension's box and a folder in it by id;
	 * the move request pairs the Asterisk voicemail with the matching Asterisk folder.
	 */
	private VoiceMailMoveReply handle(VoiceMailMoveRequest request)
	{
		User requestingUser	=	this.coreServerModel.getUsers().get("id", request.getRequestingUserId());
		
		if (requestingUser == null)
		{
			return new VoiceMailMoveReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));
		}
		
		if (this.permissionService.can(requestingUser, "voicemailMove") == false)
		{
			return new VoiceMailMoveReply(false);
		}
		
		VoiceMail voicemail	=	this.getPbxModel().getVoiceMail().get("id", request.getVoiceMailId());
		if (voicemail == null)
		{
			return new VoiceMailMoveReply(new ActionException("Failed to locate voicemail with id: " + request.getVoiceMailId()));
		}
		
		AsteriskVoiceMail asteriskVoiceMail	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail);
		if (asteriskVoiceMail == null)
		{
			return new VoiceMailMoveReply(new ActionException("Failed to locate the asterisk voice mail for the voice mail"));
		}
		
		// A missing extension and an extension without a voicemail box produce the same error.
		Extension extension	=	this.getPbxModel().getExtensions().get("id", request.getExtensionId());
		if (extension == null || extension.getVoiceMailBox() == null)
		{
			return new VoiceMailMoveReply(new ActionException("Failed to locate the voice mail box for extension with id: " + request.getExtensionId()));
		}
		
		// The folder id is searched only within the target extension's box, so an id belonging to
		// another box is not found here.
		VoiceMailFolder voicemailFolder					=	extension.getVoiceMailBox().getVoiceMailFolders().get("id", request.getVoiceMailFolderId());
		AsteriskVoiceMailFolder asteriskVoiceMailFolder	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFolderFromVoiceMailFolder(voicemailFolder);
	
		if (asteriskVoiceMailFolder == null)
		{
			return new VoiceMailMoveReply(new ActionException("Failed to locate the asterisk voice mail folder for the voice mail folder"));
		}
		
		// The topic is built from the source voicemail's chain, not from the destination folder.
		String agentIdentifier	=	asteriskVoiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getModel().getIdentifier();
		
		AsteriskVoiceMailMoveRequest asteriskVoiceMailMoveRequest	=	new AsteriskVoiceMailMoveRequest(asteriskVoiceMail, asteriskVoiceMailFolder);
		try
		{
			Future<Reply> response	=	this.mainAsteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.asterisk.voicemail.request-" + agentIdentifier, asteriskVoiceMailMoveRequest, null);
			Reply reply	=	response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			if (reply.getException() != null)
			{
				throw new ActionException(reply.getException().getCause());
			}
		}
		catch (Exception e)
		{
			return new VoiceMailMoveReply(e);
		}
		
		return new VoiceMailMoveReply(true);
	}
	
	/**
	 * Order differs from the other handlers. The target extension is resolved first and the
	 * voicemail before the permission check, because voicemailForwardTo is checked against that
	 * extension; both the to and the from permissions must pass.
	 */
	private VoiceMailForwardReply handle(VoiceMailForwardRequest request)
	{
		Extension extension	=	this.getPbxModel().getExtensions().get("id", request.getExtensionId());
		if (extension == null)
		{
			return new VoiceMailForwardReply(new ActionException("Failed to locate extension"));
		}
		
		User requestingUser	=	this.coreServerModel.getUsers().get("id", request.getRequestingUserId());
		if (requestingUser == null)
		{
			return new VoiceMailForwardReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));
		}
		
		VoiceMail voicemail	=	this.getPbxModel().getVoiceMail().get("id", request.getVoiceMailId());
		if (voicemail == null)
		{
			return new VoiceMailForwardReply(new ActionException("Failed to locate voicemail with id: " + request.getVoiceMailId()));
		}
		
		// The OR short-circuits, so denying voicemailForwardTo for this extension skips the
		// voicemailForwardFrom check; either denial yields a false reply.
		if (this.permissionService.can(requestingUser, "voicemailForwardTo", extension) == false
			||	this.permissionService.can(requestingUser, "voicemailForwardFrom") == false
		)
		{
			return new VoiceMailForwardReply(false);
		}
		
		AsteriskVoiceMail asteriskVoiceMail	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail);
		if (asteriskVoiceMail == null)
		{
			return new VoiceMailForwardReply(new ActionException("Failed to locate the asterisk voice mail for the voice mail"));
		}
		
		// Unlike the lookup failures around it, a box-less extension is not reported as an
		// ActionException but through the constructor taking a message and a flag.
		if (extension.getVoiceMailBox() == null)
		{
			return new VoiceMailForwardReply("Extension does not have a set voicemail box", true);
		}
		
		AsteriskVoiceMailBox asteriskVoiceMailBox	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailBoxFromVoiceMailBox(extension.getVoiceMailBox());
		if (asteriskVoiceMailBox == null)
		{
			return new VoiceMailForwardReply(new ActionException("Failed to locate the asterisk voice mail box for the voice mail box"));
		}
		
		// As in the other handlers, the topic follows the source voicemail's context, while the
		// destination box travels inside the request.
		String agentIdentifier	=	asteriskVoiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getModel().getIdentifier();
		AsteriskVoiceMailForwardRequest asteriskVoiceMailForwardRequest	=	new AsteriskVoiceMailForwardRequest(asteriskVoiceMail, asteriskVoiceMailBox);
		try
		{
			Future<Reply> response	=	this.mainAsteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.asterisk.voicemail.request-" + agentIdentifier, asteriskVoiceMailForwardRequest, null);
			Reply reply	=	response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			if (reply.getException() != null)
			{
				throw new ActionException(reply.getException().getCause());
			}
		}
		catch (Exception e)
		{
			return new VoiceMailForwardReply(e);
		}
		
		return new VoiceMailForwardReply(true);
	}
	
	/**
	 * Builds a listening URL. It checks voicemailListen, then registers a random token for the
	 * voicemail's file with the file server of that voicemail's agent, and only after that
	 * succeeds returns the prefix plus the token.
	 */
	private VoicemailTokenURLReply handle(VoicemailTokenURLRequest request)
	{
		User requestingUser	=	this.coreServerModel.getUsers().get("id", request.getRequestingUserId());
		
		if (requestingUser == null)
		{
			return new VoicemailTokenURLReply(new ActionException("Failed to locate user with id " + request.getRequestingUserId()));
		}
		
		if (!this.permissionService.can(requestingUser, "voicemailListen"))
		{
			return new VoicemailTokenURLReply(false, null);
		}
		
		VoiceMail voicemail	=	this.getPbxModel().getVoiceMail().get("id", request.getVoiceMailId());
		
		if (voicemail == null)
		{
			return new VoicemailTokenURLReply(new ActionException("Failed to locate voicemail with id: " + request.getVoiceMailId()));
		}
		
		AsteriskVoiceMail asteriskVoiceMail	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoiceMailFromVoiceMail(voicemail);
		if (asteriskVoiceMail == null)
		{
			return new VoicemailTokenURLReply(new ActionException("Failed to locate the asterisk voice mail for the voice mail"));
		}
		
		// The model is chosen by the voicemail's own agent identifier, not by the context chain
		// the other handlers use; it supplies the file extension and the URL prefix.
		AsteriskVoiceMailModel asteriskVoiceMailModel	=	this.mainAsteriskDriver.getVoiceMailDriver().getAsteriskVoicemailModel(asteriskVoiceMail.getAgentIdentifier());
		if (asteriskVoiceMailModel == null)
		{
			return new VoicemailTokenURLReply(new ActionException("Failed to locate the asterisk voice mail model for the identifier " + asteriskVoiceMail.getAgentIdentifier()));
		}
		
		// The token is a random UUID, a dot and the model's resource extension; with extension wav
		// it reads "<uuid>.wav". Since the URL is the prefix plus this token, the name the client
		// sees ends in that extension.
		String token		=	UUID.randomUUID().toString() + "." + asteriskVoiceMailModel.getResourceExtension();
		FileServerTokenRequest tokenRequest	=	new FileServerTokenRequest(asteriskVoiceMail.getTokenFilePath(), token);
		
		try
		{
			// Sent on a different topic from the voicemail requests, suffixed with the voicemail's
			// agent identifier. A failure here returns an error and no URL, because the URL is
			// built only after the token is registered.
			Future<Reply> response	=	this.mainAsteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.server.tokenizedfileservlet.request-" + asteriskVoiceMail.getAgentIdentifier(), tokenRequest, null);
			Reply reply	=	response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
			if (reply.getException() != null)
			{
				throw new ActionException(reply.getException().getCause());
			}
		}
		catch (Exception e)
		{
			return new VoicemailTokenURLReply(e);
		}
		
		// With prefix P the URL is P followed directly by the token, with no separator added, so
		// any needed slash must already end the prefix.
		String tokenURL	=	asteriskVoiceMailModel.getUrlPrefix() + token;
		return new VoicemailTokenURLReply(true, tokenURL);
	}
	
	/**
	 * A folder of any type other than INBOX or OLD leaves destinationFolder null, and the method
	 * then does nothing. The voicemail passed in must have a non-null folder and box, since both
	 * are dereferenced before any check.
	 */
	public void markVoicemail(AsteriskVoiceMail asteriskVoiceMail) throws Exception
	{
		AsteriskVoiceMailFolder asteriskVoiceMailFolder	=	asteriskVoiceMail.getFolder();
		AsteriskVoiceMailBox asteriskVoiceMailBox		=	asteriskVoiceMailFolder.getVoiceMailBox();
		AsteriskVoiceMailFolder destinationFolder		=	null;
		
		// Toggle read state by moving between the INBOX and OLD folders
		if (asteriskVoiceMailFolder.getType()	==	AsteriskVoiceMailFolder.Type.INBOX)
		{
			// A null lookup here also makes the method do nothing, through the check below.
			destinationFolder	=	asteriskVoiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.OLD);
		}
	
		else if (asteriskVoiceMailFolder.getType() == AsteriskVoiceMailFolder.Type.OLD)
		{
			destinationFolder	=	asteriskVoiceMailBox.getFolders().get("type", AsteriskVoiceMailFolder.Type.INBOX);
		}
	
		if (destinationFolder != null)
		{
			String agentIdentifier				=	asteriskVoiceMail.getFolder().getVoiceMailBox().getVoiceMailContext().getModel().getIdentifier();
			// The mark is added before the move is sent and stays recorded when the move succeeds;
			// the catch below removes it when the move fails.
			this.mainAsteriskDriver.getVoiceMailDriver().addVoiceMailReadUneadMark(asteriskVoiceMail);
		
			AsteriskVoiceMailMoveRequest asteriskVoiceMailMoveRequest	=	new AsteriskVoiceMailMoveRequest(asteriskVoiceMail, destinationFolder);
			try
			{
				Future<Reply> response	=	this.mainAsteriskDriver.getAsteriskManager().getRequestClient().send("com.evleren.panel.asterisk.voicemail.request-" + agentIdentifier, asteriskVoiceMailMoveRequest, null);
				Reply reply	=	response.get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
				
				if (reply.getException() != null)
				{
					throw new ActionException(reply.getException().getCause());
				}
			}
			
			catch (Exception e)
			{
				// Undoes the mark added above before rethrowing, so a failed or timed-out move
				// leaves no mark behind. The original exception then reaches
				// handle(VoiceMailMarkRequest), which puts it in the reply.
				this.mainAsteriskDriver.getVoiceMailDriver().removeVoiceMailReadUnreadMark(asteriskVoiceMail);
				throw e;
			}
		}
	}
}
