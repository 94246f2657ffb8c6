package com.evleren.panel.rest.core.providers.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.admin.model.UserStatusConfig;
import com.evleren.panel.rest.service.ResourceInternalServerException;

import org.junit.Test;

public class UserStatusProviderTest {

	@Test
	public void renamingToAnotherStatusNameIsAConflict() {
		CoreServerConfigurationModel model = new CoreServerConfigurationModel("core1");
		model.addUserStatus(new UserStatusConfig("s1", "Lunch", "out", "", -1L, true));
		model.addUserStatus(new UserStatusConfig("s2", "Meeting", "out", "", -1L, true));
		try {
			new UserStatusProvider(model, null).udpateUserStatus("s2", new UserStatusConfig("s2", "Lunch", "out", "", -1L, true));
			fail();
		} catch (ResourceInternalServerException e) {
			assertEquals(409, e.getResponse().getStatus());
		}
	}
}
