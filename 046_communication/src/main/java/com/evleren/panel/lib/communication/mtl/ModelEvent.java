/*
 * Carries one change to a published model: the model key, the changed object, the field name, the
 * new or affected value and the version given to the change. The set, add and remove subclasses
 * pick the prefix a consumer joins to the capitalized field name, so set with field name gives
 * setName.
 */
package com.evleren.panel.lib.communication.mtl;

import com.evleren.panel.lib.communication.event.Event;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public abstract class ModelEvent extends Event {
    private String key;
    private ModelObject target;
    /**
     * Property or collection name; when it is empty, the consumer uses the bare prefix as the
     * method name.
     */
    private String fieldName;
    private Object parameter;
    /**
     * Compared by consumers with their model's version; events at or below it are skipped.
     */
    private long version;
    private static final long serialVersionUID = 1L;

    /**
     * Leaves every field null and the version at zero.
     */
    protected ModelEvent() {
    }

    public ModelEvent(String key, ModelObject target, String fieldName, Object parameter, long version) {
        super();

        this.key = key;
        this.target = target;
        this.fieldName = fieldName;
        this.parameter = parameter;

        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public ModelObject getTarget() {
        return target;
    }
    
    public Object getParameter() {
        return parameter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "ModelEvent [methodName=" + fieldName + ", parameter=" + parameter + ", version=" + version + "]";
    }
    
    /**
     * The parameter is the property's new value.
     */
    public static class ModelSetEvent extends ModelEvent {
        private static final long serialVersionUID = -8226882172281990167L;

        protected ModelSetEvent() {
        }

        /**
         * The methodName argument is stored as the field name.
         */
        public ModelSetEvent(String key, ModelObject target, String methodName, Object parameter, long version) {
            super(key, target, methodName, parameter, version);
        }

        @Override
        public String toString() {
            return "ModelSetEvent [fieldName=" + getFieldName() + ", parameter=" + getParameter() + ", version=" + getVersion() + "]";
        }
    }

    /**
     * The parameter is the element added to the named collection.
     */
    public static class ModelAddEvent extends ModelEvent {
        private static final long serialVersionUID = 716147705955019998L;

        protected ModelAddEvent() {
        }

        public ModelAddEvent(String key, ModelObject target, String methodName, Object parameter, long version) {
            super(key, target, methodName, parameter, version);
        }

        @Override
        public String toString() {
            return "ModelAddEvent [fieldName=" + getFieldName() + ", parameter=" + getParameter() + ", version=" + getVersion() + "]";
        }
    }

    /**
     * The parameter is the element removed from the named collection.
     */
    public static class ModelRemoveEvent extends ModelEvent {
        private static final long serialVersionUID = -2729360297590056901L;

        protected ModelRemoveEvent() {
        }

        public ModelRemoveEvent(String key, ModelObject target, String methodName, Object parameter, long version) {
            super(key, target, methodName, parameter, version);
        }

        @Override
        public String toString() {
            return "ModelRemoveEvent [fieldName=" + getFieldName() + ", parameter=" + getParameter() + ", version=" + getVersion() + "]";
        }
    }
}
