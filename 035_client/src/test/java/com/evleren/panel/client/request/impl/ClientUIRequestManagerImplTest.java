/*
 * Checks how ClientUIRequestManagerImpl handles an asynchronous UI request. A stub
 * CommunicationModule records each send instead of sending, and a stub root UI records
 * notifications and error dialogs. Each test then takes the callback the manager passed to send
 * and calls it as the server would. Tests cover a normal reply, a denied PermissibleReply and an
 * exception, asserting where each one ends up.
 */
package com.evleren.panel.client.request.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.vaadin.module.UIModule;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The client UI request manager sends each UI request on its channel and routes the reply to the
 * request's callback, a denial to a notification, and a failure to the error dialog.
 */
public class ClientUIRequestManagerImplTest {

	/**
	 * Recorders filled by the stubs: notifications and error dialogs from the root UI, each send
	 * as {channel, request, callback}, and the replies that reach the UI request's own onSuccess.
	 */
	private final List<String> notifications = new ArrayList<String>();
	private final List<Object[]> errors = new ArrayList<Object[]>();
	private final List<Object[]> sent = new ArrayList<Object[]>();
	private final List<Reply> callbackReplies = new ArrayList<Reply>();

	private ClientUIRequestManagerImpl manager;

	/**
	 * Every send is recorded and returns a null Future; the other methods do nothing.
	 */
	private final CommunicationModule communication = new CommunicationModule() {
		public String getFactoryName() { return null; }
		public Class<?> getClassReference() { return CommunicationModule.class; }
		public void addEventListener(String eventId, EventSubscriber.EventListener listener) {}
		public void removeEventListener(String eventId, EventSubscriber.EventListener listener) {}
		public void addModelListener(String key, ModelClient.ModelListener listener) {}
		public void removeModelListener(String key, ModelClient.ModelListener modelListener) {}
		public Future<Reply> send(String requestChannel, Request request, RequestClient.Callback callback) {
			sent.add(new Object[] { requestChannel, request, callback });
			return null;
		}
		public void send(String actionChannel, Action action) {}
	};

	/**
	 * getModule hands out the communication stub for CommunicationModule and null for any other
	 * module class.
	 */
	private final ClientRootUI rootUI = new ClientRootUI() {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override
		public <T extends UIModule> T getModule(Class<T> clazz) {
			return clazz == CommunicationModule.class ? (T) communication : null;
		}

		@Override
		public void openNotification(String notification) {
			notifications.add(notification);
		}

		@Override
		public void openErrorDialog(String message, Throwable e) {
			errors.add(new Object[] { message, e });
		}
	};

	private final Request request = new Request();

	/**
	 * The request id doubles as the send channel, as sendAndGetCallback asserts. notifyOnSuccess
	 * is false, so a success must not open a notification; "request failed" is the message
	 * expected in the error dialog.
	 */
	private final CallbackUiRequest uiRequest = new CallbackUiRequest() {
		public String getRequestId() { return "com.evleren.panel.server.core.test-1"; }
		public Request getRequest() { return request; }
		public boolean notifyOnSuccess() { return false; }
		public String getSuccessMessage() { return null; }
		public String getErrorMessage() { return "request failed"; }
		public void onSuccess(Reply reply) { callbackReplies.add(reply); }
	};

	@Before
	public void setUp() {
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("rootUI", rootUI);
		// The ComponentContext proxy answers getProperties with the table holding the root UI
		// under "rootUI" and null to everything else.
		final ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getProperties".equals(method.getName()) ? properties : null;
					}
				});
		manager = new ClientUIRequestManagerImpl();
		manager.startup(context);
	}

	/**
	 * Sends the UI request and asserts that it went out once, on the channel equal to the request
	 * id, with the same Request object. It then returns the callback the manager supplied, so a
	 * test can play the server's answer.
	 */
	private RequestClient.Callback sendAndGetCallback() {
		manager.asyncRequest(uiRequest);
		assertEquals(1, sent.size());
		assertEquals("com.evleren.panel.server.core.test-1", sent.get(0)[0]);
		assertSame(request, sent.get(0)[1]);
		return (RequestClient.Callback) sent.get(0)[2];
	}

	@Test
	public void replyGoesToTheRequestCallback() {
		final Reply reply = new Reply();
		// A plain Reply must reach the callback as the same object, with no notification and no
		// error dialog.
		sendAndGetCallback().onSuccess(reply);
		assertEquals(1, callbackReplies.size());
		assertSame(reply, callbackReplies.get(0));
		assertTrue(notifications.isEmpty());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void deniedReplyIsNotifiedWithTheReplyMessage() {
		// A PermissibleReply built with false is a denial; its message "not allowed" must be shown
		// through openNotification.
		sendAndGetCallback().onSuccess(new PermissibleReply("not allowed", false));
		assertEquals(1, notifications.size());
		assertEquals("not allowed", notifications.get(0));
	}

	@Test
	public void deniedReplyDoesNotReachTheCallback() {
		sendAndGetCallback().onSuccess(new PermissibleReply("not allowed", false));
		assertTrue(callbackReplies.isEmpty());
	}

	@Test
	public void exceptionOpensTheErrorDialog() {
		final Exception failure = new Exception("down");
		// The dialog must show the request's error message and carry the very exception passed in,
		// while the callback gets nothing.
		sendAndGetCallback().onException(failure);
		assertEquals(1, errors.size());
		assertEquals("request failed", errors.get(0)[0]);
		assertSame(failure, errors.get(0)[1]);
		assertTrue(callbackReplies.isEmpty());
	}
}
