package com.evleren.panel.lib.contact.exception;

/**
 * Failure of a phonebook operation. Unchecked, because the phonebook service is called through
 * lambdas and remote invocation that declare no exceptions.
 */
public class PhonebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PhonebookException(String message) {
        super(message);
    }

    /**
     * The directory or contact asked for does not exist.
     */
    public static class PhonebookNotFoundException extends PhonebookException {

        private static final long serialVersionUID = 1L;

        public PhonebookNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * The user lacks the access the operation needs to the directory.
     */
    public static class PhonebookSecurityException extends PhonebookException {

        private static final long serialVersionUID = 1L;

        /**
         * The user is not the owner of the directory.
         */
        public PhonebookSecurityException(String userId, long directoryId) {
            super("User " + userId + " does not own directory " + directoryId);
        }

        /**
         * write tells whether write access or read access was missing.
         */
        public PhonebookSecurityException(String userId, long directoryId, boolean write) {
            super("User " + userId + " has no " + (write ? "write" : "read") + " access to directory " + directoryId);
        }

    }
}
