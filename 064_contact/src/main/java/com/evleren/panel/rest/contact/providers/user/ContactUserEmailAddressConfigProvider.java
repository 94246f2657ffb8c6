/*
 * Manages the email addresses of one user's contact as a REST subresource. Every call loads the
 * contact again. Each write works on a copy, either of the stored contact or of a new one for an
 * add, and sends that copy through parent.updateUserContact. A missing contact or address id gives
 * 404; a missing type or address gives 412.
 */
package com.evleren.panel.rest.contact.providers.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.contact.ContactUtils;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.EmailAddress;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class ContactUserEmailAddressConfigProvider {
    private final UserConfiguration user;
    /**
     * Every write goes through this parent, so it reaches the core server that the parent was
     * built for.
     */
    private final ContactUserConfigProvider parent;

    public ContactUserEmailAddressConfigProvider(UserConfiguration userConfiguration,
                                                 ContactUserConfigProvider parent) {
        this.user = userConfiguration;
        this.parent = parent;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<EmailAddress> getEmailAddresss() {
        Contact contact = ContactUtils.loadUserContact(user);

        // A user with no stored contact has an empty list rather than a 404.
        if (contact == null) {
            return new ArrayList<>();
        }
        // The values are copied into a new list, which is what gets serialized.
        return new ArrayList<>(contact.getEmailAddresses().values());
    }

    @GET
    @javax.ws.rs.Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public EmailAddress getEmailAddress(@PathParam("id")String id) {
        Contact contact = ContactUtils.loadUserContact(user);

        if (contact == null) {
            // A missing contact and a missing id both give the same 404.
            throw new ResourceInternalServerException("EmailAddress with the given id not found", Response.Status.NOT_FOUND);
        }

        EmailAddress emailAddress = contact.getEmailAddresses().get("id", id);
        if (emailAddress == null) {
            throw new ResourceInternalServerException("EmailAddress with the given id not found", Response.Status.NOT_FOUND);
        }

        return emailAddress;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNewEmailAddress(@Context UriInfo uriInfo, EmailAddress toAdd) {
        // The body is checked before the contact is loaded, so an invalid body gives 412 even for
        // a user without a contact.
        verifyEmailAddress(toAdd);

        Contact contact = ContactUtils.loadUserContact(user);
        if (contact == null) {
            // An add works with no stored contact: a new empty contact receives the first address.
            contact = new Contact();
        }

        Contact copy = contact.copy();
        copy.addEmailAddress(toAdd);

        parent.updateUserContact(user, copy);
        // Location is the request path plus the id that toAdd carries after the add; a POST to
        // .../emailAddresses with id "e7" gives .../emailAddresses/e7.
        return Response.created(
                uriInfo.getAbsolutePathBuilder().
                        path(toAdd.getId()).
                        build()).
                build();
    }

    @PUT
    @javax.ws.rs.Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateEmailAddress(@PathParam("id")String id,EmailAddress toUpdate) {
        verifyEmailAddress(toUpdate);

        Contact contact = ContactUtils.loadUserContact(user);
        if (contact == null) {
            throw new ResourceInternalServerException("EmailAddress with the given id not found", Response.Status.NOT_FOUND);
        }

        Contact copy = contact.copy();
        // The entry is looked up in the copy, so the setters below change the copy that is sent.
        EmailAddress emailAddress = copy.getEmailAddresses().get("id", id);
        if (emailAddress == null) {
            throw new ResourceInternalServerException("EmailAddress with the given id not found", Response.Status.NOT_FOUND);
        }

        // Only type and address come from the body; the id in the path selects the entry.
        emailAddress.setType(toUpdate.getType());
        emailAddress.setAddress(toUpdate.getAddress());

        parent.updateUserContact(user, copy);
    }

    @DELETE
    @javax.ws.rs.Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteEmailAddress(@PathParam("id")String id) {

        Contact contact = ContactUtils.loadUserContact(user);
        if (contact == null) {
            throw new ResourceInternalServerException("EmailAddress with the given id not found", Response.Status.NOT_FOUND);
        }

        Contact copy = contact.copy();
        EmailAddress emailAddress = copy.getEmailAddresses().get("id", id);
        if (emailAddress == null) {
            throw new ResourceInternalServerException("EmailAddress with the given id not found", Response.Status.NOT_FOUND);
        }

        // The entry found in the copy is passed, so removal acts on the copy that is then sent.
        copy.removeEmailAddress(emailAddress);

        parent.updateUserContact(user, copy);
    }

    /**
     * Type is checked first; a null or "" value gives 412, but whitespace such as " " passes.
     */
    public void verifyEmailAddress(EmailAddress emailAddress) {
        if(emailAddress.getType() == null || emailAddress.getType().equals("")) {
            throw new ResourceInternalServerException("No type provided", Response.Status.PRECONDITION_FAILED);
        }

        if(emailAddress.getAddress() == null || emailAddress.getAddress().equals("")) {
            throw new ResourceInternalServerException("No address provided", Response.Status.PRECONDITION_FAILED);
        }
    }
}
