package com.evleren.panel.lib.pbx.request.device;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.Device;

/**
 * Permission-checked request that names a device by id only; the device object itself is not kept.
 */
public class DeviceRequest extends PermissibleRequest {
	private static final long serialVersionUID = 1L;
	private String deviceId;
	
	public DeviceRequest(){
		super();
	}
	
	public DeviceRequest(User user, Device device) {
		super(user);
		// A null device throws NullPointerException here, unlike ConferenceRoomRequest, which
		// accepts a null room.
		this.deviceId = device.getId();
	}
	
	public String getDeviceId(){
		return this.deviceId;
	}
	
	/**
	 * Points the request at another device by replacing the stored id; a null argument throws.
	 */
	public void setDevice(Device device){
		this.deviceId = device.getId();
	}
	
}
