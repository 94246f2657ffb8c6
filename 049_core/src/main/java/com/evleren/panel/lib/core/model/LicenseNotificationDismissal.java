package com.evleren.panel.lib.core.model;

import java.util.Date;

/**
 * LicenseNotificationDismissal.java
 * 
 * License notification dismissal.
 *
 */
public class LicenseNotificationDismissal
{
    /**
     * Plain bean: not a ModelObject and not Serializable, so its setters fire no change events.
     */
    private String licenseHash;
    private String administratorConfigId;
    private boolean permanent;
    /**
     * The Date is stored and returned by reference, so changing it elsewhere also changes this
     * dismissal.
     */
    private Date dateAndTime;
    
    
    /**
     * LicenseNotificationDismissal ctor.
     */
    public LicenseNotificationDismissal()
    {
    }


    /**
     * LicenseNotificationDismissal ctor.
     * 
     * @param licenseHash License hash.
     * @param administratorConfigId Administrator configuration identifier.
     * @param permanent Permanent flag.
     * @param dateAndTime Date and time.
     */
    public LicenseNotificationDismissal(String licenseHash, String administratorConfigId, boolean permanent, Date dateAndTime)
    {
        this.licenseHash = licenseHash;
        this.administratorConfigId = administratorConfigId;
        this.permanent = permanent;
        this.dateAndTime = dateAndTime;
    }


    /** @return License hash. */
    public String getLicenseHash()
    {
        return licenseHash;
    }

    /** @param licenseHash License hash. */
    public void setLicenseHash(String licenseHash)
    {
        this.licenseHash = licenseHash;
    }


    /** @return Administrator configuration identifier. */
    public String getAdministratorConfigId()
    {
        return administratorConfigId;
    }

    /** @param administratorConfigId Administrator configuration identifier. */
    public void setAdministratorConfigId(String administratorConfigId)
    {
        this.administratorConfigId = administratorConfigId;
    }

    /** @return Permanent flag. */
    public boolean isPermanent()
    {
        return permanent;
    }

    /** @param permanent Permanent flag. */
    public void setPermanent(boolean permanent)
    {
        this.permanent = permanent;
    }

    /** @return Date and time. */
    public Date getDateAndTime()
    {
        return dateAndTime;
    }

    /** @param dateAndTime Date and time. */
    public void setDateAndTime(Date dateAndTime)
    {
        this.dateAndTime = dateAndTime;
    }

    @Override
    public String toString()
    {
        // Includes the license hash and administrator id in plain text.
        return "LicenseNotificationDismissal [licenseHash=" + licenseHash + ", administratorConfigId=" + administratorConfigId + ", permanent=" + permanent +
            ", dateAndTime=" + dateAndTime + "]";
    }
}
