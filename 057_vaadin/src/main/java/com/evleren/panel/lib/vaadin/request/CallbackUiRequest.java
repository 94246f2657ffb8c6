package com.evleren.panel.lib.vaadin.request;

import com.evleren.panel.lib.communication.request.Reply;

/**
 * A UI request whose caller wants the reply once the request succeeded.
 */
public interface CallbackUiRequest extends UIRequest {

	void onSuccess(Reply reply);
}
