package com.evleren.panel.lib.asterisk.model;

import java.io.Serializable;

/**
 * Where a channel stands in the dial plan: context, extension and priority, and the application
 * with its data running there. A channel gets a new instance on every change, so this never
 * changes after construction.
 */
public class AsteriskChannelExtension implements Serializable {

	private static final long serialVersionUID = 1L;

	private String context;
	private String extension;
	private Integer priority;
	private String application;
	private String appData;

	public AsteriskChannelExtension() {
	}

	public AsteriskChannelExtension(final String context, final String extension, final Integer priority) {
		this(context, extension, priority, null, null);
	}

	public AsteriskChannelExtension(final String context, final String extension, final Integer priority,
			final String application, final String appData) {
		this.context = context;
		this.extension = extension;
		this.priority = priority;
		this.application = application;
		this.appData = appData;
	}

	public String getContext() {
		return context;
	}

	public String getExtension() {
		return extension;
	}

	public Integer getPriority() {
		return priority;
	}

	public String getApplication() {
		return application;
	}

	public String getAppData() {
		return appData;
	}

	@Override
	public String toString() {
		return "AsteriskChannelExtension [context=" + context + ", extension=" + extension + ", priority=" + priority
				+ ", application=" + application + ", appData=" + appData + "]";
	}
}
