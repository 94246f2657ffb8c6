/*
 * Wraps the callback-based ChannelStreamResolver in a blocking call. resolve clears the flag,
 * starts resolution and waits for streamResolved to store the channel and set the flag.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.util.WaitableBoolean;

public class SynchronousChannelStreamResolver implements IChannelStreamResloveListener {

	private ChannelStreamResolver channelStreamResolver;
	private WaitableBoolean resolved;

	private AsteriskChannel resolutionChannel;

	public SynchronousChannelStreamResolver(ChannelStreamResolver.Type type) {
		this.channelStreamResolver = new ChannelStreamResolver(type, this);
		this.resolved = new WaitableBoolean();
	}

	public AsteriskChannel resolve(AsteriskChannel asteriskChannel, long timeout) {
		resolved.setValue(false);
		channelStreamResolver.resolve(asteriskChannel);
		try {
			// Returns null when no result arrives within the timeout. An interrupt is rethrown as
			// an unchecked exception.
			if (!resolved.waitUntilTrue(timeout))
				return null;
			else
				return resolutionChannel;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void streamResolved(ChannelStreamResolver channelStreamResolver, AsteriskChannel asteriskChannel) {
		resolutionChannel = asteriskChannel;
		resolved.setValue(true);
	}
}
