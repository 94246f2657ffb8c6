/*
 * Provider base that holds a set of accounts. startup takes the UI and the User from the
 * properties under APPLICATION_FACTORY_KEY and USER_FACTORY_KEY, rejects the call if either is
 * missing or of the wrong type, and then calls init. addUserAccount and removeUserAccount keep the
 * set in step with ADD and REMOVE collection events. shutdown removes every account before calling
 * destroy.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.core.model.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XAbstractUserAccountProvider extends XAbstractUserAccountObject implements XUserAccountProvider {
  private static final Logger logger = LoggerFactory.getLogger(XAbstractUserAccountProvider.class);

  protected Set<XUserAccount> userAccounts = new CopyOnWriteArraySet<XUserAccount>();

  public void startup(Map<String, Object> properties) {
    logger.debug("Starting UserAccountProvider");

    Object appObj = properties.get(APPLICATION_FACTORY_KEY);
    // instanceof is false for null, so a missing key and a value of the wrong type both end in
    // IllegalArgumentException before init runs.
    if (!(appObj instanceof ClientRootUI)) {
      throw new IllegalArgumentException("No ClientApplication provided.");
    }
    ClientRootUI app = (ClientRootUI) appObj;

    Object userObj = properties.get(USER_FACTORY_KEY);
    if (!(userObj instanceof User)) {
      throw new IllegalArgumentException("No User provided.");
    }
    User user = (User) userObj;

    logger.debug("Starting UserAccountProvider with application {} and user {}", app, user);
    
    init(app, user);
  }

  public void shutdown() {
    for (XUserAccount account : userAccounts) {
      removeUserAccount(account);
    }

    destroy();
  }

  @Override
  public Set<XUserAccount> getUserAccounts() {
    return userAccounts;
  }

  protected void addUserAccount(XUserAccount userAccount) {
    logger.debug("Adding user account {}", userAccount);
    userAccounts.add(userAccount);
    // Accounts receive the provider's rootUI and user, which hold real values only after startup
    // has called init.
    userAccount.init(rootUI, user);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, USER_ACCOUNT_COLLECTION_NAME, userAccount);
  }

  protected void removeUserAccount(XUserAccount userAccount) {
    logger.debug("Removing user account {}", userAccount);
    userAccounts.remove(userAccount);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, USER_ACCOUNT_COLLECTION_NAME, userAccount);
    // Each account removed during shutdown also goes through this path, so it is destroyed only
    // after listeners have had the REMOVE event.
    userAccount.destroy();
  }
}
