package com.evleren.panel.lib.communication.request;

import java.util.concurrent.Future;

public interface RequestClient {

	public interface Callback {
		public void onSuccess(Reply reply);

		public void onException(Exception exception);

	}

	/**
	 * 
	 * @param context
	 *            Location defining the destination
	 * @param request
	 *            The request made
	 * @param callback
	 *            The callback to get reply messages or exceptions if
	 *            applicable.
	 * @return A future for the reply that can be used to cancel the request
	 */
	public abstract Future<Reply> send(String context, Request request, Callback callback);

	public abstract void send(String context, Action action);

}
