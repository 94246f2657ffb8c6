/*
 * Checks that a DIALING_TO resolver reports the phone channel behind a Local channel even when the
 * relative channel is set only after resolve was called. The channel helper fixes every field
 * except the id and the name.
 */
package com.evleren.panel.server.core.asterisk.driver;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChannelStreamResolverTest {

	private static AsteriskChannel channel(String id, String name) {
		return new AsteriskChannel("hash", id, name, "", "", "100", "from-internal", AsteriskChannel.State.UP, 0);
	}

	@Test
	public void dialingToReportsTheEndpointBehindARelativeSetLater() {
		List<AsteriskChannel> resolved = new ArrayList<AsteriskChannel>();
		ChannelStreamResolver resolver = new ChannelStreamResolver(ChannelStreamResolver.Type.DIALING_TO,
				(streamResolver, asteriskChannel) -> resolved.add(asteriskChannel));
		AsteriskChannel local = channel("1.1", "Local/200@from-internal-00000003;1");
		AsteriskChannel phone = channel("1.2", "SIP/200-00000004");

		// resolve runs before the relative channel exists, so the report has to come from setting
		// the relative channel later.
		resolver.resolve(local);
		local.setRelativeLocalChannel(phone);

		// Exactly one report, naming the phone channel rather than the Local channel.
		assertEquals(1, resolved.size());
		assertEquals(phone, resolved.get(0));
	}
}
