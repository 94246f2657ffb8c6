/*
 * A call queue model holding a display name, identifier, configuration id, enabled flag and dial
 * string, plus indexed collections of agents and statistics. Scalar setters fire property changes.
 * The add and remove methods change a collection and then fire a collection change event named
 * agent or statistic. The configuration id doubles as the permission id, and several fields carry
 * JsonIgnore.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.core.model.LivePermissionTarget;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Queue extends CallSegmentContainer implements LivePermissionTarget, CallDestination {

    @IndexedCollection.Indexed
    private String displayName;
    @IndexedCollection.Indexed(true)
    private String identifier;
    @IndexedCollection.Indexed(true)
    private String configurationId;
    /**
     * Starts false, so a new queue is disabled until setEnabled(true) is called; the field is
     * indexed but marked JsonIgnore.
     */
    @IndexedCollection.Indexed
    @JsonIgnore
    private boolean enabled = false;

    @JsonIgnore
    private String dialString;

    @JsonIgnore
    private BaseIndexedCollection<Statistic<?>> statistics;

    /**
     * Public as well as returned by getAgents; changes made on it directly do not fire the
     * collection events that addAgent and removeAgent fire.
     */
    @JsonIgnore
    public BaseIndexedCollection<Agent> agents;

    public Queue() {
        // Statistic.class is a raw Class, so it is cast through Class<?> to obtain the
        // Class<Statistic<?>> the generic collection needs.
        this.statistics = new BaseIndexedCollection<Statistic<?>>((Class<Statistic<?>>)(Class<?>)Statistic.class);
        this.agents = new BaseIndexedCollection<Agent>(Agent.class);
    }

    /**
     * Assigns fields directly, so no property change events fire here; like the default
     * constructor, it creates its own new agent and statistic collections.
     */
    public Queue(String displayName, String identifier, String configId, String dialString) {
        this.displayName = displayName;
        this.identifier = identifier;
        this.configurationId = configId;
        this.dialString = dialString;
        this.statistics = new BaseIndexedCollection<Statistic<?>>((Class<Statistic<?>>)(Class<?>)Statistic.class);
        this.agents = new BaseIndexedCollection<Agent>(Agent.class);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        getPropertyChangeSupport().firePropertyChange("displayName", this.displayName, this.displayName = displayName);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        getPropertyChangeSupport().firePropertyChange("identifier", this.identifier, this.identifier = identifier);
    }

    @JsonIgnore
    public IndexedCollection<Agent> getAgents() {
        return agents;
    }

    public void addAgent(Agent agent) {
        // The ADD event fires after add is called, whatever add does with an agent that is already
        // present.
        agents.add(agent);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "agent", agent);
    }

    public void removeAgent(Agent agent) {
        // The agent is removed only when the collection's "id" index holds the agent's id;
        // otherwise nothing is removed and no event fires. The REMOVE event carries the return
        // value of remove rather than the argument.
        if (agents.containsIndex("id", agent.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "agent", agents.remove(agent));
        }
    }

    public IndexedCollection<Statistic<?>> getStatistics() {
        return statistics;
    }

    public void addStatistic(Statistic<?> statistic) {
        statistics.add(statistic);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "statistic", statistic);
    }

    public void removeStatistic(Statistic<?> statistic) {
        // Follows the same rule as removeAgent: nothing is removed and no event fires unless the
        // "id" index holds this statistic's id.
        if (statistics.containsIndex("id", statistic.getId())) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "statistic", statistics.remove(statistic));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        getPropertyChangeSupport().firePropertyChange("enabled", this.enabled, this.enabled = enabled);
    }

    public void setDialString(String dialString) {
        getPropertyChangeSupport().firePropertyChange("dialString", this.dialString, this.dialString = dialString);
    }

    @Override
    public String getDialString() {
        return dialString;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(String configurationId) {
        getPropertyChangeSupport().firePropertyChange("configurationId", this.configurationId, this.configurationId = configurationId);
    }

    // ------------------------------------< LivePermissionTarget >--------------------------------------------------

    @Override
    public String getPermissionId() {
        // Permission checks key on the configuration id, not the identifier or display name, so a
        // null configuration id yields a null permission id.
        return getConfigurationId();
    }

    // ------------------------------------< Object >----------------------------------------------------------------

    @Override
    public String toString() {
        // Prints only the four scalar fields; the dial string, agents and statistics are left out.
        return "Queue [displayName=" + displayName + ", identifier="
                + identifier + ", configurationId=" + configurationId
                + ", enabled=" + enabled + "]";
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

}
