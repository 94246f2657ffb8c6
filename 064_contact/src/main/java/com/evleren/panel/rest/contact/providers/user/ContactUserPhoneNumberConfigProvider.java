/*
 * Manages the phone numbers of one user's contact as a REST subresource, in the same way as the
 * email address resource. Reads load the contact on every call. Each write changes a copy of the
 * stored contact, or of a new one for an add, and sends it through parent.updateUserContact. A
 * missing contact or number id gives 404, and a missing type or number gives 412.
 */
package com.evleren.panel.rest.contact.providers.user;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.contact.ContactUtils;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.PhoneNumber;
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

public class ContactUserPhoneNumberConfigProvider {
    private final UserConfiguration user;
    /**
     * Writes are sent through this parent to the core server that the parent was built for.
     */
    private final ContactUserConfigProvider parent;

    public ContactUserPhoneNumberConfigProvider(UserConfiguration userConfiguration,
                                                ContactUserConfigProvider parent) {
        this.user = userConfiguration;
        this.parent = parent;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayList<PhoneNumber> getPhoneNumbers() {
        Contact contact = ContactUtils.loadUserContact(user);

        // With no stored contact, the list is empty instead of a 404.
        if (contact == null) {
            return new ArrayList<>();
        }
        // A new list is built from the values and returned to the client.
        return new ArrayList<>(contact.getPhoneNumbers().values());
    }

    @GET
    @javax.ws.rs.Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public PhoneNumber getPhoneNumber(@PathParam("id")String id) {
        Contact contact = ContactUtils.loadUserContact(user);

        if (contact == null) {
            // Whether the contact or the number is missing, the client sees the same 404 message.
            throw new ResourceInternalServerException("Phone number with the given id not found", Response.Status.NOT_FOUND);
        }

        PhoneNumber phoneNumber = contact.getPhoneNumbers().get("id", id);
        if (phoneNumber == null) {
            throw new ResourceInternalServerException("Phone number with the given id not found", Response.Status.NOT_FOUND);
        }

        return phoneNumber;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNewPhoneNumber(@Context UriInfo uriInfo,PhoneNumber toAdd) {
        // Validation runs before loading, so a bad body gives 412 whatever is stored.
        verifyPhoneNumber(toAdd);

        Contact contact = ContactUtils.loadUserContact(user);
        if (contact == null) {
            // Adding needs no stored contact; a new empty contact takes the first number.
            contact = new Contact();
        }

        Contact copy = contact.copy();
        copy.addPhoneNumber(toAdd);

        parent.updateUserContact(user, copy);
        // The Location header adds toAdd's id to the request path; id "p3" gives
        // .../phoneNumbers/p3.
        return Response.created(
                uriInfo.getAbsolutePathBuilder().
                        path(toAdd.getId()).
                        build()).
                build();
    }

    @PUT
    @javax.ws.rs.Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updatePhoneNumber(@PathParam("id")String id,PhoneNumber toUpdate) {
        verifyPhoneNumber(toUpdate);

        Contact contact = ContactUtils.loadUserContact(user);
        if (contact == null) {
            throw new ResourceInternalServerException("Phone number with the given id not found", Response.Status.NOT_FOUND);
        }

        Contact copy = contact.copy();
        // The lookup is done on the copy, so the setters change the contact that is sent.
        PhoneNumber phoneNumber = copy.getPhoneNumbers().get("id", id);
        if (phoneNumber == null) {
            throw new ResourceInternalServerException("Phone number with the given id not found", Response.Status.NOT_FOUND);
        }

        // The body supplies only type and number; the path id chooses which entry changes.
        phoneNumber.setType(toUpdate.getType());
        phoneNumber.setNumber(toUpdate.getNumber());

        parent.updateUserContact(user,copy);
    }

    @DELETE
    @javax.ws.rs.Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deletePhoneNumber(@PathParam("id")String id) {

        Contact contact = ContactUtils.loadUserContact(user);
        if (contact == null) {
            throw new ResourceInternalServerException("Phone number with the given id not found", Response.Status.NOT_FOUND);
        }

        Contact copy = contact.copy();
        PhoneNumber phoneNumber = copy.getPhoneNumbers().get("id", id);
        if (phoneNumber == null) {
            throw new ResourceInternalServerException("Phone number with the given id not found", Response.Status.NOT_FOUND);
        }

        // Removal uses the entry found in the copy, and that copy is sent next.
        copy.removePhoneNumber(phoneNumber);

        parent.updateUserContact(user, copy);
    }

    /**
     * The type check comes before the number check; null or "" gives 412, while whitespace-only
     * values pass.
     */
    public void verifyPhoneNumber(PhoneNumber phoneNumber) {
        if(phoneNumber.getType() == null || phoneNumber.getType().equals("")) {
            throw new ResourceInternalServerException("No type provided", Response.Status.PRECONDITION_FAILED);
        }

        if(phoneNumber.getNumber() == null || phoneNumber.getNumber().equals("")) {
            throw new ResourceInternalServerException("No number provided", Response.Status.PRECONDITION_FAILED);
        }
    }
}
