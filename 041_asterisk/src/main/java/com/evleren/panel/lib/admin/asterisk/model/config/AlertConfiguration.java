package com.evleren.panel.lib.admin.asterisk.model.config;

import com.evleren.panel.lib.enums.AlertType;

import java.io.Serializable;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One alert of a queue alert set: the value it watches (type), the range it is shown for, whether
 * a notification pops up and the colour of the visual clue. Equality and hash use the id alone, so
 * an alert built with only an existing id matches the stored one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Bounds of an alert; the admin form edits them in place.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Range implements Serializable {

        private static final long serialVersionUID = 1L;

        private int min;
        private int max;

        /**
         * Empty-arg constructor required for Jackson
         */
        public Range() {
        }

        public Range(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        /**
         * A range is valid while its lower bound does not exceed its upper bound.
         */
        public boolean isValid() {
            return min <= max;
        }

        @Override
        public String toString() {
            return "Range [min=" + min + ", max=" + max + "]";
        }
    }

    private String id;
    private boolean notification;
    private AlertType type;
    private Range range;
    private int color;

    /**
     * Empty-arg constructor required for Jackson
     */
    public AlertConfiguration() {
    }

    /**
     * A new alert with a fresh id.
     */
    public AlertConfiguration(boolean notification, AlertType type, Range range, int color) {
        this(UUID.randomUUID().toString(), notification, type, range, color);
    }

    /**
     * An alert read back with its stored id.
     */
    public AlertConfiguration(String id, boolean notification, AlertType type, int min, int max, int color) {
        this(id, notification, type, new Range(min, max), color);
    }

    private AlertConfiguration(String id, boolean notification, AlertType type, Range range, int color) {
        this.id = id;
        this.notification = notification;
        this.type = type;
        this.range = range;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public AlertType getType() {
        return type;
    }

    public Range getRange() {
        return range;
    }

    /**
     * The colour as an RGB int.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlertConfiguration)) {
            return false;
        }
        AlertConfiguration other = (AlertConfiguration) obj;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return "AlertConfiguration [id=" + id + ", notification=" + notification + ", type=" + type + ", range=" + range + ", color=" + color + "]";
    }
}
