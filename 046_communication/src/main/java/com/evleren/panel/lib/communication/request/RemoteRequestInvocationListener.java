/*
 * Answers requests by calling methods of a bound service object through reflection. A subclass
 * must call bindInstance before any request arrives, because handleRequest reads serviceInstance
 * directly. handleRequest accepts only RRIRequest. It picks the first declared method whose name
 * and arguments fit, invokes it, and wraps the result or the thrown exception in an RRIReply.
 * After each successful call it runs afterRequestInvocation. Clients build requests with
 * RRIRequest.RequestBuilder and unpack replies with RRIReply.getResult, which rethrows any remote
 * exception.
 */
package com.evleren.panel.lib.communication.request;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class RemoteRequestInvocationListener<S> implements RequestServer.RequestListener {
	private S serviceInstance;

	protected final void bindInstance(S instance) {
		serviceInstance = instance;
	}
	
	protected abstract void afterRequestInvocation(String methodName, Object[] arguments, Object result);

	/**
	 * Maps a primitive class to its wrapper and leaves other classes unchanged, e.g. int to
	 * Integer and void to Void. RRIReply.getRestult casts through this type, and a cast through
	 * int.class would reject every boxed value.
	 */
	private static Class<?> boxed(Class<?> type) {
		return MethodType.methodType(type).wrap().returnType();
	}

	/**
	 * A null argument array counts as zero arguments. A primitive parameter needs a non-null
	 * wrapper argument, but which primitive is not compared, so Method.invoke decides the exact
	 * conversion. A reference parameter accepts null or any instance of its type.
	 */
	private static boolean argumentsMatch(Method method, Object[] args) {
		final Class<?>[] types = method.getParameterTypes();
		if (types.length != (args == null ? 0 : args.length)) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (types[i].isPrimitive()) {
				if (args[i] == null || !MethodType.methodType(args[i].getClass()).unwrap().returnType().isPrimitive()) {
					return false;
				}
			} else if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Reply handleRequest(Request request) {
		if (!(request instanceof RRIRequest)) {	
			throw new RRIException("RemoteRequestInvocationListener only handles RRIRequests");
		} else {
			final RRIRequest rriRequest = (RRIRequest) request;
			// getDeclaredMethods lists only methods declared on the concrete class, not inherited
			// ones, in no fixed order, so with overloads the first fitting method wins.
			// Non-accessible methods surface as IllegalAccessException below.
			for (Method method : serviceInstance.getClass().getDeclaredMethods()) {
				if (method.getName().equals(rriRequest.getMethodName()) && argumentsMatch(method, rriRequest.getArguments())) {
					// The reply is built before invoking so that the catch blocks have an object
					// to fill when invoke fails.
					RRIReply reply = new RRIReply(null, boxed(method.getReturnType()));
					try {
						final Object result = method.invoke(serviceInstance, rriRequest.getArguments());
						reply = new RRIReply(result, boxed(method.getReturnType()));
	
						try {
							// If the hook fails, the reply still holds the result, but getResult
							// will throw the recorded exception instead of returning it.
							afterRequestInvocation(rriRequest.getMethodName(), rriRequest.getArguments(), result);
						} catch (final Throwable t) {
							reply.setInvocationException(new RRIException(
									"Exception while calling AOP method: afterRequestInvocation", t));
						}
	
					} catch (IllegalAccessException | IllegalArgumentException e) {
						// Reflective failures set the exception, the invocation exception and a
						// message on the reply.
						final RRIException error = new RRIException(e);
						reply.setException(error);
						reply.setInvocationException(error);
						reply.setMessage("Error while invoking remote method via MTL");
					} catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper so the client sees the exception the
						// service method itself threw.
						reply.setInvocationException(e.getCause());
					}
					return reply;
				}
			}

			// When no method fits, the listener throws rather than sending a reply.
			throw new RRIException("Bound interface : " + serviceInstance.getClass().getName()
					+ " does not have method: " + rriRequest.getMethodName());
		}
	}

	@Override
	public void handleAction(Action action) {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * The private constructor means instances come only from RequestBuilder. handleRequest reads
	 * only methodName and arguments; targetClass and returnType travel along unused there.
	 */
	public static class RRIRequest extends Request {
		private static final long serialVersionUID = -1675635592498815890L;

		private Class<?> targetClass;
		private Object[] arguments;
		private Class<?> returnType;
		private String methodName;

		private RRIRequest() {
		};

		public Class<?> getTargetClass() {
			return targetClass;
		}

		public Object[] getArguments() {
			return arguments;
		}

		public String getMethodName() {
			return methodName;
		}

		public Class<?> getReturnType() {
			return returnType;
		}

		/**
		 * call() returns the builder's single instance, so calling it again rewrites the arguments
		 * of the request already returned. Typical use: new
		 * RequestBuilder(Svc.class).method("find").replyWith(Foo.class).call(id).
		 */
		public static class RequestBuilder {

			RRIRequest result = new RRIRequest();

			/**
			 * 
			 * @param targetService
			 *            The service class possibly hosted remotely
			 */
			public RequestBuilder(Class<?> targetService) {
				result.targetClass = targetService;
			}

			/**
			 * Remote service method to call
			 * 
			 * @param methodName
			 */
			public RequestBuilder method(String methodName) {
				result.methodName = methodName;
				return this;
			}

			/**
			 * Return result type expected for the reply object.
			 * 
			 * @param returnType
			 */
			public RequestBuilder replyWith(Class<?> returnType) {
				result.returnType = returnType;
				return this;
			}

			/**
			 * Set the arguments of the request
			 * @param args
			 * @return The constructed RRIRequest object
			 */
			public RRIRequest call(Object... args) {
				// The varargs array is stored as given; call() with no arguments stores an empty
				// array.
				result.arguments = args;
				return result;
			}

		}

	}
	
	public static class RRIReply extends Reply {
		private static final long serialVersionUID = 8575292146750920214L;

		private Object result;
		private Class<?> resultType;
		private Throwable invocationException;

		RRIReply(Object restult, Class<?> resultType) {
			this.result = restult;
			this.resultType = resultType;
		}

		Class<?> getResultType() {
			return resultType;
		}

		void setResultType(Class<?> resultType) {
			this.resultType = resultType;
		}

		/**
		 * Casting through resultType requires the boxed type set by handleRequest.
		 */
		Object getRestult() {
			return resultType.cast(result);
		}

		void setRestult(Object restult) {
			this.result = restult;
		}

		void setInvocationException(Throwable value) {
			this.invocationException = value;
		}
		
		/**
		 * Checks run in order: a stored exception is thrown first, with checked ones wrapped; then
		 * a null clazz returns null, for void calls; then a null result throws. Example: a method
		 * returning null with clazz String.class throws IllegalArgumentException.
		 */
		public static <R> R getResult(Class<R> clazz, RRIReply object){
			if(object.invocationException!=null){
				if(object.invocationException instanceof RuntimeException){
					throw (RuntimeException)object.invocationException;
				} else {
					throw new RuntimeException("Remote method threw checked exception", object.invocationException);
				}
			} else if(clazz == null){
				return null;
			} else {
				if(object.result == null)
					throw new IllegalArgumentException("RRIReply object has no results the request was most likely for a void method");
				else return clazz.cast(object.result);
			}
		}
	}
	
	public static class RRIException extends RuntimeException{
		private static final long serialVersionUID = 2853518619327257220L;
		public RRIException(String message) {
			super(message);
		}
		public RRIException(String message, Throwable cause) {
			super(message, cause);
		}
		public RRIException(Throwable cause) {
			super(cause);
		}
	}

}
