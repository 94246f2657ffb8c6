/*
 * Binds live PBX call segments to the phone numbers of user contacts by caller ID, and keeps one
 * PhoneNumberCallSegmentContainer per phone number in both the user's collection and the core
 * server PBX model. Users flow down through addUser, addContact and addPhoneNumber. Listeners on
 * the user list, each user's parameters, each contact's phone numbers, the call segment list and
 * each caller ID number repeat those adds and removals as the models change. Two shared maps
 * record the bindings from both sides: call segment to its bound numbers, and number to its
 * container. The user collection must exist before any phone number is added, or addPhoneNumber
 * throws.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.google.common.collect.Sets;
import com.evleren.panel.lib.asterisk.AsteriskConstants;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneNumberDriver {

	private final AsteriskDriver asteriskDriver;
	private final CoreServerModel coreServerModel;
	/**
	 * Call segment to the phone numbers it is bound to. An entry exists only while its set is
	 * non-empty, so a null lookup means the segment is unbound. Compound updates lock on this map
	 * itself.
	 */
	private final Map<CallSegment, Set<PhoneNumber>> callSegmentToPhoneNumberMap;
	/**
	 * Contact to its owning user, filled by addContact so that PhoneNumberListener can find the
	 * user from a contact event.
	 */
	private final Map<Contact, User> contactToUserMap;
	/**
	 * One container per tracked phone number. Its values are the candidate set scanned when a call
	 * segment's caller ID is checked.
	 */
	private final Map<PhoneNumber, PhoneNumberCallSegmentContainer> phoneNumberToPhoneNumberCallSegmentContainerMap;
	private final UserListener userListener;
	private final UserParameterListener userParameterListener;
	private final PhoneNumberListener phoneNumberListener;
	private final CallSegmentListener callSegmentListener;
	private final CallerIdNumberListener callerIdNumberListener;

	private static Logger logger = LoggerFactory.getLogger(PhoneNumberDriver.class);

	public PhoneNumberDriver(AsteriskDriver asteriskDriver) {
		this.asteriskDriver = asteriskDriver;
		this.callSegmentToPhoneNumberMap = new ConcurrentHashMap<CallSegment, Set<PhoneNumber>>();
		this.phoneNumberToPhoneNumberCallSegmentContainerMap = new ConcurrentHashMap<PhoneNumber, PhoneNumberCallSegmentContainer>();
		this.contactToUserMap = new ConcurrentHashMap<Contact, User>();
		this.userListener = new UserListener();
		this.userParameterListener = new UserParameterListener();
		this.phoneNumberListener = new PhoneNumberListener();
		this.callSegmentListener = new CallSegmentListener();
		this.callerIdNumberListener = new CallerIdNumberListener();
		this.coreServerModel = asteriskDriver.getAsteriskManager().getCoreServerModelService().getCoreServerModel();
		// Existing users are registered before the user listener is attached. A failure on one
		// user is logged and the loop moves on to the next.
		for (User user : coreServerModel.getUsers())
			try {
				addUser(user);
			} catch (AsteriskDriverException e) {
				logger.error(new StringBuilder("Failed to add user {}").append(user).toString());
			}
		coreServerModel.addCollectionChangeListener("user", userListener);
		// Segments added from now on get a caller ID number listener through addCallSegment.
		// Segments already present were matched by the scan in addPhoneNumber.
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel()
				.addCollectionChangeListener("callSegment", callSegmentListener);
	}

	/**
	 * Creates the container collection only when it is absent, so a repeated add keeps the
	 * existing one. This must come before addContact because addPhoneNumber throws when the
	 * collection is missing. A user without a contact parameter gets just the collection and the
	 * parameter listener, which picks up a contact added later.
	 */
	private void addUser(User user) throws AsteriskDriverException {
		/*
		 * Add a collection to the user.
		 */
		if (!user.getCollections().containsIndex("key",
				"com.evleren.panel.pbx.user.param.phone_number_cs_collection")) {
			User.UserCollection<PhoneNumberCallSegmentContainer> collection = new User.UserCollection<PhoneNumberCallSegmentContainer>(
							user, "com.evleren.panel.pbx.user.param.phone_number_cs_collection",
							PhoneNumberCallSegmentContainer.class);
			user.addCollection(collection);
		}
		/*
		 * If the user has a contact parameter add the contact and its phone
		 * numbers.
		 */
		@SuppressWarnings("unchecked")
		UserParameter<Contact> param = (UserParameter<Contact>) user.getParameters().get("key",
				"com.evleren.panel.user.param.contact");
		if (param != null)
			addContact(user, param.getValue());
		user.addCollectionChangeListener("parameter", userParameterListener);
	}

	/**
	 * Undoes addUser in reverse. The parameter listener goes first so no contact event arrives
	 * during teardown. The collection is removed last because removeContact and removePhoneNumber
	 * still look it up and throw without it.
	 */
	private void removeUser(User user) throws AsteriskDriverException {
		/*
		 * Remove the user listener and remove the contact phone numbers if
		 * there is a contact parameter.
		 */
		user.removeCollectionChangeListener("parameter", userParameterListener);
		UserParameter<Contact> param = (UserParameter<Contact>) user.getParameters().get("key",
				"com.evleren.panel.user.param.contact");
		if (param != null)
			removeContact(user, param.getValue());
		/*
		 * Remove the phone number call segment collection.
		 */
		User.UserCollection<PhoneNumberCallSegmentContainer> collection = (User.UserCollection<PhoneNumberCallSegmentContainer>) user
				.getCollections().get("key", "com.evleren.panel.pbx.user.param.phone_number_cs_collection");
		if (collection == null)
			logger.error("No PhoneNumberCallSegmentContainer collection on user: {}", user);
		else
			user.removeCollection(collection);
	}

	/**
	 * The contact-to-user entry is stored before any number is added. The phone number listener is
	 * attached only after the existing numbers are processed, so each existing number is added
	 * here and not through an event.
	 */
	private void addContact(User user, Contact contact) throws AsteriskDriverException {
		/*
		 * Add the contact to the contact map.
		 */
		contactToUserMap.put(contact, user);
		/*
		 * For each phone number in the contact add it.
		 */
		for (PhoneNumber phoneNumber : contact.getPhoneNumbers())
			addPhoneNumber(user, phoneNumber);
		contact.addCollectionChangeListener("phoneNumber", phoneNumberListener);
	}

	/**
	 * Detaches the listener first so that removals during teardown do not also arrive as events.
	 * It then removes each number, and removes the contact-to-user entry last.
	 */
	private void removeContact(User user, Contact contact) throws AsteriskDriverException {
		/*
		 * Remove the contact listener.
		 */
		contact.removeCollectionChangeListener("phoneNumber", phoneNumberListener);
		/*
		 * Remove all phone numbers.
		 */
		for (PhoneNumber phoneNumber : contact.getPhoneNumbers())
			removePhoneNumber(user, phoneNumber);
		contactToUserMap.remove(contact);
	}

	/**
	 * Registers the new container in the user collection, the container map and the PBX model. It
	 * then scans the call segments that exist now, so calls already in progress are bound at once;
	 * later segments are matched from the call segment side.
	 */
	private void addPhoneNumber(User user, PhoneNumber phoneNumber) throws AsteriskDriverException {
		logger.debug("Adding phone number call segment container for phone number {}", phoneNumber);
		/*
		 * Lookup the user collection.
		 */
		User.UserCollection<PhoneNumberCallSegmentContainer> collection = (User.UserCollection<PhoneNumberCallSegmentContainer>) user
				.getCollections().get("key", "com.evleren.panel.pbx.user.param.phone_number_cs_collection");
		// Throws when addUser has not created the collection for this user.
		if (collection == null)
			throw new AsteriskDriverException(
					new StringBuilder("Failed to locate phone number call segment container collection parameter for user: ")
							.append(user).toString());
		PhoneNumberCallSegmentContainer container = new PhoneNumberCallSegmentContainer(phoneNumber);
		collection.addElement(container);
		phoneNumberToPhoneNumberCallSegmentContainerMap.put(phoneNumber, container);
		/*
		 * Add the container to the core server PBX model.
		 */
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel()
				.addPhoneNumberCallSegmentContainer(container);
		/*
		 * Check all the pbx call segments for binding by this phone number.
		 */
		for (CallSegment callSegment : asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel()
				.getCallSegments())
			if (hasPhoneNumberCallSegmentBind(phoneNumber, callSegment)) {
				logger.debug("Attaching call segment {} to phone number {} and container", new Object[]{callSegment,
						phoneNumber, container});
				container.addCallSegment(callSegment);
				putPhoneNumber(callSegmentToPhoneNumberMap, callSegment, phoneNumber);
			}
	}

	/*
	 * Thread safe map put
	 */
	private static boolean putPhoneNumber(final Map<CallSegment, Set<PhoneNumber>> map, final CallSegment call,
			final PhoneNumber num) {
		// ConcurrentHashMap makes single calls atomic but not this get-then-put sequence. The map
		// is locked so that two threads cannot each create a set for the same segment and lose a
		// number. Returns true when the number was not yet in the segment's set and false for a
		// duplicate.
		synchronized (map) {
			if (map.get(call) != null)
				return map.get(call).add(num);
			else {
				map.put(call, new HashSet<PhoneNumber>());
				return map.get(call).add(num);
			}
		}
	}

	/*
	 * Thread safe map remove
	 */
	private static void removePhoneNumber(final Map<CallSegment, Set<PhoneNumber>> map, final CallSegment call,
			final PhoneNumber num) {
		// Drops the segment's entry once its set is empty, which keeps the rule that a null lookup
		// means unbound. An unknown segment is ignored.
		synchronized (map) {
			if (map.containsKey(call)) {
				Set<PhoneNumber> set = map.get(call);
				set.remove(num);
				if (set.isEmpty())
					map.remove(call);
			}
		}
	}

	/**
	 * The container is found through the collection's phoneNumber index and removed from the
	 * collection, the container map and the PBX model. The number is then taken out of the binding
	 * set of each segment the container held. A missing collection or container throws before
	 * anything is changed.
	 */
	private void removePhoneNumber(User user, PhoneNumber phoneNumber) throws AsteriskDriverException {
		/*
		 * Lookup the user collection.
		 */
		User.UserCollection<PhoneNumberCallSegmentContainer> collection = (User.UserCollection<PhoneNumberCallSegmentContainer>) user
				.getCollections().get("key", "com.evleren.panel.pbx.user.param.phone_number_cs_collection");
		if (collection == null)
			throw new AsteriskDriverException(
					new StringBuilder("Failed to locate phone number call segment container collection parameter for user: ")
							.append(user).toString());
		/*
		 * Get the phone number call segment container.
		 */
		PhoneNumberCallSegmentContainer container = collection.getElements().get("phoneNumber", phoneNumber);
		if (container == null)
			throw new AsteriskDriverException(new StringBuilder(
					"Could not locate phone number call segment container for phone number: ").append(phoneNumber)
					.toString());
		logger.debug("Removing phone number call segment container for phone number {}", phoneNumber);
		collection.removeElement(container);
		phoneNumberToPhoneNumberCallSegmentContainerMap.remove(phoneNumber);
		/*
		 * Remove the container from the core server PBX model.
		 */
		asteriskDriver.getAsteriskManager().getPbxModelService().getCoreServerPbxModel()
				.removePhoneNumberCallSegmentContainer(container);
		/*
		 * Remove the phone number from each call segment.
		 */
		for (CallSegment callSegment : container.getCallSegments())
			removePhoneNumber(callSegmentToPhoneNumberMap, callSegment, phoneNumber);
	}

	/**
	 * Watches the caller ID number so that later changes rebind the segment, then matches the
	 * current number against every tracked phone number.
	 */
	private void addCallSegment(CallSegment callSegment) {
		/*
		 * Add the call segment listener to the caller ID.
		 */
		callSegment.getCallerId().addPropertyChangeListener("number", callerIdNumberListener);
		/*
		 * Loop through all the phone numbers and check for binding.
		 */
		checkAllPhoneNumbersForBind(callSegment);
	}

	private void removeCallSegment(CallSegment callSegment) throws AsteriskDriverException {
		/*
		 * Remove the caller ID listener from the caller ID.
		 */
		callSegment.getCallerId().removePropertyChangeListener("number", callerIdNumberListener);
		/*
		 * This call segment was never bound to a phone number.
		 */
		if (callSegmentToPhoneNumberMap.get(callSegment) == null)
			return;
		/*
		 * Get a list of containers that need to be detached. Thread safe
		 * remove.
		 */
		Set<PhoneNumberCallSegmentContainer> containers = new HashSet<PhoneNumberCallSegmentContainer>();
		// The binding is read again under the lock because another thread may have removed it
		// since the unlocked check. Containers are collected inside the lock and detached outside
		// it, so container calls never run while the map is held. A bound number without a
		// container throws before the entry is removed.
		synchronized (callSegmentToPhoneNumberMap) {
			Set<PhoneNumber> boundPhoneNumbers = callSegmentToPhoneNumberMap.get(callSegment);
			if (boundPhoneNumbers == null)
				return;
			for (PhoneNumber phoneNumber : boundPhoneNumbers) {
				PhoneNumberCallSegmentContainer container = phoneNumberToPhoneNumberCallSegmentContainerMap
						.get(phoneNumber);
				if (container == null)
					throw new AsteriskDriverException(
							new StringBuilder("Failed to locate phone number call segment container for phone number ")
									.append(phoneNumber).toString());
				containers.add(container);
			}
			callSegmentToPhoneNumberMap.remove(callSegment);
		}
		for (PhoneNumberCallSegmentContainer container : containers) {
			logger.debug("Detaching call segment {} from container {}", callSegment, container);
			container.removeCallSegment(callSegment);
		}
	}

	/**
	 * Re-evaluates a segment whose caller ID number changed. For example, a segment bound to
	 * number A gets a new caller ID that no longer matches A but matches B. A's container is
	 * detached, and B, which was among the unbound containers, is attached.
	 */
	private void updateCallSegmentCIDNumber(CallSegment callSegment) throws AsteriskDriverException {
		/*
		 * This call segment was not bound to any of the phone numbers. So we
		 * just need to perform a full check.
		 */
		if (callSegmentToPhoneNumberMap.get(callSegment) == null) {
			checkAllPhoneNumbersForBind(callSegment);
			return;
		}
		/*
		 * This call segment was bound to phone numbers. We need to recheck if
		 * it's still bound to each one. Let's first create a list of phone
		 * numbers that were NOT bound to.
		 */
		Set<PhoneNumberCallSegmentContainer> checkNums = Sets.newHashSet(phoneNumberToPhoneNumberCallSegmentContainerMap
				.values());
		// checkNums starts as every container and loses those already bound. The final scan
		// therefore considers only containers that were not bound before the change, so numbers
		// that stay bound are not attached a second time.
		synchronized (callSegmentToPhoneNumberMap) {
			Set<PhoneNumber> boundPhoneNumbers = callSegmentToPhoneNumberMap.get(callSegment);
			if (boundPhoneNumbers != null)
				for (PhoneNumber boundPhoneNumber : boundPhoneNumbers)
					checkNums.remove(phoneNumberToPhoneNumberCallSegmentContainerMap.get(boundPhoneNumber));
		}
		/*
		 * Loop through the phone numbers currently bound to this call segment
		 * and detach.
		 */
		Set<PhoneNumberCallSegmentContainer> containers = Sets.newHashSet();
		// phoneNumbers is the live set stored in the map, so i.remove() edits the binding
		// directly. A null entry becomes an empty set and the loop does nothing. An emptied set is
		// removed so that a null lookup still means unbound.
		synchronized (callSegmentToPhoneNumberMap) {
			Set<PhoneNumber> phoneNumbers = callSegmentToPhoneNumberMap.get(callSegment);
			if (phoneNumbers == null)
				phoneNumbers = new HashSet<PhoneNumber>();
			for (Iterator<PhoneNumber> i = phoneNumbers.iterator(); i.hasNext();) {
				PhoneNumber phoneNumber = i.next();
				if (!hasPhoneNumberCallSegmentBind(phoneNumber, callSegment)) {
					PhoneNumberCallSegmentContainer container = phoneNumberToPhoneNumberCallSegmentContainerMap
							.get(phoneNumber);
					if (container == null)
						throw new AsteriskDriverException(
								new StringBuilder("Failed to locate phone number call segment container for phone number ")
										.append(phoneNumber).toString());
					containers.add(container);
					i.remove();
				}
			}
			if (phoneNumbers.isEmpty())
				callSegmentToPhoneNumberMap.remove(callSegment);
		}
		// Detaching happens outside the lock, as in removeCallSegment.
		for (PhoneNumberCallSegmentContainer container : containers) {
			logger.debug("Detaching call segment {} for container", callSegment, container);
			container.removeCallSegment(callSegment);
		}
		/*
		 * Check to see if this call segment should be bound to any other phone
		 * numbers.
		 */
		checkAllPhoneNumbersForBind(callSegment, checkNums);
	}

	/**
	 * Full check, used when a segment has no bindings yet.
	 */
	private void checkAllPhoneNumbersForBind(CallSegment callSegment) {
		checkAllPhoneNumbersForBind(callSegment, phoneNumberToPhoneNumberCallSegmentContainerMap.values());
	}

	private void checkAllPhoneNumbersForBind(CallSegment callSegment,
			Collection<PhoneNumberCallSegmentContainer> collection) {
		// Each match is attached to its container and recorded in the binding map. Because the map
		// stores a set, a number already bound to this segment is not listed twice.
		for (PhoneNumberCallSegmentContainer container : collection)
			if (hasPhoneNumberCallSegmentBind(container.getPhoneNumber(), callSegment)) {
				logger.debug("Attaching call segment {} to phone number {} and container",
						new Object[]{callSegment, container.getPhoneNumber(), container});
				container.addCallSegment(callSegment);
				putPhoneNumber(callSegmentToPhoneNumberMap, callSegment, container.getPhoneNumber());
			}
	}

	/**
	 * Matches when, after every non-digit is stripped, both numbers have at least
	 * MINIMUM_ALT_PHONE_NUMBER_MATCH_LENGTH digits and either one contains the other. For example,
	 * caller ID "+1 (555) 123-4567" becomes "15551234567" and phone number "555-123-4567" becomes
	 * "5551234567". The first contains the second, so they match, provided both reach the minimum
	 * length. A null caller ID number never matches.
	 */
	private static boolean hasPhoneNumberCallSegmentBind(PhoneNumber phoneNumber, CallSegment callSegment) {
		String number = callSegment.getCallerId().getNumber();
		if (number == null)
			return false;
		String stripedCID = callSegment.getCallerId().getNumber().replaceAll("[^0-9]", "");
		String stripedPhoneNumber = phoneNumber.getNumber().replaceAll("[^0-9]", "");
		if (stripedCID.length() < AsteriskConstants.MINIMUM_ALT_PHONE_NUMBER_MATCH_LENGTH || stripedPhoneNumber.length() < AsteriskConstants.MINIMUM_ALT_PHONE_NUMBER_MATCH_LENGTH)
			return false;
		if (stripedCID.contains(stripedPhoneNumber) || stripedPhoneNumber.contains(stripedCID))
			return true;
		else
			return false;
	}

	/**
	 * Any event type other than ADD is treated as a removal. Failures are logged so that one bad
	 * user does not stop the listener.
	 */
	private class UserListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			User user = (User) event.getValue();
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				try {
					addUser(user);
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add user {}", new Object[]{user}, e);
				}
			else
				try {
					removeUser(user);
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove user {}", new Object[]{user}, e);
				}
		}
	}

	private class UserParameterListener implements CollectionChangeListener {

		@SuppressWarnings("unchecked")
		@Override
		public void collectionChange(CollectionChangeEvent event) {
			UserParameter<?> userParameter = (UserParameter<?>) event.getValue();
			// Only parameters whose value is a Contact are handled; other parameters are ignored.
			// The owning user comes from the parameter itself.
			if (userParameter.getValue() instanceof Contact) {
				Contact contact = (Contact) userParameter.getValue();
				if (event.getType() == CollectionChangeEvent.Type.ADD)
					try {
						addContact(userParameter.getUser(), contact);
					} catch (AsteriskDriverException e) {
						logger.error("Failed to add contact {}", new Object[]{contact}, e);
					}
				else
					try {
						removeContact(userParameter.getUser(), contact);
					} catch (AsteriskDriverException e) {
						logger.error("Failed to remove contact {}", new Object[]{contact}, e);
					}
			}
		}
	}

	private class PhoneNumberListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			Contact contact = (Contact) event.getSource();
			PhoneNumber phoneNumber = (PhoneNumber) event.getValue();
			// The event source is the contact, so the user is found through contactToUserMap,
			// which addContact fills. With no entry, the change is logged and dropped.
			User user = contactToUserMap.get(contact);
			if (user == null) {
				logger.error("Failed to locate user for contact {}", new Object[]{contact}, new AsteriskDriverException(
						"Failed to locate user"));
				return;
			}
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				try {
					addPhoneNumber(user, phoneNumber);
				} catch (AsteriskDriverException e) {
					logger.error("Failed to add phone number {}", new Object[]{phoneNumber}, e);
				}
			else
				try {
					removePhoneNumber(user, phoneNumber);
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove phone number {}", new Object[]{phoneNumber}, e);
				}
		}
	}

	private class CallSegmentListener implements CollectionChangeListener {

		@Override
		public void collectionChange(CollectionChangeEvent event) {
			CallSegment callSegment = (CallSegment) event.getValue();
			// An added segment gets a caller ID listener and is matched. Any other event type is
			// treated as a removal and unbinds the segment.
			if (event.getType() == CollectionChangeEvent.Type.ADD)
				addCallSegment(callSegment);
			else
				try {
					removeCallSegment(callSegment);
				} catch (AsteriskDriverException e) {
					logger.error("Failed to remove call segment {}", new Object[]{callSegment}, e);
				}
		}
	}

	private class CallerIdNumberListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			CallerId callerId = (CallerId) evt.getSource();
			try {
				// The caller ID's parent is the call segment to re-evaluate.
				updateCallSegmentCIDNumber(callerId.getParent());
			} catch (AsteriskDriverException e) {
				logger.error("Failed to update caller ID for call segment {}", new Object[]{callerId.getParent()}, e);
			}
		}
	}
}
