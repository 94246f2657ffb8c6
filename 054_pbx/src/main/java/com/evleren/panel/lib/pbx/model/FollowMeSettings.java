/*
 * Holds a follow-me configuration as a ModelObject: two flags, two integer ring times and a set of
 * strings. Each has a getter and a setter, and each setter reports the change through the
 * inherited property change support under the field's own name.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Set;

public class FollowMeSettings extends ModelObject {

    private static final long serialVersionUID = 1L;

    private boolean directDial;
    private boolean confirm;

    private int preRingTime;
    private int groupRingTime;

    private Set<String> groupList;

    public boolean isDirectDial() {
        return directDial;
    }

    public void setDirectDial(boolean directDial) {
        // Java evaluates arguments left to right, so this.directDial is read as the old value
        // before the assignment expression stores and yields the new one; every setter in this
        // class relies on that order.
        this.getPropertyChangeSupport().firePropertyChange("directDial", this.directDial,
            this.directDial = directDial);
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.getPropertyChangeSupport().firePropertyChange("confirm", this.confirm, this.confirm = confirm);
    }

    public int getPreRingTime() {
        return preRingTime;
    }

    public void setPreRingTime(int preRingTime) {
        this.getPropertyChangeSupport().firePropertyChange("preRingTime", this.preRingTime,
            this.preRingTime = preRingTime);
    }

    public int getGroupRingTime() {
        return groupRingTime;
    }

    public void setGroupRingTime(int groupRingTime) {
        this.getPropertyChangeSupport().firePropertyChange("groupRingTime", this.groupRingTime,
            this.groupRingTime = groupRingTime);
    }

    public Set<String> getGroupList() {
        return groupList;
    }

    public void setGroupList(Set<String> groupList) {
        // The set is stored by reference rather than copied, and getGroupList hands back that same
        // instance; toString leaves this field out.
        this.getPropertyChangeSupport().firePropertyChange("groupList", this.groupList, this.groupList = groupList);
    }

    @Override
    public String toString() {
        return "FollowMeSettings [directDial=" + this.directDial + ", confirm=" + this.confirm + ", preRingTime="
            + this.preRingTime + ", groupRingTime=" + this.groupRingTime + "]";
    }

}
