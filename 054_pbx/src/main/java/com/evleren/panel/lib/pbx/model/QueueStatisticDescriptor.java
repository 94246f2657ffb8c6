/*
 * A PropertyDescriptor for queue statistics that adds an overview flag and a separate overview
 * translation key. Both fire property changes like the inherited fields, and ordering stays the
 * inherited priority comparison.
 */
package com.evleren.panel.lib.pbx.model;

public class QueueStatisticDescriptor extends PropertyDescriptor {

    /**
     * False by default; only the six-argument constructor or setOverview changes it.
     */
    private boolean overview = false;
    private String i18nOverviewKey;

    public QueueStatisticDescriptor() { }

    /**
     * i18nOverviewKey is not a parameter, so it stays null until setI18nOverviewKey is called.
     */
    public QueueStatisticDescriptor(String propertyId, Class<?> type, String displayName, String i18nKey, int priority, boolean overview) {
        super(propertyId, type, displayName, i18nKey, priority);
        this.overview = overview;
    }

    public boolean isOverview() {
        return overview;
    }

    public void setOverview(boolean overview) {
        getPropertyChangeSupport().firePropertyChange("overview", this.overview, this.overview = overview);
    }

    public String getI18nOverviewKey() {
        return i18nOverviewKey;
    }

    public void setI18nOverviewKey(String i18nOverviewKey) {
        getPropertyChangeSupport().firePropertyChange("i18nOverviewKey", this.i18nOverviewKey, this.i18nOverviewKey = i18nOverviewKey);
    }

    // ------------------------------------< Object >----------------------------------------------------------------

    @Override
    public String toString() {
        // Reads the inherited fields through their getters, because those fields are private in
        // PropertyDescriptor.
        return "QueueStatisticDescriptor [overview=" + overview
                + ", i18nOverviewKey=" + i18nOverviewKey + ", getI18nKey()="
                + getI18nKey() + ", getPropertyId()=" + getPropertyId()
                + ", getDisplayName()=" + getDisplayName() + ", getPriority()="
                + getPriority() + ", getType()=" + getType() + ", getId()="
                + getId() + "]";
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;
}
