/*
 * Checks that a widget's configuration map survives being written to one string by
 * buildConfiguration and read back by setConfiguration.
 */
package com.evleren.panel.client.dashboard;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * A widget's settings are stored as one configuration string and read back from it.
 */
public class DashboardWidgetTest {

	/**
	 * Minimal concrete widget; only the name and title are needed to construct it.
	 */
	private static class TestWidget extends DashboardWidget {
		private static final long serialVersionUID = 1L;

		public String getName() { return "test"; }

		public String getTitle() { return "test"; }
	}

	@Test
	public void valueWithSemicolonIsReadBackUnchanged() {
		final TestWidget saved = new TestWidget();
		// The value contains a semicolon; the round trip must still give exactly the map
		// {filter=a;b}.
		saved.configuration.put("filter", "a;b");
		final TestWidget loaded = new TestWidget();
		loaded.setConfiguration(saved.buildConfiguration());
		assertEquals(Collections.singletonMap("filter", "a;b"), loaded.configuration);
	}
}
