/*
 * Gives each registered listener its own fresh set of three user sort types (name, login, status),
 * announcing each one on registration and withdrawing the same instances on unregistration. The
 * map keys every listener to the set built for it, so unregistering notifies with exactly the
 * objects that were registered. startup must run first with an "app" entry holding the
 * ClientRootUI, because both register and unregister read app for their log lines.
 */
package com.evleren.panel.client.module.user.sort;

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

public class CoreUserSortTypeProvider implements UserSortTypeProvider {
  private static final Logger logger = LoggerFactory.getLogger(CoreUserSortTypeProvider.class);

  private final Map<UserSortTypeListener, Set<UserSortType>> filters;
  private ClientRootUI app;

  public CoreUserSortTypeProvider() {
    filters = new BPConcurrentHashMap<UserSortTypeListener, Set<UserSortType>>();
  }

  public void startup(Map<String, Object> properties) {
    Object appObj = properties.get("app");
    if (!(appObj instanceof ClientRootUI)) {
      throw new IllegalArgumentException("No ClientApplication provided.");
    }

    app = (ClientRootUI) appObj;
    logger.debug("{}: Starting up CoreUserSortTypeProvider", app.hashCode());
  }

  @Override
  public void registerUserSortTypeListener(UserSortTypeListener listener) {
    logger.debug("{}: Registering UserSortTypeListener: {}", app.hashCode(), listener);

    // A new set is built per listener, so no two listeners share sort type instances. Registering
    // the same listener again replaces its earlier set in the map.
    Set<UserSortType> filters = buildFilters();
    this.filters.put(listener, filters);

    for (UserSortType filter : filters) {
      listener.userSortTypeRegistered(filter);
    }
  }

  @Override
  public void unregisterUserSortTypeListener(UserSortTypeListener listener) {
    logger.debug("{}: Unregistering UserSortTypeListener: {}", app.hashCode(), listener);

    // Expects a listener that was registered before; the removed set is the one its sort types
    // were announced from.
    Set<UserSortType> filters = this.filters.remove(listener);
    for (UserSortType filter : filters) {
      listener.userSortTypeUnregistered(filter);
    }
  }

  private Set<UserSortType> buildFilters() {
    // A CopyOnWriteArraySet keeps insertion order, so listeners receive name, login and status in
    // that order.
    Set<UserSortType> filters = new CopyOnWriteArraySet<UserSortType>();
    filters.add(new NameUserSortType());
    filters.add(new LoginUserSortType());
    filters.add(new StatusUserSortType());

    return filters;
  }

}
