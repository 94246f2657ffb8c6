package com.evleren.panel.client.account;

/**
 * Interface defining a listener for notification that an
 * account needs attention to an event that has ocurred on
 * the account.
 **/
public interface AccountAttentionListener {

  /**
   * Set that attention state of the account.
   * 
   * @param needsAttention
   *          boolean indicating whether the account
   *          requires attention from the user or not.
   */
  public void accountAttentionStateSet(boolean needsAttention);
}
