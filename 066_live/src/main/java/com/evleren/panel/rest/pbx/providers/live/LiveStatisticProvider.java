/*
 * Serves the statistics of a parent queue or agent. With no identifier it returns all values;
 * otherwise it returns one statistic by name or id, registered as a sub-resource property. No
 * access filtering is applied, and any other parent yields null.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

public class LiveStatisticProvider extends DefaultRestResourceProvider {

	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		IndexedCollection<Statistic<?>> stats = getStatisticsFromParent();
		if (stats == null)
			return null;
		if (resourceIdentifier == null)
			return stats.values();
		String property = searchByIdentifier ? "name" : "id";
		Statistic<?> stat = stats.get(property, resourceIdentifier);
		if (stat != null)
			addSubResourceProperty("com.evleren.panel.pbx.statistic", stat);
		// A missed lookup returns null rather than an error.
		return stat;
	}

	private IndexedCollection<Statistic<?>> getStatisticsFromParent() {
		if (getParentInstance() instanceof Queue)
			return ((Queue) getParentInstance()).getStatistics();
		if (getParentInstance() instanceof Agent)
			return ((Agent) getParentInstance()).getStatistics();
		return null;
	}

}
