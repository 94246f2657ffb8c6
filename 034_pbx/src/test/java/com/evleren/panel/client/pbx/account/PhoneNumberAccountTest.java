/*
 * Two scenarios, each built in an order where the data arrives after the account side already
 * exists. A lone PhoneNumberAccount is created before the user has any container collection, and
 * then the collection, a container and a call are added in turn. A started PbxAccountProvider
 * receives a contact parameter and then a phone number removal event for that contact.
 */
package com.evleren.panel.client.pbx.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.account.conversation.AccountConversation;
import com.evleren.panel.client.account.conversation.AccountConversationListener;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Accounts for the user's contact phone numbers when the contact or the number's call container
 * shows up after the account side has started.
 */
public class PhoneNumberAccountTest {

	/**
	 * Key of the user collection that holds the per-number call segment containers; the first test
	 * registers that collection only after the account exists.
	 */
	private static final String CS_COLLECTION = "com.evleren.panel.pbx.user.param.phone_number_cs_collection";

	@Test
	public void containerAddedLaterTracksCallsForTheNumber() {
		final User user = new User();
		final PhoneNumber number = new PhoneNumber("100", "work");
		// The account is built while the user has no containers at all, and its third argument is
		// null.
		final PhoneNumberAccount account = new PhoneNumberAccount(user, number, null);
		final List<AccountConversation> added = new ArrayList<AccountConversation>();
		// Only additions are recorded; getRootUI returns null because nothing in this scenario
		// needs a UI.
		account.registerAccountConversationListener(new AccountConversationListener() {
			public ClientRootUI getRootUI() { return null; }
			public void accountConversationAdded(AccountConversation c) { added.add(c); }
			public void accountConversationUpdated(AccountConversation c) { }
			public void accountConversationRemoved(AccountConversation c) { }
		});

		final User.UserCollection<PhoneNumberCallSegmentContainer> containers =
				new User.UserCollection<PhoneNumberCallSegmentContainer>(user, CS_COLLECTION, PhoneNumberCallSegmentContainer.class);
		// Collection, container and call are added strictly after the account is constructed, in
		// that order, so the account has to pick up each one as it appears.
		user.addCollection(containers);
		final PhoneNumberCallSegmentContainer container = new PhoneNumberCallSegmentContainer(number);
		containers.addElement(container);

		final CallSegment call = new CallSegment();
		// An external call linked to another segment; the assertion below expects it to yield
		// exactly one conversation.
		call.setType(CallSegment.Type.EXTERNAL);
		call.setLinkedCallSegment(new CallSegment());
		container.addCallSegment(call);

		// Exactly one: the late container and call produced a conversation, and not zero or a
		// duplicate.
		assertEquals(1, added.size());
	}

	@Test
	public void numberOfContactSetAfterStartupCanBeRemoved() {
		final User user = new User();
		final PbxAccountProvider provider = new PbxAccountProvider();
		// The provider starts with the user under the "user" key while the user has no contact
		// parameter yet.
		provider.startup(Collections.<String, Object>singletonMap("user", user));
		final List<UserAccount> removed = new ArrayList<UserAccount>();
		provider.registerUserAccountListener(new UserAccountListener() {
			public void userAccountAdded(UserAccount a) { }
			public void userAccountRemoved(UserAccount a) { removed.add(a); }
			public void activateAccount(UserAccount a) { }
			public void addActiveAccountListener(ActiveUserAccountListener l) { }
			public void removeActiveAccountListener(ActiveUserAccountListener l) { }
			public UserAccount getActiveAccount() { return null; }
			public ClientRootUI getClientApplication() { return null; }
		});

		final Contact contact = new Contact();
		final PhoneNumber number = new PhoneNumber("100", "work");
		// The number is on the contact before the parameter is added to the user, so the provider
		// is never told of the number being added.
		contact.addPhoneNumber(number);
		final UserParameter<Contact> param = new UserParameter<Contact>(user);
		param.setKey("com.evleren.panel.user.param.contact");
		param.setValue(contact);
		user.addParameter(param);

		// REMOVE event on the contact's "phoneNumber" property for that number.
		provider.collectionChange(new CollectionChangeEvent(CollectionChangeEvent.Type.REMOVE, contact, "phoneNumber", number));

		// The scenario passes when collectionChange returns without throwing and no
		// userAccountRemoved call was made.
		assertTrue(removed.isEmpty());
	}
}
