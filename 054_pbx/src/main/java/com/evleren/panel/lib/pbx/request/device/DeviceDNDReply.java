package com.evleren.panel.lib.pbx.request.device;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Permission reply for a device do-not-disturb change, built empty, from an allowed flag or from
 * an exception.
 */
public class DeviceDNDReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public DeviceDNDReply() {
		super();
	}

	public DeviceDNDReply(boolean allowed) {
		super(allowed);
	}

	public DeviceDNDReply(Exception exception) {
		super(exception);
	}
}
