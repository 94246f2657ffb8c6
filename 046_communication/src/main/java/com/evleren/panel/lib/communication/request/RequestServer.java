package com.evleren.panel.lib.communication.request;

public interface RequestServer {
	public interface RequestListener {
		/**
		 * Handles received request messages.
		 * 
		 * @param request
		 *            The request received
		 */
		public abstract Reply handleRequest(Request request);

		/**
		 * Handles received action messages. These occur when the client does
		 * not actually need a reply, fire and forget.
		 * 
		 * @param action
		 *            The action received
		 */
		public abstract void handleAction(Action action);
	}

	/**
	 * Start listening on a specific context basis. All communications
	 * occurring on that context are passed to this listener.
	 * 
	 * @param context
	 *            The identified context for this listener
	 * @param listener
	 *            The listener for the session
	 */
	public abstract void registerRequestListener(String context, RequestListener listener);

	public void unregisterRequestListener(String context);

	/**
	 * Sends a reply to the given request.
	 * 
	 * @param request
	 *            The request being answered
	 * @param reply
	 *            The reply to send
	 */
	public abstract void respond(Request request, Reply reply);

}
