/*
 * Client-side proxy that turns each phonebook call into a remote request-reply exchange with the
 * core server. Every public operation builds an RRIRequest naming PhonebookService, the
 * operation's name string and its arguments in order. It passes that request to the private send
 * and converts the returned RRIReply into the declared return type with the statically imported
 * getResult. send picks the topic from the UI's current core server, hands the request to the
 * CommunicationModule and blocks for the reply. Each operation therefore holds the calling thread
 * until the server answers or the wait runs out.
 */
package com.evleren.panel.client.services;

import static com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIReply.getResult;

import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIReply;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.database.model.FullContactDirectory;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own besides the logger; the core server and the communication module are
 * reached through rootUI, which this class does not declare.
 */
public class PhonebookMtlModule extends BaseClientModule implements PhonebookService {

	private static final Logger logger = LoggerFactory.getLogger(PhonebookMtlModule.class);

	/**
	 * Only delegates to the base startup, so component activation behaves exactly as in
	 * BaseClientModule.
	 */
	@Override
	public void startup(final ComponentContext context) {
		super.startup(context);
	}

	@Override
	public Set<ContactDirectory> allDirectories() {
		
		// The method name string is carried in the request as written; this call passes no
		// arguments, matching the parameterless signature.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class)
				.method("allDirectories").call();
		
		final RRIReply response = send(request);
		
		return getResult(Set.class, response);
	}

	@Override
	public Set<ContactDirectory> listDirectories(final String ownerUserUUID) {

		// The owner UUID is the sole call argument; the reply is read as a raw Set and returned as
		// Set<ContactDirectory> through an unchecked conversion, as in every list operation here.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class)
				.method("listDirectories").call(ownerUserUUID);
		
		final RRIReply response = send(request);
		
		return getResult(Set.class, response);
	}

	@Override
	public Set<ContactDirectory> listSharedDirectories(String forUserUUID) {
		
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class)
				.method("listSharedDirectories").call(forUserUUID);
		
		final RRIReply response = send(request);
		
		return getResult(Set.class, response);
	}
	
	@Override
	public boolean modifyDirPublicFlag(String requestingUserUUID, long targetDirectoryId, boolean newValue) {
		
		// The three arguments travel in this order, and the Boolean read from the reply is unboxed
		// to the primitive return, so a null result would throw NullPointerException.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Boolean.class).method("modifyDirPublicFlag")
				.call(requestingUserUUID,
						targetDirectoryId,
						newValue);
		
		final RRIReply response = send(request);
		
		return getResult(Boolean.class, response);
	}
	
	@Override
	public Set<ContactDirectory> listPublicDirectories(String forUserUUID) {
		
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("listPublicDirectories").call(forUserUUID);
		
		final RRIReply response = send(request);
		
		return getResult(Set.class, response);
	}
	
	@Override
	public FullContactDirectory createDirectory(String ownerUserUUID, FullContactDirectory newDirectory) {
		
		// Both createDirectory overloads send the same operation name and differ only in how many
		// arguments the request carries, two here and three below.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("createDirectory")
				.call(ownerUserUUID, newDirectory);
		
		final RRIReply response = send(request);
		
		return getResult(FullContactDirectory.class, response);
	}
	
	@Override
	public FullContactDirectory createDirectory(String ownerUserUUID, FullContactDirectory newDirectory,
			boolean isUserDefault) {
		
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("createDirectory")
				.call(ownerUserUUID, newDirectory, isUserDefault);
		
		final RRIReply response = send(request);
		
		return getResult(FullContactDirectory.class, response);
	}
	
	@Override
	public Optional<FullContactDirectory> deleteDirectory(String requestingUserUUID, long directoryId) {
		
		// Optional results are read with the raw Optional class, so the element type in the
		// signature is not checked on the client side.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("deleteDirectory")
				.call(requestingUserUUID, directoryId);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}
	
	@Override
	public Optional<FullContactDirectory> updateDirectory(String requestingUserUUID, long directoryId,
			FullContactDirectory newDirectory) {
		
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("updateDirectory")
				.call(requestingUserUUID, directoryId, newDirectory);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}
	
	@Override
	public Optional<Set<Contact>> listContacts(String requestingUserUUID, long directoryId) {

		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("listContacts")
				.call(requestingUserUUID, directoryId);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}

	@Override
	public Set<FullContact> searchAllContactsVisibleToUser(String targetUserUUID, final String searchQuery) {
		
		// The query string is forwarded unchanged with the user UUID; no trimming or empty check
		// happens on the client.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("searchAllContactsVisibleToUser")
				.call(targetUserUUID, searchQuery);
		
		final RRIReply response = send(request);
		
		return getResult(Set.class, response);
	}

	@Override
	public Optional<FullContactDirectory> findFullDirectory(String requestingUserUUID, long directoryId) {

		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("findFullDirectory")
				.call(requestingUserUUID, directoryId);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}
	
	@Override
	public Optional<ContactDirectory> findDirectory(String requestingUserUUID, long directoryId) {
		
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("findDirectory")
				.call(requestingUserUUID, directoryId);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}

	@Override
	public Optional<Set<Contact>> searchContacts(String requestingUserUUID, long directoryId, String searchQuery) {
		
		// Argument order (user, directory id, query) mirrors the interface signature and is what
		// the request carries.
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("searchContacts")
				.call(requestingUserUUID, directoryId, searchQuery);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}

	@Override
	public Optional<FullContact> findContact(String requestingUserUUID, long directoryId, long contactId) {

		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("findContact")
				.call(requestingUserUUID, directoryId, contactId);
		
		final RRIReply response = send(request);
		
		return getResult(Optional.class, response);
	}
	
	@Override
	public long createContact(String requestingUserUUID, long directoryId, FullContact newContact) {
		
		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("createContact")
				.call(requestingUserUUID, directoryId, newContact);
		
		final RRIReply response = send(request);
		
		// The result is read as Long and unboxed into the primitive return value.
		return getResult(Long.class, response);
	}
	
	@Override
	public Optional<FullContact> updateContact(String requestingUserUUID, long directoryId, long targetId,
			FullContact updated) {

		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("updateContact")
				.call(requestingUserUUID, directoryId, targetId, updated);
		
		// Same exchange as the other methods, with send's reply passed straight to getResult.
		return getResult(Optional.class, send(request));
	}
	
	@Override
	public void deleteContact(String requestingUserUUID, long directoryId, long contactId) {

		final RRIRequest request = new RRIRequest.RequestBuilder(PhonebookService.class)
				.replyWith(Set.class).method("deleteContact")
				.call(requestingUserUUID, directoryId, contactId);
		
		// The result is requested with a null type and its value is dropped, so the call serves
		// only to perform the exchange and let any IllegalStateException from send reach the
		// caller.
		getResult(null, send(request));
		
	}

	public String getFactoryName() { return "client.services.phonebook"; }

	/**
	 * Reports the PhonebookService interface rather than this class.
	 */
	public Class<?> getClassReference() { return PhonebookService.class; }
	
	/**
	 * Sends one request to the phonebook endpoint of the current core server and waits for its
	 * reply. The topic is the endpoint name plus ".RRI-" plus the server id, so for id 7 it ends
	 * in "PhonebookEndpointHandler.RRI-7"; a change of current server changes the topic for the
	 * next call.
	 */
	private RRIReply send(final Request request) {
		// topic of the phonebook endpoint on the current core server
		final String topic = "com.evleren.panel.server.core.contact.phonebook.database.impl.PhonebookEndpointHandler"
				+ ".RRI-"
				+ rootUI.getCurrentCoreServer().getId();
		// The CommunicationModule is looked up from rootUI on every call, not cached.
		final CommunicationModule comModule = rootUI.getModule(CommunicationModule.class);
		// The callback runs apart from the blocking wait below: success only logs the reply
		// message, while an exception also shows an error dialog to the user.
		final Future<Reply> result = comModule.send(topic, request, new RequestClient.Callback() {
			public void onSuccess(final Reply reply) {
				logger.debug("CommunicationModule response: " + reply.getMessage());
			}
			public void onException(final Exception exception) {
				// Opening a dialog changes the UI, and Vaadin requires such changes from outside
				// the request thread to run inside UI.access under the session lock.
				rootUI.access(() -> {
					logger.error("Exception saving contact settings: ", exception);
					rootUI.openErrorDialog("There was an unexpected error in the phonebook module: "
							+ exception.getMessage(), exception);
				});
			}
		}
		);
		final RRIReply output;
		try {
			// Waits at most 30 seconds; a reply that is not an RRIReply is treated as a remote
			// failure, and the exception it carries becomes the cause of the
			// IllegalStateException.
			if(result.get(30, TimeUnit.SECONDS) instanceof RRIReply) {
				output = (RRIReply) result.get(30, TimeUnit.SECONDS);
			} else {
				throw new IllegalStateException("An errror ocured while invoking remote phonebook service",
						result.get().getException());
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// Interruption, a failed future and the 30-second timeout all become
			// IllegalStateException, so callers of the public methods see one unchecked exception
			// type for both transport and remote failures.
			throw new IllegalStateException("PhonebookMtlModule failed to communicate with core server", e);
		}
		
		return output;
	}

}
