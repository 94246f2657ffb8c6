/*
 * A provider that also exposes one default account, with changes announced under the property name
 * below.
 */
package com.evleren.panel.client.account;

public interface XDefaultUserAccountProvider extends XUserAccountProvider {
  public static final String DEFAULT_USER_ACCOUNT_PROPERTY_NAME = "defaultUserAccount";
  
  public XUserAccount getDefaultUserAccount();
}
