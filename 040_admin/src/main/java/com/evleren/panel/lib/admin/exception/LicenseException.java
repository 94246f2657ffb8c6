/*
 * Unchecked exceptions for license failures; the four constructors only hand message and cause to
 * RuntimeException. The nested subclass carries a name and an email, fixed at construction and
 * read through getters, so a handler can single out a bind-required failure.
 */
package com.evleren.panel.lib.admin.exception;

/**
 * Thrown when a license cannot be read, verified, activated or removed.
 */
public class LicenseException extends RuntimeException {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	public LicenseException() {
		super();
	}

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(Throwable cause) {
		super(cause);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}

	public static class LicenseBindRequiredException extends LicenseException {

		/**
		 * @uml.property  name="serialVersionUID"
		 */
		private static final long serialVersionUID = 1474764259018985806L;
		/**
		 * @uml.property  name="name"
		 */
		private final String name;
		/**
		 * @uml.property  name="email"
		 */
		private final String email;

		/**
		 * Calls the implicit no-argument super constructor, so getMessage and getCause return null
		 * for this exception.
		 */
		public LicenseBindRequiredException(String name, String email) {
			this.name = name;
			this.email = email;
		}

		public String getName() {
			return name;
		}

		public String getEmail() {
			return email;
		}
	}
}
