/*
 * Checks that KryoSerializer round-trips an object that has no no-argument constructor and holds a
 * set made by Collections.newSetFromMap. Both the final field and the set's contents must come
 * back.
 */
package com.evleren.panel.lib.communication.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class KryoSerializerTest {

	/** Like the requests and events sent over the broker: no no-arg constructor. */
	public static class Message {
		private final String name;
		private final Set<String> tags = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

		public Message(String name) {
			this.name = name;
		}
	}

	@Test
	public void messageWithoutNoArgConstructorRoundTrips() throws Exception {
		Message message = new Message("call");
		message.tags.add("queue");

		// objectToByteArray and byteArrayToObject are used as a pair: the first turns the object
		// into bytes and the second rebuilds it.
		Message copy = (Message) KryoSerializer.byteArrayToObject(KryoSerializer.objectToByteArray(message));

		assertEquals("call", copy.name);
		assertEquals(Collections.singleton("queue"), copy.tags);
	}
}
