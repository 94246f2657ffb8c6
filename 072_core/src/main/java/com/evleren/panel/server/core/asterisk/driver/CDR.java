/*
 * Holds one call detail record as plain fields, with a getter and a setter for each and no other
 * logic. RecordingDriverTest builds a cdr table with matching columns, inserts a row and reads it
 * back through CDRMapper to check its dst value.
 */
package com.evleren.panel.server.core.asterisk.driver;

import java.util.Date;

/**
 * One row of Asterisk's cdr table, as CDRMapper reads it: each property is named as its column.
 * Durations are in seconds.
 */
public class CDR
{
    /**
     * calldate is the only date field. Every other non-numeric column is kept as a String,
     * including uniqueid, which RecordingDriverTest matches against a recording's foreign key.
     */
    private Date calldate;
    private String clid;
    private String src;
    private String dst;
    private String dcontext;
    private String channel;
    private String dstchannel;
    private String lastapp;
    private String lastdata;
    /**
     * duration, billsec and amaflags are primitives, so a record whose setter is never called
     * holds 0, and a caller cannot tell a missing value from a real zero.
     */
    private long duration;
    private long billsec;
    private String disposition;
    private int amaflags;
    private String accountcode;
    private String uniqueid;
    private String userfield;

    /**
     * The accessors do no checks and make no copies. The Date is stored and returned as the same
     * instance, so a caller that changes it changes the record.
     */
    public Date getCalldate() { return calldate; }
    public void setCalldate(Date calldate) { this.calldate = calldate; }
    public String getClid() { return clid; }
    public void setClid(String clid) { this.clid = clid; }
    public String getSrc() { return src; }
    public void setSrc(String src) { this.src = src; }
    public String getDst() { return dst; }
    public void setDst(String dst) { this.dst = dst; }
    public String getDcontext() { return dcontext; }
    public void setDcontext(String dcontext) { this.dcontext = dcontext; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getDstchannel() { return dstchannel; }
    public void setDstchannel(String dstchannel) { this.dstchannel = dstchannel; }
    public String getLastapp() { return lastapp; }
    public void setLastapp(String lastapp) { this.lastapp = lastapp; }
    public String getLastdata() { return lastdata; }
    public void setLastdata(String lastdata) { this.lastdata = lastdata; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getBillsec() { return billsec; }
    public void setBillsec(long billsec) { this.billsec = billsec; }
    public String getDisposition() { return disposition; }
    public void setDisposition(String disposition) { this.disposition = disposition; }
    public int getAmaflags() { return amaflags; }
    public void setAmaflags(int amaflags) { this.amaflags = amaflags; }
    public String getAccountcode() { return accountcode; }
    public void setAccountcode(String accountcode) { this.accountcode = accountcode; }
    public String getUniqueid() { return uniqueid; }
    public void setUniqueid(String uniqueid) { this.uniqueid = uniqueid; }
    public String getUserfield() { return userfield; }
    public void setUserfield(String userfield) { this.userfield = userfield; }
}
