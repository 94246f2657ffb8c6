/*
 * Implements the phonebook administration service on the admin side by turning each call into a
 * remote invocation of the same method on the active core server. Every service method builds a
 * request that names PhoneBookAdminService and the method, hands it to send, and unwraps the reply
 * with getResult, passing the expected result type or null. send routes the request through the
 * UI's communication module to a topic for the active core server, then blocks until a reply
 * arrives or thirty seconds pass.
 */
package com.evleren.panel.admin.phonebook.impl;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.admin.phonebook.PhoneBookAdminService;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.contact.ContactConstants;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PhoneBookAdminService} that forwards every call as a remote request
 * to the phonebook endpoint of the active core server.
 */
public class PhonebookAdminMtlModule
        extends BaseAdministrationModule
        implements PhoneBookAdminService {
    private static final Logger logger = LoggerFactory.getLogger(PhonebookAdminMtlModule.class);

    public PhonebookAdminMtlModule() {
        super();
    }


    /**
     * Methods as part of the {@link PhoneBookAdminService} contract
     */
    @Override
    public void deleteZombieDirs() {
        // The core server selects the method by this string, so renaming an interface method needs
        // this literal changed as well; the same holds for every method below.
        RemoteRequestInvocationListener.RRIRequest.RequestBuilder requestBuilder = new RemoteRequestInvocationListener.RRIRequest.RequestBuilder(PhoneBookAdminService.class);
        Request request = requestBuilder
                .replyWith(Set.class)
                .method("deleteZombieDirs").call();
        RemoteRequestInvocationListener.RRIReply response = send(request);
        // The reply still goes through getResult, with a null result type as in the other void
        // methods, and any return value is discarded.
        RemoteRequestInvocationListener.RRIReply.getResult(null, response);// void
    }

    @Override
    public int countZombieDirs() {
        RemoteRequestInvocationListener.RRIRequest.RequestBuilder requestBuilder = new RemoteRequestInvocationListener.RRIRequest.RequestBuilder(PhoneBookAdminService.class);
        Request request = requestBuilder
                .replyWith(Set.class)
                .method("countZombieDirs").call();
        RemoteRequestInvocationListener.RRIReply response = send(request);
        // The Integer result is auto-unboxed to int, so a null result throws NullPointerException
        // here instead of yielding zero.
        return RemoteRequestInvocationListener.RRIReply.getResult(Integer.class, response);
    }

    @Override
    public void assignZombieDirs(String newUserUUID) {
        RemoteRequestInvocationListener.RRIRequest.RequestBuilder requestBuilder = new RemoteRequestInvocationListener.RRIRequest.RequestBuilder(PhoneBookAdminService.class);
        Request request = requestBuilder
                .replyWith(Set.class)
                .method("assignZombieDirs").call(newUserUUID);
        RemoteRequestInvocationListener.RRIReply response = send(request);
        RemoteRequestInvocationListener.RRIReply.getResult(null, response); // void
    }

    @Override
    public void setPropagationStrategy(ContactConstants.PropagationStrategy configuredDirectory) {
        RemoteRequestInvocationListener.RRIRequest.RequestBuilder requestBuilder = new RemoteRequestInvocationListener.RRIRequest.RequestBuilder(PhoneBookAdminService.class);
        Request request = requestBuilder
                .replyWith(Set.class)
                .method("setPropagationStrategy")
                .call(configuredDirectory);
        RemoteRequestInvocationListener.RRIReply response = send(request);
        RemoteRequestInvocationListener.RRIReply.getResult(null, response); //void
    }


    @Override
    public ContactConstants.PropagationStrategy getPropagationStrategy() {
        RemoteRequestInvocationListener.RRIRequest.RequestBuilder requestBuilder = new RemoteRequestInvocationListener.RRIRequest.RequestBuilder(PhoneBookAdminService.class);
        Request request = requestBuilder
                .replyWith(Set.class)
                .method("getPropagationStrategy").call();
        RemoteRequestInvocationListener.RRIReply response = send(request);
        // The reply is unwrapped as a PropagationStrategy constant.
        return RemoteRequestInvocationListener.RRIReply.getResult(ContactConstants.PropagationStrategy.class, response);
    }


    /**
     * Methods as part of the {@link AdministrationModule} contract
     */
    @Override
    public String getFactoryName() {
        // Uses the interface constant, so the module and its service contract share one factory
        // name.
        return PhoneBookAdminService.FACTORY_NAME;
    }

    @Override
    public Class<? extends AdministrationModule> getClassReference() {
        // Returns the interface rather than this class, so the module is referenced by its service
        // contract.
        return PhoneBookAdminService.class;
    }


    /**
     * Component lifecycle methods.
     */
    @Override
    public void startup(ComponentContext componentContext) {
        logger.info("Starting up");
        super.startup(componentContext);
    }

    @Override
    public void shutdown(ComponentContext componentContext) {
        logger.info("Shutting down");
        super.shutdown(componentContext);
    }


    /**
     * Sends the request to the phonebook endpoint of the active core server and waits for its reply.
     * @param request the remote invocation request
     * @return the reply of the core server
     */
    private RemoteRequestInvocationListener.RRIReply send(Request request) {
        // The topic is the fixed endpoint prefix plus the active core server's id, so for an id of
        // 7 it ends in "RRI-7"; the active server is looked up again on every send.
        String topic = new StringBuilder("com.evleren.panel.server.core.contact.phonebook.database.impl.PhonebookEndpointHandler.RRI-")
                .append(rootUI.getActiveCoreServer().getId())
                .toString();
        // The callback only logs or reports, and it runs asynchronously; the reply this method
        // returns comes from the Future.
        Future<Reply> result = rootUI.getModule(CommunicationModule.class).send(
                topic,
                request,
                new RequestClient.Callback() {
                    @Override
                    public void onSuccess(Reply reply) {
                        logger.debug(new StringBuilder("CommunicationModule response: ")
                                .append(reply.getMessage()).toString());
                    }
                    @Override
                    public void onException(final Exception exception) {
                        // Opening the error dialog changes the UI from a callback that may run
                        // outside a Vaadin request, so the work goes through access, which holds
                        // the session lock.
                        rootUI.access(() -> {
                            logger.error("Exception saving contact settings: ", exception);
                            rootUI.openErrorDialog(new StringBuilder("There was an unexpected error in the phonebook module: ")
                                    .append(exception.getMessage()).toString(), exception);
                        });
                    }
                });
        try {
            // Blocks the calling thread for up to 30 seconds; a reply that is not an RRIReply is
            // treated as a failure, with that reply's own exception as the cause.
            if (!(result.get(30L, TimeUnit.SECONDS) instanceof RemoteRequestInvocationListener.RRIReply)) {
                throw new IllegalStateException(
                        "An errror ocured while invoking remote phonebook service",
                        result.get().getException());
            }
            // A second timed get on the completed future returns the same reply without waiting
            // again.
            return (RemoteRequestInvocationListener.RRIReply) result.get(30L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Interruption, a failed future and a timeout are all wrapped in
            // IllegalStateException; the exception thrown above for a wrong reply type is not
            // caught here and propagates unchanged.
            throw new IllegalStateException("PhonebookMtlModule failed to communicate with core server", e);
        }
    }


}
