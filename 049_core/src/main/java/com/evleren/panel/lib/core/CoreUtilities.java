/*
 * Forwards changes of a user's displayed name to a listener that the caller supplies. The nested
 * listener watches two sources: the user's "parameter" collection, where the display-name
 * parameter can be added or removed, and that parameter's "value" property. Both paths re-read the
 * user's displayed name and send a "displayedName" event. The listener registers itself in its
 * constructor and keeps getting events until shutdown is called.
 */
package com.evleren.panel.lib.core;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Utilities
 *
 */
public class CoreUtilities
{
    /**
     * On user display name change listener.
     *
     */
    public static class UserDisplayNameListener implements PropertyChangeListener, CollectionChangeListener
    {
        /**
         * The user being watched; every event this listener sends uses it as the source.
         */
        private final User user;
        private final PropertyChangeListener listener;
        private UserParameter parameter;
        /**
         * The name sent last, or the name read at construction; it blocks events that carry no
         * change and becomes the next event's old value.
         */
        private String lastDisplayedName;
        
        public UserDisplayNameListener(User user, PropertyChangeListener listener)
        {
            this.user = user;
            this.listener = listener;
            user.addCollectionChangeListener("parameter", this);
            lastDisplayedName = user.getDisplayedName();
            // lastDisplayedName is set before this call, so the check in setParameter sees no
            // change and construction sends no event.
            setParameter(user.getParameters().get("key", FrameworkConstants.USER_PARAM_DISPLAY_NAME));
        }
        
        public void shutdown()
        {
            user.removeCollectionChangeListener("parameter", this);
            if (parameter != null)
                parameter.removePropertyChangeListener("value", this);
        }

        @Override
        public void collectionChange(CollectionChangeEvent event)
        {
            // The cast assumes the "parameter" collection holds UserParameter objects; events for
            // other keys are ignored.
            UserParameter parameter = (UserParameter)event.getValue();
            if ((parameter.getKey()).equals(FrameworkConstants.USER_PARAM_DISPLAY_NAME))
            {
                // Any other type, such as REMOVE, detaches this listener from the parameter.
                if (event.getType() == CollectionChangeEvent.Type.ADD)
                    setParameter(parameter);
                else
                    setParameter(null);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Arguments are evaluated left to right, so the old value is read before the
            // assignment updates the field. For example, if the last name was "amy" and the
            // current name is "Amy Lee", the event carries old "amy" and new "Amy Lee", and the
            // field becomes "Amy Lee". The incoming evt is never read, so setParameter can pass
            // null.
            listener.propertyChange(new PropertyChangeEvent(user, "displayedName", lastDisplayedName, lastDisplayedName = user.getDisplayedName()));
        }
        
        private void setParameter(UserParameter parameter)
        {                
            // Detaching first means a replaced parameter no longer triggers events.
            if (this.parameter != null)
                this.parameter.removePropertyChangeListener("value", this);
            this.parameter = parameter;
            if (parameter != null)
                parameter.addPropertyChangeListener("value", this);
            // Swapping the parameter can change the displayed name, so an event goes out only if
            // the name differs from the last one sent.
            if (!user.getDisplayedName().equals(lastDisplayedName))
                propertyChange(null);
        }
    }
}
