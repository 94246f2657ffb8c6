/*
 * Tests how a channel splits its name into technology-specific parts, and how its variables are
 * kept by key, with collection events only for additions and removals.
 */
package com.evleren.panel.lib.asterisk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsteriskChannelTest {

	/**
	 * Builds a channel in state UP; only the name varies between tests.
	 */
	private static AsteriskChannel channel(String name) {
		return new AsteriskChannel("hash", "1.1", name, "", "", "100", "from-internal", AsteriskChannel.State.UP, 0);
	}

	@Test
	public void splitsChannelNamesByTechnology() {
		// For this name form the peer id comes before the dash, the sub id after it, and the text
		// in angle brackets is the masquerade part.
		AsteriskChannel sip = channel("SIP/100-0000001a<ZOMBIE>");
		assertEquals(AsteriskChannel.Technology.SIP, sip.getChannelTechnology());
		assertEquals("100", sip.getChannelPeerId());
		assertEquals("0000001a", sip.getChannelSubId());
		assertEquals("ZOMBIE", sip.getChannelMasq());

		// A Local name gives the extension before the @, the context up to the dash that starts
		// the sub id, and the leg after the semicolon.
		AsteriskChannel local = channel("Local/200@from-internal-00000003;2");
		assertEquals(AsteriskChannel.Technology.LOCAL, local.getChannelTechnology());
		assertEquals("200", local.getChannelLocalExtension());
		assertEquals("from-internal", local.getChannelLocalContext());
		assertEquals(Integer.valueOf(2), local.getChannelLocalLeg());

		// a rename clears what the previous name gave
		local.setName("DAHDI/1-1");
		assertEquals(AsteriskChannel.Technology.UNKNOWN, local.getChannelTechnology());
		assertNull(local.getChannelLocalExtension());
		assertNull(local.getChannelSubId());
	}

	@Test
	public void variablesAreAddedChangedAndRemovedByKey() {
		AsteriskChannel channel = channel("SIP/100-00000001");
		List<CollectionChangeEvent.Type> events = new ArrayList<CollectionChangeEvent.Type>();
		channel.addCollectionChangeListener("variable", event -> events.add(event.getType()));

		channel.setVariable("CDR(userfield)", "a");
		// Setting an existing key changes the variable in place, so there is no second ADD event
		// and still only one entry.
		channel.setVariable("CDR(userfield)", "b");
		assertEquals("b", channel.getVariableValue("CDR(userfield)"));
		assertEquals(1, channel.getVariables().values().size());

		// A null value removes the variable and fires REMOVE, giving two collection events in all.
		channel.setVariable("CDR(userfield)", null);
		assertNull(channel.getVariableValue("CDR(userfield)"));
		assertEquals(0, channel.getVariables().values().size());
		assertEquals(2, events.size());
		assertEquals(CollectionChangeEvent.Type.ADD, events.get(0));
		assertEquals(CollectionChangeEvent.Type.REMOVE, events.get(1));
	}

	@Test
	public void variablesWorkOnChannelBuiltWithoutArguments() {
		// The no-argument constructor must still give a usable variable collection.
		AsteriskChannel channel = new AsteriskChannel();
		channel.setVariable("CDR(userfield)", "a");
		assertEquals("a", channel.getVariableValue("CDR(userfield)"));
	}
}
