/*
 * Wraps a changed queue alert together with its change type, and addresses it to one user by
 * setting the event id to a per-user topic string.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.contact.database.model.ChangeEventType;
import com.evleren.panel.lib.pbx.service.model.queuealerts.QueueAlert;

public class QueueAlertSetChangeEvent extends Event {
	private static final long serialVersionUID = 916505425775268440L;

	private final QueueAlert entity;
	private final ChangeEventType type;

	/**
	 * All three arguments are checked before any field is set. A null entity or type, or a null or
	 * empty userUUID, throws IllegalArgumentException.
	 */
	public QueueAlertSetChangeEvent(final QueueAlert entity, final ChangeEventType type, final String userUUID) {
		super();
		if (entity == null) {
			throw new IllegalArgumentException("QueueAlert entity cannot be null");
		}
		if (type == null) {
			throw new IllegalArgumentException("ChangeEventType type cannot be null");
		}
		if (userUUID == null || userUUID.isEmpty()) {
			throw new IllegalArgumentException("ChangeEventType type cannot be null nor the empty string");
		}
		this.entity = entity;
		this.type = type;

		this.setEventId(QueueAlertSetChangeEvent.topicForUserAlertSets(userUUID));
	}

	public QueueAlert getEntity() {
		return entity;
	}

	public ChangeEventType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "QueueAlertChangeset: " + super.toString();
	}

	/**
	 * The topic is a fixed prefix followed by "/users/" and the UUID, so "u1" gives a topic ending
	 * in "! /users/u1". Because the method is static, a topic can be built without an event.
	 */
	public static String topicForUserAlertSets(final String userUUID) {
		return "[c.x.p.l.panel.server.core.queualerts.QueueAlertSet] ! /users/" + userUUID;
	}
}
