/*
 * A user action tied to the single account that getUserAccount returns.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.client.user.action.XUserAction;

public interface XUserAccountAction extends XUserAction {
  public XUserAccount getUserAccount();
}
