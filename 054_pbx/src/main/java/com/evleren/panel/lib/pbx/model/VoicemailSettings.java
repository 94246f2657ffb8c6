package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * Represents voicemail settings.
 */
public class VoicemailSettings extends ModelObject {

    /**
     * Fixed serialization version. Changing it stops streams written with the current value from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /** Is Voicemail enabled */
    private boolean enabled = false;

    /** Voicemail box */
    private String voicemailBox = "";

    /** PIN */
    private String password = "";

    /** Full name */
    private String user = "";

    /** E-mail */
    private String email = "";

    /** pager-e-mail */
    private String pagerEmail = "";

    /** attach recorded message to email */
    private boolean attach = false;

    /** Speak caller-ID */
    private boolean saycid = false;

    /** say date/time envelope */
    private boolean envelope = false;

    /** delete voicemail */
    private boolean delete = false;

    /** Additional options */
    private String additionalOptions = "";

    /**
     * Relies on the field initializers: voicemail is disabled, every string is empty and every
     * flag is false. Getters therefore return no null until a setter stores one.
     */
    public VoicemailSettings() {
    }

    /**
     * Create voicemail settings with or without enabling voicemail
     * @param enabled if to enable or disable voicemail
     */
    public VoicemailSettings(boolean enabled) {
        // Only the enabled flag comes from the argument. All other fields keep their initial
        // values.
        this.enabled = enabled;
    }

    /**
     * @return <code>true</code> if voicemail is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enable or disable voicemail
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // The old value is read before the assignment. The boolean overload sends no event when
        // the flag is unchanged.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        pcs.firePropertyChange("enabled", oldEnabled, enabled);
    }

    /**
     * @return the voicemailBox
     */
    public String getVoicemailBox() {
        return voicemailBox;
    }

    /**
     * @param voicemailBox the voicemailBox to set
     */
    public void setVoicemailBox(String voicemailBox) {
        // String properties fire through the Object overload, which skips the event only when the
        // old and new values are equal and non-null. Replacing "" with null still fires an event.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldvoicemailBox = this.voicemailBox;
        this.voicemailBox = voicemailBox;
        pcs.firePropertyChange("voicemailBox", oldvoicemailBox, voicemailBox);
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldPassword = this.password;
        this.password = password;
        pcs.firePropertyChange("password", oldPassword, password);
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldUser = this.user;
        this.user = user;
        pcs.firePropertyChange("user", oldUser, user);
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldEmail = this.email;
        this.email = email;
        pcs.firePropertyChange("email", oldEmail, email);
    }

    /**
     * @return the pagerEmail
     */
    public String getPagerEmail() {
        return pagerEmail;
    }

    /**
     * @param pagerEmail the pagerEmail to set
     */
    public void setPagerEmail(String pagerEmail) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldPagerEmail = this.pagerEmail;
        this.pagerEmail = pagerEmail;
        pcs.firePropertyChange("pagerEmail", oldPagerEmail, pagerEmail);
    }

    /**
     * @return the attach
     */
    public boolean isAttach() {
        return attach;
    }

    /**
     * @param attach the attach to set
     */
    public void setAttach(boolean attach) {
        // Same boolean pattern as setEnabled. The event name matches the field name, which
        // listeners use to tell the properties apart.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldAttach = this.attach;
        this.attach = attach;
        pcs.firePropertyChange("attach", oldAttach, attach);
    }

    /**
     * @return the saycid
     */
    public boolean isSaycid() {
        return saycid;
    }

    /**
     * @param saycid the saycid to set
     */
    public void setSaycid(boolean saycid) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldSaycid = this.saycid;
        this.saycid = saycid;
        pcs.firePropertyChange("saycid", oldSaycid, saycid);
    }

    /**
     * @return the envelope
     */
    public boolean isEnvelope() {
        return envelope;
    }

    /**
     * @param envelope the envelope to set
     */
    public void setEnvelope(boolean envelope) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldEnvelope = this.envelope;
        this.envelope = envelope;
        pcs.firePropertyChange("envelope", oldEnvelope, envelope);
    }

    /**
     * @return the delete
     */
    public boolean isDelete() {
        return delete;
    }

    /**
     * @param delete the delete to set
     */
    public void setDelete(boolean delete) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldDelete = this.delete;
        this.delete = delete;
        pcs.firePropertyChange("delete", oldDelete, delete);
    }

    /**
     * @return the additionalOptions
     */
    public String getAdditionalOptions() {
        return additionalOptions;
    }

    /**
     * @param additionalOptions the additionalOptions to set
     */
    public void setAdditionalOptions(String additionalOptions) {
        // Same string pattern as setVoicemailBox. The value is stored exactly as given, with no
        // trimming or parsing.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldAdditionalOptions = this.additionalOptions;
        this.additionalOptions = additionalOptions;
        pcs.firePropertyChange("additionalOptions", oldAdditionalOptions, additionalOptions);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder("VoicemailSettings [enabled=").append(enabled)
                .append(", voicemailBox=").append(voicemailBox)
                .append(", password=").append("****")
                .append(", user=").append(user)
                .append(", email=").append(email)
                .append(", pagerEmail=").append(pagerEmail)
                .append(", attach=").append(attach)
                .append(", saycid=").append(saycid)
                .append(", envelope=").append(envelope)
                .append(", delete=").append(delete)
                .append(", additionalOptions=").append(additionalOptions)
                .append("]").toString();
    }
}
