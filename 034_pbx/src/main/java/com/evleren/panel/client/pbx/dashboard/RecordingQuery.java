/*
 * Feeds a lazy-loading Vaadin container with call recordings fetched from a core server for a set
 * of extensions. The constructor turns the container's sort columns into one order string. size()
 * asks the server for a record count, and loadItems() asks for one page in that order; each blocks
 * up to RESPONSE_TIME on a Future from the communication module. The extension set is shared with
 * the caller, so later changes to it affect the calls that follow.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.request.ActionException;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshRequest;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.lazyquerycontainer.Query;

public class RecordingQuery implements Query {
    private static final Logger logger = LoggerFactory.getLogger(RecordingQuery.class);
	/**
	 * Milliseconds to wait for each server reply; once 20000 ms pass the wait times out and the
	 * call is handled as an error.
	 */
	private final static long RESPONSE_TIME = 20000;

    /**
     * Comma-separated sort clause, filled once in the constructor and sent with every page
     * request.
     */
    private final StringBuilder order = new StringBuilder();
    private final ClientRootUI clientRootUI;
    private final RecordingDashboardWidget dashboard;
    private final Set<Extension> extSet;
    private final String requestId;

    public RecordingQuery(ClientRootUI clientRootUI, CoreServerInstance coreServerInstance, Set<Extension> extSet,
					   RecordingDashboardWidget dashboard, Object[] sortPropertyIds, boolean[] sortStates) {
        this.clientRootUI = clientRootUI;
        this.extSet = extSet;
        this.dashboard = dashboard;
        // Destination key for both requests, fixed per core server instance by appending its id.
        requestId = new StringBuilder("com.evleren.panel.server.core.recording.entity.request-")
                .append(coreServerInstance.getId()).toString();
        // sortStates must be at least as long as sortPropertyIds, and each entry becomes "property
        // ASC|DESC". callerId is split into callerIdName with its own direction, then
        // callerIdNumber, which takes the direction appended below. Example: ids [callerId,
        // duration] with states [true, false] give "callerIdName ASC,callerIdNumber ASC,duration
        // DESC".
        for (int i = 0; i < sortPropertyIds.length; i++) {
            if (i != 0) {
                order.append(",");
            }
            boolean asc = sortStates[i];
            if (sortPropertyIds[i].equals("callerId")) {
                order.append("callerIdName");
                if (asc) {
                    order.append(" ASC");
                } else {
                    order.append(" DESC");
                }
                order.append(",callerIdNumber");
            } else {
                order.append(sortPropertyIds[i]);
            }
            if (sortStates[i]) {
                order.append(" ASC");
            } else {
                order.append(" DESC");
            }
        }
    }

    @Override
    public int size() {
        // With no extensions nothing is sent and the container is empty.
        if (extSet.isEmpty()) {
            return 0;
        }
    	
    	Future<Reply> response = clientRootUI
    			.getModule(CommunicationModule.class)
    			.send(requestId, new RecordingCountRequest(extSet), null);
        try {
        	// Blocks the calling thread; a timeout throws and is handled in the catch below.
        	Reply reply = response.get(RESPONSE_TIME, TimeUnit.MILLISECONDS);
        	if (reply instanceof RecordingCountReply) {
        		if (reply.getException() != null) {
        			throw new ActionException(reply.getException().getCause());
        		}
        		int count = ((RecordingCountReply)reply).getCount();
        		// -1 signals that the server is still loading the recordings
                if (count == -1) {
                	// The dashboard flag is set on every successful count, so the loading state
                	// clears on the first non-negative reply.
                	dashboard.setRecordingsLoading(true);
                	return 0;
                } else {
                    dashboard.setRecordingsLoading(false);
                    return count;
                }
        	} else {
                logger.warn("Reply type is not defined for response {} with reply {} ", response, reply);
        	}
        } catch (Exception e) {
            logger.error("Error getting recording count: ", e);
            clientRootUI.openErrorDialog("Error getting recording count in Vaadin container", e);
        }
        // Reached after a wrong reply type or any exception, so the container shows no rows
        // instead of failing.
        return 0;
    }

    /**
     * Load items data.
     */
    @Override
    public List<Item> loadItems(int startIndex, int count) {
        // Skips the round trip when there are no extensions or no rows are wanted; startIndex and
        // count pass through unchanged as the page window.
        if (!extSet.isEmpty() && count != 0) {
        	Future<Reply> response = clientRootUI
        			.getModule(CommunicationModule.class)
        			.send(requestId, new RecordingRefreshRequest(
        					extSet, order.toString(), startIndex, count), null);
	        try {
	        	Reply reply = response.get(RESPONSE_TIME, TimeUnit.MILLISECONDS);
	        	if (reply instanceof RecordingRefreshReply) {
	        		if (reply.getException() != null) {
	        			throw new ActionException(reply.getException().getCause());
	        		}
		            List<Item> items = new LinkedList<>();
		            for (Recording recording : ((RecordingRefreshReply)reply).getRecordings()) {
		                // Wrapping each Recording as a bean item makes its getters the container's
		                // properties.
		                items.add(new BeanItem<>(recording));
		            }
		            return items;
	        	} else {
	                logger.warn("Reply type is not defined for response {} with reply {} ", response, reply);
	        	}
	        } catch (Exception e) {
	        	logger.error("Error refreshing recordings: ", e);
	            clientRootUI.openErrorDialog("Error refreshing recordings in Vaadin container", e);
	        }
        }
    	return new LinkedList<>();
    }

	/**
	 * Writes, deletes and new items are all rejected, so the container can only display data.
	 */
	@Override
	public void saveItems(List<Item> addedItems, List<Item> modifiedItems, List<Item> removedItems) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public boolean deleteAllItems() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Item constructItem() {
		throw new UnsupportedOperationException();
	}
}
