package com.evleren.panel.server.license;

import com.evleren.panel.lib.license.communication.LicenseBindAuthorizationRequest;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements behavior to bind and authorize
 * a license using the specified primary and secondary
 * bind values.
 * 
 * Subclasses must implement handleBindAuthorization().
 */
public abstract class LicenseBindHandler 
{
	private String primaryValue, secondaryValue;
	private LinkedBlockingQueue resultQueue;
	
	public LicenseBindHandler()
	{
		super();
		
		// Capacity 1 holds a single result. If one is already waiting, a further offerResult() is
		// dropped instead of blocking.
		resultQueue = new LinkedBlockingQueue(1);
	}
	
	/**
	 * Takes and returns the result.
	 * 
	 * Blocks waiting for a result.
	 * 
	 * @return
	 * 	True if the license was successfully bound
	 * @throws InterruptedException
	 */
	public final boolean takeResult() throws InterruptedException
	{
		// This blocks until offerResult() supplies a value. Each result is taken once, so a second
		// call waits for another offer.
		return (Boolean)resultQueue.take();
	}
	
	/**
	 * Sets the result on this handler
	 * and triggers any waiting thread.
	 * 
	 * @param result
	 * 	The result true or false
	 */
	protected final void offerResult(boolean result)
	{
		// offer() never blocks, so the caller is not held up even when no thread is waiting in
		// takeResult().
		resultQueue.offer(result);
	}
	
	/**
	 * Retrieve the currently bound value.
	 */
	protected final String getPrimaryValue() 
	{
		return primaryValue;
	}

	/**
	 * Sets the currently bound value.
	 * 
	 * @param primaryValue
	 */
	protected final void setPrimaryValue(String primaryValue) 
	{
		this.primaryValue = primaryValue;
	}
	
	/**
	 * Retrieves the currently bound secondary value.
	 */
	protected final String getSecondaryValue()
	{
		return secondaryValue;
	}
	
	/**
	 * Sets the secondary value
	 * to bind with.
	 * 
	 * @param secondaryValue
	 * 	The secondaryValue to set
	 */
	protected final void setSecondaryValue(String secondaryValue) 
	{
		this.secondaryValue = secondaryValue;
	}
	
	/**
	 * Implement this method to bind the license.
	 * 
	 * @param bindLicenseReason
	 * 	The reason why this license is being asked to be bound.
	 */
	protected abstract void handleBindAuthorization(LicenseBindAuthorizationRequest bindLicenseReason);
}
