package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.asterisk.model.AsteriskChannel;

/**
 * Listens for <code>AsteriskChannel</code> stream end point found.
 *
 */
public interface IChannelStreamResloveListener {
	/**
	 * Invoked when a channel stream end point is found by
	 * the <code>ChannelStreamResolver</code>
	 * 
	 * @param streamResolver - <code>ChannelStreamResolver</code> that found
	 * the end point.
	 * @param channel - end point <code>AsteriskChannel</code>
	 */
	void streamResolved(ChannelStreamResolver streamResolver,
			AsteriskChannel channel);
}
