/*
 * A call segment container identified by a phone number. It adds one indexed PhoneNumber to what
 * CallSegmentContainer holds and reports changes to it through the inherited property change
 * support.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.contact.model.PhoneNumber;

public class PhoneNumberCallSegmentContainer extends CallSegmentContainer {

    @IndexedCollection.Indexed(true)
    private PhoneNumber phoneNumber;

    public PhoneNumberCallSegmentContainer() { }

    public PhoneNumberCallSegmentContainer(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        // Java evaluates arguments left to right, so the old number is read before the assignment
        // in the third argument replaces it. The event therefore carries both the old and the new
        // value.
        getPropertyChangeSupport().firePropertyChange("phoneNumber", this.phoneNumber, this.phoneNumber = phoneNumber);
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;
}
