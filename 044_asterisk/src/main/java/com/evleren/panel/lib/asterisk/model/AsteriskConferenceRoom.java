/*
 * Holds one conference room on an Asterisk server: its name, a confBridge flag and an indexed
 * collection of room users. setConfBridge and the add and remove methods first change the state
 * and then notify listeners through the base class's property and collection change support, so a
 * listener reading the room during the event sees the new state.
 */
package com.evleren.panel.lib.asterisk.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

public class AsteriskConferenceRoom extends AsteriskServerObject
	{
	/**
	 * Marked as indexed through the IndexedCollection annotation, so collections of rooms can
	 * index them by name.
	 */
	@IndexedCollection.Indexed(true)
	private String name;

	private boolean confBridge = false;

	private BaseIndexedCollection<AsteriskConferenceRoomUser> asteriskConferenceRoomUsers;

	public AsteriskConferenceRoom()
		{
		super();
		}

	public AsteriskConferenceRoom(final String asteriskServerHashId, final String name,
			final boolean confBridge)
		{
		super(asteriskServerHashId);
		this.name = name;
		this.confBridge = confBridge;

		// The users collection is typed to AsteriskConferenceRoomUser so it can index its entries
		// by their indexed fields, such as the id used in removal.
		asteriskConferenceRoomUsers = new BaseIndexedCollection<AsteriskConferenceRoomUser>(AsteriskConferenceRoomUser.class);
		}

	/**
	 * returns name.
	 *
	 * @return the name
	 */
	public String getName()
		{
		return name;
		}

	/**
	 * sets name.
	 *
	 * @param name the name to set
	 */
	public void setName(final String name)
		{
		this.name = name;
		}
	
	
	/**
	 * returns confBridge.
	 *
	 * @return the confBridge
	 */
	public boolean isConfBridge()
		{
		return confBridge;
		}

	/**
	 * sets confBridge.
	 *
	 * @param confBridge the confBridge to set
	 */
	public void setConfBridge(final boolean confBridge)
		{
		// The previous value is kept so the change event can carry both the old and the new flag.
		final boolean oldConfBridge = this.confBridge;
		this.confBridge = confBridge;
		
		getPropertyChangeSupport().firePropertyChange("confBridge", oldConfBridge, confBridge);
		}
	
	
	/**
	 * gets asteriskConferenceRoomUsers.
	 * 
	 * @return the asteriskConferenceRoomUsers
	 */
	public IndexedCollection<AsteriskConferenceRoomUser> getAsteriskConferenceRoomUsers()
		{
		return asteriskConferenceRoomUsers;
		}

	
	/**
	 * add conference room user to the collection.
	 * 
	 * @param asteriskConferenceRoomUser
	 */
	public void addAsteriskConferenceRoomUser(final AsteriskConferenceRoomUser asteriskConferenceRoomUser)
		{
		asteriskConferenceRoomUsers.add(asteriskConferenceRoomUser);
		// ADD is fired right after the add with no membership check, unlike removal.
		getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD,
				"asteriskConferenceRoomUser", asteriskConferenceRoomUser);
		}
	
	/**
	 * remove conference room user from the collection.
	 * 
	 * @param asteriskConferenceRoomUser
	 */
	public void removeAsteriskConferenceRoomUser(final AsteriskConferenceRoomUser asteriskConferenceRoomUser)
		{
		// Removal and its REMOVE event happen only when the user's id is found in the id index, so
		// removing a user that is not present changes nothing and fires no event.
		if (asteriskConferenceRoomUsers.containsIndex("id", asteriskConferenceRoomUser.getId()))
			{
			final AsteriskConferenceRoomUser removedAsteriskConferenceRoomUser = asteriskConferenceRoomUsers.remove(asteriskConferenceRoomUser);

			// The event carries the object that remove returned, not the argument passed in.
			getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE,
					"asteriskConferenceRoomUser", removedAsteriskConferenceRoomUser);
			}
		}
	
	@Override
	public String toString()
		{
		// Only the name is printed; the flag and the users are left out.
		return "AsteriskConferenceRoom [name=" + name + "]";
		}



	private static final long serialVersionUID = 1L;
	}
