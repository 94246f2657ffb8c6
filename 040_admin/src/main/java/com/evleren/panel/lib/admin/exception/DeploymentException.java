package com.evleren.panel.lib.admin.exception;

/**
 * This exception should be thrown whenever something happens during
 * a core node's deployment/redeployment that disallows it from
 * executing normally.
 */



public class DeploymentException extends RuntimeException {
	
	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;
	
	public DeploymentException() {
		super();		
	}
	
	/**
	 * Keep the underlying failure as the cause so its stack trace survives when this is rethrown.
	 */
	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DeploymentException(String message){
		super(message);
	}
	
	public DeploymentException(Throwable cause){
		super(cause);
	}
}
