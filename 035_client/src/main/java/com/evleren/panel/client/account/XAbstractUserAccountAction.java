/*
 * An action bound to one account that is fixed at construction and returned by getUserAccount. Its
 * other behaviour is inherited from XAbstractUserAction.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.client.user.action.XAbstractUserAction;

public abstract class XAbstractUserAccountAction extends XAbstractUserAction implements XUserAccountAction {
	
  private XUserAccount userAccount;
  
  public XAbstractUserAccountAction(XUserAccount userAccount) {
    this.userAccount = userAccount;
  }

  @Override
  public XUserAccount getUserAccount() {
    return userAccount;
  }
}
