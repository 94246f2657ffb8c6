package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;

/**
 * Sorts users by the talk time of their active call segments.
 * 
 */
public class TalkTimeUserSortType extends AbstractCallStatusUserSortType {
  private final static String TALK_TIME = "Talk Time";
  private final static String TALK_TIME_LABEL = "com_evleren_panel_lib_core_model_User_TalkTimeUserSortTypeProvider_TalkTimeLabel";

  @Override
  public String getName() {
    return TALK_TIME;
  }

  @Override
  public String getI18nKey() {
    return TALK_TIME_LABEL;
  }

  @Override
  public int compare(User user1, User user2) {
    /* The talk time backs to the earliest timer event seen of all the
     * call segments for a user. Whoever has the earliest timer event time
     * gets first place in a descending sort which is why t2 is compared to t1. */
    final Long t1 = getEarliestTimerEventTime(user1);
    final Long t2 = getEarliestTimerEventTime(user2);
    
    // A user without a time compares lower than a user with one, and two users without a time are
    // equal. For example, t1 = 1000 and t2 = 5000 gives a positive result, so user1, who started
    // earlier, ranks higher.
    if (t1 == null && t2 == null) return 0;
    if (t1 == null && t2 != null) return -1;
    if (t1 != null && t2 == null) return 1;
    return t2.compareTo(t1);
  }

  /**
   * Returns null when no segment on any device of any of the user's extensions passes the
   * relationship check. Otherwise it returns the smallest last timer event time.
   */
  private static Long getEarliestTimerEventTime(User user) {
    final IndexedCollection<Extension> extensions = ClientPbxUtilities.getUserExtensions(user);
    Long earliestTime = null;
    for (Extension extension : extensions) {
      for (Device device : extension.getDevices()) {
        for (CallSegment callSegment : device.getCallSegments()) {
          /* There are 4 call segment relationships that are checked to see if a call segment is
           * "active" and thus should be included in the sort: dialing-from, dialing-to, linked, extended. */
          if (callSegment.getDialingFromCallSegment() != null
              || !callSegment.getDialingToCallSegments().values().isEmpty()
              || callSegment.getLinkedCallSegment() != null || callSegment.getExtendedCallSegment() != null) {
            // Only a strictly smaller time replaces the current minimum, so on ties the first
            // segment seen is kept.
            if (earliestTime == null || callSegment.getLastTimerEventTime() < earliestTime) {
              earliestTime = callSegment.getLastTimerEventTime();
            }
          }
        }
      }
    }

    return earliestTime;
  }

}
