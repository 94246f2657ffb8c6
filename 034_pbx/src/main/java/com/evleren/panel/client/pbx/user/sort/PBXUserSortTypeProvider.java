/*
 * Supplies the PBX sort types (talk time, call status, caller ID number and caller ID name) to
 * each registered UserSortTypeListener. startup must run before any registration, because the
 * debug logging in both register methods dereferences app. Each listener gets its own new set of
 * sort-type objects. That set is kept in a map so the same objects can be reported back when the
 * listener unregisters.
 */
package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.user.sort.UserSortType;
import com.evleren.panel.client.user.sort.UserSortTypeListener;
import com.evleren.panel.client.user.sort.UserSortTypeProvider;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserSortTypeProvider for extensions.
 * 
 */
public class PBXUserSortTypeProvider implements UserSortTypeProvider {
  private ClientRootUI app;
  private final static Logger logger = LoggerFactory.getLogger(PBXUserSortTypeProvider.class);
  /**
   * Keyed by listener; the value holds the exact sort-type instances announced to that listener.
   */
  private final Map<UserSortTypeListener, Set<UserSortType>> filters = new BPConcurrentHashMap<UserSortTypeListener, Set<UserSortType>>();

  /**
   * Requires the "app" property to be a ClientRootUI. A missing or wrongly typed value throws
   * IllegalArgumentException and leaves app unset.
   */
  public void startup(Map<String, Object> properties) {
    
    final Object appObj = properties.get("app");
    if (appObj instanceof ClientRootUI) {
      this.app = (ClientRootUI) appObj;
    } else {
      throw new IllegalArgumentException("No ClientApplication provided.");
    }
    
    logger.debug("{}: Starting up PBXUserSortTypeProvider", app.hashCode());
  }

  public void shutdown() {
    // nothing to do
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void registerUserSortTypeListener(UserSortTypeListener listener) {
    logger.debug("{}: Registering UserSortTypeListener: {}", app.hashCode(), listener);
    // New instances are built for each listener, so listener subscriptions held by one set of sort
    // types are never shared with another listener.
    Set<UserSortType> filters = buildFilters();
    this.filters.put(listener, filters);
    for (UserSortType filter : filters) {
      listener.userSortTypeRegistered(filter);
    }
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void unregisterUserSortTypeListener(UserSortTypeListener listener) {
    logger.debug("{}: Unregistering UserSortTypeListener: {}", app.hashCode(), listener);
    Set<UserSortType> filters = this.filters.remove(listener);
    for (UserSortType filter : filters) {
      listener.userSortTypeUnregistered(filter);
    }
  }

  /**
   * Build filters for extensions.
   * @return filters for extensions
   */
  private Set<UserSortType> buildFilters() {
    // CopyOnWriteArraySet keeps insertion order, so listeners receive the sort types in the order
    // they are added below.
    Set<UserSortType> filters = new CopyOnWriteArraySet<UserSortType>();

    filters.add(new TalkTimeUserSortType());
    filters.add(new CallStatusUserSortType());
    filters.add(new CIDNumberUserSortType());
    filters.add(new CIDNameUserSortType());
    
    return filters;
  }

}
