/*
 * Adds a "callerId" property listener to each call segment the base class tracks, and removes it
 * with that segment, so caller ID changes also reach propertyChange and fireUpdate.
 */
package com.evleren.panel.client.pbx.user.sort;

import com.evleren.panel.lib.pbx.model.CallSegment;

public abstract class AbstractCIDUserSortType
  extends AbstractCallStatusUserSortType
{
  protected void addCallSegment(CallSegment callSegment)
  {
    super.addCallSegment(callSegment);
    callSegment.addPropertyChangeListener("callerId", this);
  }
  
  protected void removeCallSegment(CallSegment callSegment)
  {
    super.removeCallSegment(callSegment);
    callSegment.removePropertyChangeListener("callerId", this);
  }
}
