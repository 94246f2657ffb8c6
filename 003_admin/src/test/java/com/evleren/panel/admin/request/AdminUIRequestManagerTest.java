/*
 * Tests the root UI's request manager with a communication module that answers at once and a root
 * UI that runs access() work on the calling thread and records its dialogs. asyncRequest sends the
 * request's Request on the channel given by getRequestId. Because the fake answers synchronously,
 * the effects can be checked right after the call. A reply should reach onSuccess and an exception
 * the error dialog with the request's error message. A PermissibleReply of false should produce
 * the denied notice and skip onSuccess.
 */
package com.evleren.panel.admin.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.vaadin.module.UIModule;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.CallbackUiRequest;
import com.evleren.panel.lib.vaadin.request.PermissibleUIRequest;

import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The admin screens send their requests through the root UI's request manager: the reply goes
 * to the request's callback, a failure to the error dialog, a denied permission to a notice.
 */
public class AdminUIRequestManagerTest {

	/** The communication module answers every request with the given reply or exception. */
	private static class AnsweringModule implements CommunicationModule {
		/**
		 * Holds either a Reply or an Exception, and is set before each asyncRequest.
		 */
		Object answer;
		String channel;
		Request request;

		/**
		 * The callback runs on the caller's thread before send returns, and null is returned
		 * instead of a Future.
		 */
		public Future<Reply> send(String requestChannel, Request request, RequestClient.Callback callback) {
			this.channel = requestChannel;
			this.request = request;
			// Any answer that is not an Exception is cast to Reply, so any other type would fail
			// with a ClassCastException.
			if (answer instanceof Exception) callback.onException((Exception) answer);
			else callback.onSuccess((Reply) answer);
			return null;
		}
		/**
		 * Actions, event listeners and model listeners play no part in these tests and do nothing
		 * here.
		 */
		public void send(String actionChannel, Action action) {}
		public void addEventListener(String eventId, EventSubscriber.EventListener listener) {}
		public void removeEventListener(String eventId, EventSubscriber.EventListener listener) {}
		public void addModelListener(String key, ModelClient.ModelListener listener) {}
		public void removeModelListener(String key, ModelClient.ModelListener modelListener) {}
		public String getFactoryName() { return null; }
		public Class<?> getClassReference() { return CommunicationModule.class; }
	}

	/** The root UI without a browser: work runs at once and the dialogs are recorded. */
	@SuppressWarnings("serial")
	private static class RecordingRootUI extends AdministrationRootUI {
		final AnsweringModule module = new AnsweringModule();
		String errorMessage;
		Throwable error;
		String notice;

		@SuppressWarnings("unchecked")
		@Override
		public <T extends UIModule> T getModule(Class<T> clazz) {
			// Only CommunicationModule.class gets the fake; any other module class gets null.
			return clazz == CommunicationModule.class ? (T) module : null;
		}
		@Override
		public Future<Void> access(Runnable runnable) {
			// The runnable runs at once, so whatever the manager posts to the UI has already
			// happened when asyncRequest returns.
			runnable.run();
			return null;
		}
		@Override
		public void openErrorDialog(String message, Throwable exception) {
			errorMessage = message;
			error = exception;
		}
		@Override
		public void openNotification(String message) {
			notice = message;
		}
	}

	/**
	 * A single object implements both the callback and the permissible request, so it can take the
	 * reply, error and denial paths alike.
	 */
	private static class TestRequest implements CallbackUiRequest, PermissibleUIRequest {
		final Request request = new Request();
		Reply received;

		/**
		 * The request id is used as the send channel, and the first test checks that it arrives
		 * unchanged.
		 */
		public String getRequestId() { return "com.evleren.panel.server.core.config.request-7"; }
		public Request getRequest() { return request; }
		/**
		 * false means a success shows no success message.
		 */
		public boolean notifyOnSuccess() { return false; }
		public String getSuccessMessage() { return "saved"; }
		public String getErrorMessage() { return "could not save"; }
		public String getPermissionDeniedMessage() { return "not allowed"; }
		public void onSuccess(Reply reply) { received = reply; }
	}

	@Test
	public void replyReachesTheRequestAndFailuresTheErrorDialog() {
		RecordingRootUI rootUI = new RecordingRootUI();
		TestRequest uiRequest = new TestRequest();

		Reply reply = new Reply();
		rootUI.module.answer = reply;
		rootUI.getRequestManager().asyncRequest(uiRequest);
		assertEquals("com.evleren.panel.server.core.config.request-7", rootUI.module.channel);
		assertSame(uiRequest.request, rootUI.module.request);
		assertSame(reply, uiRequest.received);
		assertNull(rootUI.errorMessage);

		Exception failure = new Exception("down");
		rootUI.module.answer = failure;
		// received is cleared before the failing call, so the last assertion proves the callback
		// was skipped on failure.
		uiRequest.received = null;
		rootUI.getRequestManager().asyncRequest(uiRequest);
		assertEquals("could not save", rootUI.errorMessage);
		assertSame(failure, rootUI.error);
		assertNull(uiRequest.received);
	}

	@Test
	public void deniedReplyShowsTheDeniedNoticeInsteadOfTheCallback() {
		RecordingRootUI rootUI = new RecordingRootUI();
		TestRequest uiRequest = new TestRequest();
		// A denied reply, which should turn into the notice "not allowed" instead of a call to
		// onSuccess.
		rootUI.module.answer = new PermissibleReply(false);

		rootUI.getRequestManager().asyncRequest(uiRequest);

		assertEquals("not allowed", rootUI.notice);
		assertNull(uiRequest.received);
	}
}
