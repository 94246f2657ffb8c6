package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Configures a user status.
 */
public class UserStatusConfig extends ModelObject
{
    /**
     * The name is the indexed field of a status config.
     */
    @IndexedCollection.Indexed
    private String name;
    private String type;
    private String note;
    /**
     * Left out of JSON along with userCreated. A config read back from JSON gets the field
     * defaults, -1 and false.
     */
    @JsonIgnore
    private long returnTime = -1L;
    @JsonIgnore
    private boolean userCreated = false;

    private static final long serialVersionUID = 1L;

    /**
     * Create a new class with no data set.
     */
    public UserStatusConfig()
    {
    }

    /**
     * Create a new configuration instance.
     *
     * @param id          the identifier of the state
     * @param name        the name of the state
     * @param type        the type of the state
     * @param note        the note
     * @param returnTime  the return time if applicable
     * @param userCreated whether this state was user-created.
     */
    public UserStatusConfig(String id, String name, String type, String note, long returnTime, boolean userCreated)
    {
        // Only this constructor sets the model id.
        super(id);
        this.name = name;
        this.type = type;
        this.note = note;
        this.returnTime = returnTime;
        this.userCreated = userCreated;
    }

    /**
     * Return the name.
     *
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Set the name.
     *
     * @param name the new name
     */
    public void setName(String name)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.name;
        this.name = name;
        propertyChangeSupport.firePropertyChange("name", oldValue, name);
    }

    /**
     * Return the type.
     *
     * @return the type
     */
    public String getType()
    {
        return this.type;
    }

    /**
     * Set the type.
     *
     * @param type the new type
     */
    public void setType(String type)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.type;
        this.type = type;
        propertyChangeSupport.firePropertyChange("type", oldValue, type);
    }

    /**
     * Return the note.
     *
     * @return the note
     */
    public String getNote()
    {
        return this.note;
    }

    /**
     * Set the note.
     *
     * @param note the new note
     */
    public void setNote(String note)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldValue = this.note;
        this.note = note;
        propertyChangeSupport.firePropertyChange("note", oldValue, note);
    }

    /**
     * Return the return time.
     *
     * @return the return time
     */
    public long getReturnTime()
    {
        return this.returnTime;
    }

    /**
     * Set the return time.
     *
     * @param returnTime the new return time
     */
    public void setReturnTime(long returnTime)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        // Boxed so both values go to the Object overload. Equal times, such as 0 and 0, fire no
        // event.
        Long oldValue = this.returnTime;
        this.returnTime = returnTime;
        propertyChangeSupport.firePropertyChange("returnTime", oldValue, Long.valueOf(returnTime));
    }

    /**
     * Return whether this user status was user created.
     *
     * @return true if user created
     */
    public boolean isUserCreated()
    {
        return this.userCreated;
    }

    /**
     * Set whether this status is user created.
     *
     * @param userCreated true if set
     */
    public void setUserCreated(boolean userCreated)
    {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        boolean oldValue = this.userCreated;
        this.userCreated = userCreated;
        // The boolean overload fires only when the flag actually changes.
        propertyChangeSupport.firePropertyChange("userCreated", oldValue, userCreated);
    }
}
