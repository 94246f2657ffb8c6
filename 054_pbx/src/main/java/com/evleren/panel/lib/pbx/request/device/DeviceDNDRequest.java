package com.evleren.panel.lib.pbx.request.device;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Device;

/**
 * Device request that adds a do-not-disturb flag for the target device, while the device id is
 * handled by DeviceRequest.
 */
public class DeviceDNDRequest extends DeviceRequest {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays false when the request is built with the no-argument constructor and no setter is
	 * called.
	 */
	private boolean dndOn = false;

	public DeviceDNDRequest() {
		super();
	}

	public DeviceDNDRequest(User user, Device device, boolean dndOn) {
		super(user, device);
		this.dndOn = dndOn;
	}

	public boolean isDndOn() {
		return dndOn;
	}

	public void setDndOn(boolean dndOn) {
		this.dndOn = dndOn;
	}

}
