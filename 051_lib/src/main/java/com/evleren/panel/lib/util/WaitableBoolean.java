package com.evleren.panel.lib.util;

/**
 * A boolean flag that threads can wait on until it turns true.
 */
public class WaitableBoolean
{
	private boolean value;

	public WaitableBoolean()
	{
		this(false);
	}

	public WaitableBoolean(boolean value)
	{
		this.value = value;
	}

	public synchronized void setValue(boolean value)
	{
		this.value = value;
		notifyAll();
	}

	public synchronized boolean isTrue()
	{
		return value;
	}

	public synchronized boolean isFalse()
	{
		return !value;
	}

	/**
	 * Waits until the value is true or the timeout passes.
	 *
	 * @param timeout milliseconds to wait, 0 to wait without limit
	 * @return the value when the wait ends
	 */
	public synchronized boolean waitUntilTrue(long timeout) throws InterruptedException
	{
		if (timeout <= 0)
		{
			while (!value)
			{
				wait();
			}
			return true;
		}
		long deadline = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (!value && left > 0)
		{
			wait(left);
			left = deadline - System.currentTimeMillis();
		}
		return value;
	}
}
