/*
 * Orders users by the caller ID number text of each user's most active call segment. Users without
 * a segment or a number compare as lower than users with one.
 */
package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class CIDNumberUserSortType
  extends AbstractCIDUserSortType
{
  private static final String CID_NUMBER_LABEL = "com_evleren_panel_client_pbx_user_sort_CIDNumberUserSortType_CIDNumberLabel";
  private static final String CALLER_ID_NUMBER = "Caller ID (Number)";
  
  @Override
  public String getName()
  {
    return CALLER_ID_NUMBER;
  }

  @Override
  public String getI18nKey()
  {
    return CID_NUMBER_LABEL;
  }
  
  @Override
  public int compare(User user1, User user2)
  {
    final CallSegment cs1 = ClientPbxUtilities.getMostActiveCallSegment(user1);
    final CallSegment cs2 = ClientPbxUtilities.getMostActiveCallSegment(user2);
    String cidNumber1 = null;
    String cidNumber2 = null;
    
    if (cs1 != null) cidNumber1 = ClientPbxUtilities.getCallerIdNumberText(cs1);
    if (cs2 != null) cidNumber2 = ClientPbxUtilities.getCallerIdNumberText(cs2);
    
    // A user with a number compares greater than one without, and two users without numbers are
    // equal. This also keeps the compareTo below from running on null.
    if (cidNumber1 != null && cidNumber2 == null) return 1;
    if (cidNumber2 != null && cidNumber1 == null) return -1;
    if (cidNumber1 == null && cidNumber2 == null) return 0;
    
    // The operands are swapped to give descending order. The comparison is textual, not numeric:
    // "9" compares greater than "10" because '9' > '1', so "9" is ordered before "10".
    return cidNumber2.compareTo(cidNumber1);
    
  }

}
