/*
 * Sends RRIRequests for the overloaded method describe to a listener bound to a Service and checks
 * that the overload is picked by argument type. The Integer 7 reaches describe(int), and "seven"
 * reaches describe(String).
 */
package com.evleren.panel.lib.communication.request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIReply;
import com.evleren.panel.lib.communication.request.RemoteRequestInvocationListener.RRIRequest;

public class RemoteRequestInvocationListenerTest {

	public static class Service {
		public String describe(int value) {
			return "number " + value;
		}

		public String describe(String value) {
			return "text " + value;
		}
	}

	private final RemoteRequestInvocationListener<Service> listener = new RemoteRequestInvocationListener<Service>() {
		{
			bindInstance(new Service());
		}

		@Override
		protected void afterRequestInvocation(String methodName, Object[] arguments, Object result) {
		}
	};

	private String call(Object argument) {
		// Builds a request for describe that expects a String reply, handles it directly without a
		// broker, and unwraps the result.
		RRIRequest request = new RRIRequest.RequestBuilder(Service.class).method("describe").replyWith(String.class).call(argument);
		return RRIReply.getResult(String.class, (RRIReply) listener.handleRequest(request));
	}

	@Test
	public void callsTheOverloadThatTakesTheArguments() {
		assertEquals("number 7", call(7));
		assertEquals("text seven", call("seven"));
	}
}
