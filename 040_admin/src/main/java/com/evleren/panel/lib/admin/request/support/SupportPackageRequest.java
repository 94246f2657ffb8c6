/*
 * Request holding seven independent boolean switches that pick which parts go into a support
 * package: logs, archived logs, thread, database, environment, config and pbx. Each has a plain
 * getter and setter pair and no further logic, so the sender decides the contents entirely through
 * these setters.
 */
package com.evleren.panel.lib.admin.request.support;

import com.evleren.panel.lib.communication.request.Request;

public class SupportPackageRequest extends Request {

    private static final long serialVersionUID = 7176463326900250467L;

    /**
     * No rule links the flags; for example, archivedLogs can be true while logs is false.
     */
    private boolean logs;
    private boolean archivedLogs;
    private boolean thread;
    private boolean database;
    private boolean environment;
    private boolean config;
    private boolean pbx;

    /**
     * All seven flags start false, so a request sent without calling any setter asks for no parts.
     */
    public SupportPackageRequest() {}

    public boolean isLogs() {
        return logs;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }

    public boolean isArchivedLogs() {
        return archivedLogs;
    }

    public void setArchivedLogs(boolean archivedLogs) {
        this.archivedLogs = archivedLogs;
    }

    public boolean isThread() {
        return thread;
    }

    public void setThread(boolean thread) {
        this.thread = thread;
    }

    public boolean isDatabase() {
        return database;
    }

    public void setDatabase(boolean database) {
        this.database = database;
    }

    public boolean isEnvironment() {
        return environment;
    }

    public void setEnvironment(boolean environment) {
        this.environment = environment;
    }

    public boolean isConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
    }

    public boolean isPbx() {
        return pbx;
    }

    public void setPbx(boolean pbx) {
        this.pbx = pbx;
    }

}
