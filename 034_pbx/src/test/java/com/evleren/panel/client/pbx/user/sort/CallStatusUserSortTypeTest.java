/*
 * Checks that CallStatusUserSortType notifies its listeners once when a call segment is added to a
 * device of a user it tracks. The user gets an extension collection under the PBX collection key,
 * holding one extension with one device, so the sort type can reach the device through the user.
 */
package com.evleren.panel.client.pbx.user.sort;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.client.user.sort.UserSortType;
import com.evleren.panel.client.user.sort.UserSortTypeUpdateListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.PbxConstants;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The call-status sort asks for a new order when a user's calls change.
 */
public class CallStatusUserSortTypeTest {

	@Test
	public void newCallOnUsersDeviceResorts() {
		final User user = new User();
		final User.UserCollection<Extension> extensions =
				new User.UserCollection<Extension>(user, PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
		user.addCollection(extensions);
		final Extension extension = new Extension("ext-100", "100");
		final Device device = new Device("SIP/100", true, false);
		extension.addDevice(device);
		extensions.addElement(extension);

		final CallStatusUserSortType sortType = new CallStatusUserSortType();
		// The user is added before the listener is registered, so any notification caused by
		// addUser itself is not counted.
		sortType.addUser(user);
		final AtomicInteger updates = new AtomicInteger();
		sortType.addUserSortTypeUpdateListener(new UserSortTypeUpdateListener() {
			public void updateSort(UserSortType userSortType) {
				updates.incrementAndGet();
			}
		});

		// This is the only change after registration, so exactly one update is expected; zero or
		// two fails.
		device.addCallSegment(new CallSegment());

		assertEquals(1, updates.get());
	}
}
