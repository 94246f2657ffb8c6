/*
 * Immutable settings for one queue alert configuration: the queue ids it watches, upper and lower
 * limits, a colour value, whether to show a notification, and an alert target. Equality and
 * hashing rest only on configurationId, so two alerts with the same id but different limits count
 * as equal in sets and maps.
 */
package com.evleren.panel.lib.pbx.service.model.queuealerts;

import com.evleren.panel.lib.enums.AlertType;

import java.util.Set;

public final class QueueAlert
{

	private final String configurationId;
	/**
	 * The set reference is stored and returned as passed, so the field is final but the set's
	 * contents can still change through any holder of that reference.
	 */
	private final Set<String> queues;
	private final boolean showNotification;
	private final int upperLimit;
	private final int lowerLimit;
	private final int visualClueColor;
	
	private final AlertType target;

	public QueueAlert(String configurationId, Set<String> queues, boolean showNotification, int upperLimit, int lowerLimit, int visualClueColor, AlertType target)
	{
		this.configurationId = configurationId;
		this.queues = queues;
		this.target = target;
		this.showNotification = showNotification;
		this.upperLimit = upperLimit;
		this.lowerLimit = lowerLimit;
		this.visualClueColor = visualClueColor;
	}

	public AlertType getTarget()
	{
		return this.target;
	}

	public String getConfigurationId()
	{
		return this.configurationId;
	}

	public Set<String> getQueueUUID()
	{
		return this.queues;
	}

	public boolean isShowNotification()
	{
		return this.showNotification;
	}

	public int getUpperLimit()
	{
		return this.upperLimit;
	}

	public int getLowerLimit()
	{
		return this.lowerLimit;
	}

	public int getVisualClueColor()
	{
		return this.visualClueColor;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.configurationId == null) ? 0 : this.configurationId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		QueueAlert other = (QueueAlert) obj;
		if (this.configurationId == null)
		{
			if (other.configurationId != null)
				return false;
		}
		else if (!this.configurationId.equals(other.configurationId))
			return false;
		
		return true;
	}

	@Override
	public String toString()
	{
		// Reports only the target and the queue count; a null queues set throws
		// NullPointerException here.
		return new StringBuilder("QueueAlert [target=").append(this.target).append(", queues: ").append(this.queues.size()).append("]").toString();
	}

}
