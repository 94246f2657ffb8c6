/*
 * A provider of a set of accounts. The key constants name the entries
 * XAbstractUserAccountProvider.startup reads the User and UI from, and
 * USER_ACCOUNT_COLLECTION_NAME tags account add and remove events.
 */
package com.evleren.panel.client.account;

import java.util.Set;

public interface XUserAccountProvider extends XUserAccountObject {
  
  public static final String FACTORY_NAME
    = "com.evleren.panel.client.account.XUserAccountProvider";
  public static final String USER_FACTORY_KEY = "user";
  public static final String APPLICATION_FACTORY_KEY = "app";

  public static final String USER_ACCOUNT_COLLECTION_NAME = "userAccount";

  public Set<XUserAccount> getUserAccounts();
}
