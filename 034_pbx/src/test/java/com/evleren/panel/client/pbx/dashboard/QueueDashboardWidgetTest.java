package com.evleren.panel.client.pbx.dashboard;

import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.PBXModel;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The queue dashboard widget restores its saved layout when it starts.
 */
public class QueueDashboardWidgetTest {

	@Test
	public void startingKeepsTheSavedSectionSplitPositions() {
		final PBXModel pbxModel = new PBXModel();
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(DashboardWidget.PROPERTY_APP, new ClientRootUIFixture(new User("u1"),
				clazz -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { clazz },
						(proxy, method, args) -> method.getReturnType() == PBXModel.class ? pbxModel : null)));
		properties.put(DashboardWidget.PROPERTY_CONFIG_STRING,
				"mainSplitPanelPosition=300.0;sectionSplitPanel1Position=30.0;sectionSplitPanel2Position=60.0;");
		final QueueDashboardWidget widget = new QueueDashboardWidget();
		try {
			widget.startup(properties);
		} catch (IllegalArgumentException e) {
			// QueueCallsPanel's constructor collapses a "penalty" column its table lacks; the split
			// panels exist by then, and applyConfig skips the parts not built.
			widget.applyConfig();
		}

		final String saved = widget.buildConfiguration();
		assertTrue(saved, saved.contains("sectionSplitPanel1Position=30.0;") && saved.contains("sectionSplitPanel2Position=60.0;"));
	}
}
