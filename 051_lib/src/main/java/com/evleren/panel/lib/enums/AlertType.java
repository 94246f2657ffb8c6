/*
 * Lists the kinds of alert that can be raised, grouped as queue, queue member and queue entry
 * alerts, each with an English label, a units label and a description. Each constant also carries
 * three localisation keys that its constructor derives from its own constant name, so the English
 * strings and the keys travel together. Callers pick either the fixed English text or the key,
 * depending on whether they translate.
 */
package com.evleren.panel.lib.enums;

/**
 * Type of an alert, human readable.
 */
public enum AlertType {

    // Queue Alerts

    CALLS_IN_QUEUE(
            "Calls In Queue",
            "Number",
            "The number of calls currently in the queue."
    ),
    AGENTS_IN_QUEUE(
            "Agents In Queue",
            "Number",
            "The number of agents currently in the queue."
    ),
    AGENTS_ON_CALL(
            "Agents On Call",
            "Number",
            "The number of agents currently on a call."
    ),
    TOTAL_CALLS(
            "Total Calls",
            "Number",
            "The total number of calls taken for the queue."
    ),
    COMPLETED_CALLS(
            "Completed Calls",
            "Percentage",
            "The total number of calls completed for the queue."
    ),
    ABANDONED_CALLS(
            "Abandoned Calls",
            "Percentage",
            "The total number of abandoned calls for the queue."
    ),
    AVERAGE_HOLD_TIME(
            "Average Hold Time",
            "Seconds",
            "The average hold time for calls taken in the queue."
    ),
    AVERAGE_TALK_TIME(
            "Average Talk Time",
            "Seconds",
            "The average talk time for calls taken in the queue."
    ),
    SERVICE_LEVEL(
            "Service Level",
            "Number",
            "The number of calls that have met the service level."
    ),

    // Queue Member Alerts

    AGENT_TALK_TIME(
            "Agent Talk Time",
            "Seconds",
            "The talk time for an agent on a queue call."
    ),
    AGENT_CALLS_TAKEN(
            "Agent Calls Taken",
            "Number",
            "The number of queue calls taken by an agent."
    ),

    // Queue Entry Alerts

    CALL_HOLD_TIME(
            "Call Hold Time",
            "Seconds",
            "The time a call has been waiting in the queue."
    );

    /**
     * Shared prefix for every localisation key built in the constructor, so all keys of this enum
     * fall under one namespace.
     */
    private static final String BASE_I18N = "com.evleren.panel.lib.admin.asterisk.model.config.AlertConfiguration";

    private final String text;

    private final String textI18n;

    private final String units;

    private final String unitsI18n;

    private final String description;

    private final String descriptionI18n;

    /**
     * The keys are computed from name(), not from the display text, so renaming a constant changes
     * all three of its keys while editing the English strings changes none.
     */
    AlertType(final String text, final String units, final String description) {
        this.text = text;
        // For CALLS_IN_QUEUE this yields the prefix followed by "_CALLS_IN_QUEUE_text"; constant
        // names are unique, so no two constants share a key.
        this.textI18n = new StringBuilder(BASE_I18N).append("_").append(this.name()).append("_text").toString();
        this.units = units;
        this.unitsI18n = new StringBuilder(BASE_I18N).append("_").append(this.name()).append("_units").toString();
        this.description = description;
        this.descriptionI18n = new StringBuilder(BASE_I18N).append("_").append(this.name()).append("_description")
                .toString();
    }

    /**
     * Returns the fixed English label; use getTextI18n when a translated label is wanted.
     */
    public String getText() {
        return this.text;
    }

    public String getTextI18n() {
        return this.textI18n;
    }

    public String getUnits() {
        return this.units;
    }

    public String getUnitsI18n() {
        return this.unitsI18n;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the key ending in "_description", not translated text.
     */
    public String getDescriptionI18n() {
        return this.descriptionI18n;
    }

}
