/*
 * Supplies each registered filter listener with its own set of two filters, a text filter and an
 * extension-group filter, and keeps them per listener so that the same instances are reported back
 * on unregistration. startup must receive the ClientRootUI under the "app" key before any listener
 * registers. setTaskExecutorService affects only the filters built after it is called.
 */
package com.evleren.panel.client.pbx.account.filter;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.filter.UserAccountFilter;
import com.evleren.panel.client.account.filter.UserAccountFilterListener;
import com.evleren.panel.client.account.filter.UserAccountFilterProvider;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBXUserAccountFilterProvider implements UserAccountFilterProvider {
    private ClientRootUI app;
    private static final Logger logger = LoggerFactory.getLogger(PBXUserAccountFilterProvider.class);
    private final Map<UserAccountFilterListener, Set<UserAccountFilter>> filters = new BPConcurrentHashMap<UserAccountFilterListener, Set<UserAccountFilter>>();
    private TaskExecutorService taskExecutorService;
    
    public void startup(Map<String, Object> properties) {
	Object appObj = properties.get("app");

	// A missing "app" entry, or one of the wrong type, aborts startup with
	// IllegalArgumentException.
	if (!(appObj instanceof ClientRootUI)) {
	    throw new IllegalArgumentException("No ClientApplication provided.");
	}
	app = (ClientRootUI) appObj;
	logger.debug("{}: Starting up PBXUserAccountFilterProvider", app.hashCode());
	
    }

    public void shutdown() {
    }

    @Override
    public void registerUserAccountFilterListener(UserAccountFilterListener listener) {
	logger.debug("{}: Registering UserAccountFilterListener: {}", app.hashCode(), listener);
	// A fresh set is built for each registration; registering the same listener again replaces its
	// stored set, and the earlier filters are not reported as unregistered.
	Set<UserAccountFilter> filters = buildFilters();
	this.filters.put(listener, filters);
	
	for(UserAccountFilter filter:filters){
	    listener.userAccountFilterRegistered(filter);
	}
    }
    
    @Override
    public void unregisterUserAccountFilterListener(UserAccountFilterListener listener) {
	logger.debug("{}: Unregistering UserAccountFilterListener: {}", app.hashCode(), listener);
	// Returns the set stored at registration, so the listener is told about the same filter
	// instances it received.
	Set<UserAccountFilter> filters = this.filters.remove(listener);
	for(UserAccountFilter filter:filters){
	    listener.userAccountFilterUnregistered(filter);
	}
    }
    
    public void setTaskExecutorService(TaskExecutorService taskExecutorService) {
        this.taskExecutorService = taskExecutorService;
    }
    
    private Set<UserAccountFilter> buildFilters(){
	Set<UserAccountFilter> filters = new CopyOnWriteArraySet<UserAccountFilter>();
	
	filters.add(new TextUserAccountFilter(app));
	// With a null executor, this filter saves its configuration on the thread that handled the
	// selection change.
	filters.add(new ExtensionGroupUserAccountFilter(taskExecutorService));
	return filters;
    }
}
