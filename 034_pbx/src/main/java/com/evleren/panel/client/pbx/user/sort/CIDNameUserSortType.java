/*
 * Orders users by the caller ID name of each user's most active call segment, as found by
 * ClientPbxUtilities. Users with no segment or no name compare as lower.
 */
package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class CIDNameUserSortType
  extends AbstractCIDUserSortType
{
  private static final String CID_NAME_LABEL = "com_evleren_panel_client_pbx_user_sort_CIDNameUserSortTypeProvider_CIDNameLabel";
  private static final String CALLER_ID_NAME = "Caller ID (Name)";
  
  @Override
  public String getName()
  {
    return CALLER_ID_NAME;
  }

  @Override
  public String getI18nKey()
  {
    return CID_NAME_LABEL;
  }
  
  @Override
  public int compare(User user1, User user2)
  {
    final CallSegment cs1 = ClientPbxUtilities.getMostActiveCallSegment(user1);
    final CallSegment cs2 = ClientPbxUtilities.getMostActiveCallSegment(user2);
    String cidName1 = null;
    String cidName2 = null;
    if (cs1 != null) cidName1 = ClientPbxUtilities.getCallerIdNameText(cs1);
    if (cs2 != null) cidName2 = ClientPbxUtilities.getCallerIdNameText(cs2);
    
    // A present name compares greater than a missing one, and two missing names are equal. The
    // null checks also keep compareTo below from being called on null.
    if (cidName1 != null && cidName2 == null) return 1;
    if (cidName2 != null && cidName1 == null) return -1;
    if (cidName1 == null && cidName2 == null) return 0;
    
    // The arguments are reversed, so names sort in descending order. For example, with "Bob" as
    // user1 and "Alice" as user2, "Alice".compareTo("Bob") is negative, so Bob is ordered first.
    return cidName2.compareTo(cidName1);
  }
  
}
