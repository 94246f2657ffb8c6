package com.evleren.panel.lib.contact.request;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.Contact;

/**
 * Update the relationship between a user and a contact.
 * 
 */
public class UpdateUserContactRequest extends Request {
	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 7535298069414396144L;
	private UserConfiguration user;
	private Contact contact;
	
	/**
	 * Paraméter nélküli konstruktor
	 */
	public UpdateUserContactRequest() {
	}
	
	/**
	 * Paraméterezõ konstruktor!!
	 * @param user
	 * @param contact
	 */
	public UpdateUserContactRequest(UserConfiguration user, Contact contact) {
		super();
		this.user = user;
		this.contact = contact;
		// Only this constructor marks the request as an update; the no-argument constructor leaves
		// the flag at its default.
		setUpdate(true);
	}
	
	/**
	 * Getter függvény a user objeltumra
	 * @return
	 */
	public UserConfiguration getUser() {
		return user;
	}
	/**
	 * Getter függvény a contact objeltumra
	 * @return
	 */
	public Contact getContact() {
		return contact;
	}
}
