/*
 * Builds a new RecordingQuery whenever the lazy container asks for one, passing the container's
 * current sort columns along with the UI, the dashboard and a core server fixed at construction.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.vaadin.addons.lazyquerycontainer.Query;
import org.vaadin.addons.lazyquerycontainer.QueryDefinition;
import org.vaadin.addons.lazyquerycontainer.QueryFactory;

public class RecordingQueryFactory implements QueryFactory {
	private final ClientRootUI clientRootUI;
	private final CoreServerInstance coreServerInstance;
	private final RecordingDashboardWidget dashboard;
	/**
	 * Concurrent set handed by reference to each query, so adding or removing extensions changes
	 * what existing queries request; setExtSet swaps the reference, and only queries built
	 * afterwards see the new set.
	 */
	private Set<Extension> extSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

	public RecordingQueryFactory(ClientRootUI clientRootUI, RecordingDashboardWidget dashboard) {
		this.clientRootUI = clientRootUI;
		this.dashboard = dashboard;
		coreServerInstance = clientRootUI.getCurrentCoreServer();
	}

	@Override
	public Query constructQuery(QueryDefinition queryDefinition) {
		return new RecordingQuery(clientRootUI, coreServerInstance, extSet, dashboard,
				queryDefinition.getSortPropertyIds(), queryDefinition.getSortPropertyAscendingStates());
	}  

	public Set<Extension> getExtSet() {
		return extSet;
	}

	public void setExtSet(Set<Extension> extSet) {
		this.extSet = extSet;
	}
}
