/*
 * Contract for replies that report one Exception per item, keyed by T.
 */
package com.evleren.panel.lib.core.request;

import java.util.Map;

public interface MultiStatusReply<T> {
	
	public Map<T, Exception> getResults();
}
