/*
 * Orders users by the value ClientPbxUtilities.getMostActiveState returns for each user. Listener
 * wiring comes from the base class, so extension, device and call segment changes trigger a
 * re-sort.
 */
package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.core.model.User;

/**
 * Sorts users by the most active call state of their extensions.
 * 
 */
public class CallStatusUserSortType extends AbstractCallStatusUserSortType {
  private static final String CALL_STATUS_LABEL = "com_evleren_panel_client_pbx_user_sort_CallStatusUserSortTypeProvider_CallStatusLabel";
  private static final String CALL_STATUS = "Call Status";

  @Override
  public String getName() {
    return CALL_STATUS;
  }

  @Override
  public String getI18nKey() {
    return CALL_STATUS_LABEL;
  }

  @Override
  public int compare(User user1, User user2) {
    
    // The comparison uses the natural order of the returned state in ascending direction. Unlike
    // the caller ID and talk time sort types, it is not reversed.
    return ClientPbxUtilities.getMostActiveState(user1).compareTo(ClientPbxUtilities.getMostActiveState(user2));
  }
}
