/*
 * A directory contact row holding name, company and job title, all starting as empty strings, plus
 * the directory id, which stays 0 until it is set. toFullContact copies these scalar fields into a
 * FullContact, so the result can be changed without touching this row.
 */
package com.evleren.panel.lib.contact.database;

import com.evleren.panel.lib.contact.database.model.FullContact;

/**
 * A contact row of a directory; its phone numbers and other entries are separate rows, held by
 * {@link FullContact}.
 */
public class Contact extends ContactBaseClass {

    private static final long serialVersionUID = 1L;

    /**
     * The primitive long defaults to 0 until setDirectoryId is called.
     */
    private long directoryId;
    private String name = "";
    private String company = "";
    private String jobTitle = "";

    public Contact() {
        super();
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * Creates a {@link FullContact} from this object, with empty entry lists.
     */
    public FullContact toFullContact() {
        // id comes from ContactBaseClass. Every copied field is a long or a String, so later
        // setter calls on either object do not affect the other.
        FullContact result = new FullContact();
        result.setId(id);
        result.setDirectoryId(directoryId);
        result.setName(name);
        result.setCompany(company);
        result.setJobTitle(jobTitle);
        return result;
    }

    @Override
    public String toString() {
        // Prints the same fields in the same order that toFullContact copies them.
        return (new StringBuilder()).append("Contact [").append("id=").append(id).append(", directoryId=")
                .append(directoryId).append(", name=").append(name).append(", company=").append(company)
                .append(", jobTitle=").append(jobTitle).append("]").toString();
    }

}
