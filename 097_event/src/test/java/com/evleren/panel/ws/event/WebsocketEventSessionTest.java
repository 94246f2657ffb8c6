/*
 * Exercises WebsocketEventSession.matches with filters grouped by property name. Going by the
 * assertions, each filtered property must equal the value of one of its filters. "*" accepts any
 * value only when the event has that property, and an empty map accepts every event.
 */
package com.evleren.panel.ws.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.core.event.SystemEvent;
import com.evleren.panel.ws.event.message.MessageFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class WebsocketEventSessionTest {

	private static SystemEvent event(String type, String queue) {
		SystemEvent event = new SystemEvent(type) {
			private static final long serialVersionUID = 1L;
		};
		// The queue key is set even when its value is null, so the null cases test a key that is
		// present with a null value.
		event.getProperties().put("queue", queue);
		return event;
	}

	private static MessageFilter filter(String property, Object value) {
		MessageFilter filter = new MessageFilter();
		filter.setProperty(property);
		filter.setValue(value);
		return filter;
	}

	private static Map<String, Set<MessageFilter>> filters(MessageFilter... filters) {
		Map<String, Set<MessageFilter>> map = new HashMap<String, Set<MessageFilter>>();
		for (MessageFilter filter : filters) {
			if (!map.containsKey(filter.getProperty())) {
				// MessageFilter does not override equals or hashCode, so two filters on one
				// property both stay in the set; for example, queue maps to both the sales and the
				// support filters.
				map.put(filter.getProperty(), new HashSet<MessageFilter>());
			}
			map.get(filter.getProperty()).add(filter);
		}
		return map;
	}

	@Test
	public void everyFilteredPropertyMustMatchOneOfItsFilters() {
		Map<String, Set<MessageFilter>> filters = filters(filter("type", "*"), filter("queue", "sales"), filter("queue", "support"));

		assertTrue(WebsocketEventSession.matches(event("call", "support"), filters));
		assertFalse(WebsocketEventSession.matches(event("call", "billing"), filters));
		assertFalse(WebsocketEventSession.matches(event("call", null), filters(filter("agent", "*"))));
		assertTrue(WebsocketEventSession.matches(event("call", null), filters(filter("queue", null))));
		assertTrue(WebsocketEventSession.matches(event("call", "x"), filters()));
	}
}
