/*
 * Call settings holding one transfer type, BLIND by default, whose setter fires a property change
 * with the old and new type.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class UserCallSettings extends ModelObject {

    public static enum TransferType {
        BLIND,
        ATTENDED,
        ASK;
    }

    private TransferType transferType = TransferType.BLIND;

    public UserCallSettings() { }

    /**
     * Assigns directly without an event; passing null replaces the BLIND default with null.
     */
    public UserCallSettings(TransferType transferType) {
        this.transferType = transferType;
    }

    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        getPropertyChangeSupport().firePropertyChange("transferType", this.transferType, this.transferType = transferType);
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

    @Override
    public UserCallSettings copy() {
        // Narrows the return type of ModelObject.copy; the cast throws ClassCastException if the
        // base copy is not a UserCallSettings.
        return (UserCallSettings) super.copy();
    }
}
