/*
 * A statistic whose value is a long, carrying a format string that is set only by the constructor
 * and kept out of JSON.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DateAndTimeStatistic extends Statistic<Long> {

    /**
     * Has no setter, so the no-arg constructor leaves it null.
     */
    @JsonIgnore
    private String format;

    private static final long serialVersionUID = 1L;

    public DateAndTimeStatistic() {
    }

    public DateAndTimeStatistic(ModelObject parent,
            String name,
            long value,
            String format) {
        super(parent, name, value);
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

}
