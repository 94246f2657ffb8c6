package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.event.api.Event;

/**
 * An event that indicates that a model has changed
 */
public class ModelEvent extends Event {

    /** Key of the generating model transport. */
    private String modelTransportKey;

    /** Id of the generating model. */
    private String id;

    /** Class of the generating model. */
    private Class<?> clazz;

    /** Name of the changed method. */
    private String methodName;

    /** Class of the generating parameter. */
    private Class<?> paramClass;

    /** Key of the changing parameter. */
    private String parameterId;

    /** The parameter. */
    private Object parameter;

    /** The new model object version. */
    private long version;

    /**
     * Explicit value, so the serialized form keeps this id when fields change; incompatible
     * changes need it raised by hand.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new event.
     */
    public ModelEvent() {}

    /**
     * Creates a new event.
     * 
     * @param modelTransportKey
     *            The key of the generating model transport.
     * @param id
     *            The id of the generating model.
     * @param clazz
     *            The class of the generating model.
     * @param methodName
     *            The name of the changed method.
     * @param paramClass
     *            The class of the generating parameter.
     * @param parameterId
     *            The id of the parameter that changed.
     * @param parameter
     *            The parameter that changed.
     * @param version
     *            The new model object version.
     */
    public ModelEvent(String modelTransportKey, String id, Class<?> clazz, String methodName, Class<?> paramClass, String parameterId,
            Object parameter, long version) {

        // Arguments are stored as given, without checks; null values are kept and returned
        // unchanged by the getters.
        this.modelTransportKey = modelTransportKey;
        this.id = id;
        this.clazz = clazz;
        this.methodName = methodName;
        this.paramClass = paramClass;
        this.parameterId = parameterId;
        this.parameter = parameter;
        // The version is stored as is; this class does not compare it with other events.
        this.version = version;
    }

    /**
     * @return The key of the generating model transport.
     */
    public String getModelTransportKey() {
        
        return this.modelTransportKey;
    }

    /**
     * @return The id of the model.
     */
    public String getId() {

        return this.id;
    }

    /**
     * @return The id of the parameter that changed.
     */
    public String getParameterId() {

        return this.parameterId;
    }

    /**
     * @return The parameter that changed.
     */
    public Object getParameter() {

        return this.parameter;
    }

    /**
     * @return The name of the method that changed.
     */
    public String getMethodName() {

        return this.methodName;
    }

    /**
     * @return The new model object version.
     */
    public long getVersion() {

        return version;
    }

    /**
     * @return The class of the changed model.
     */
    public Class<?> getClazz() {

        return clazz;
    }

    /**
     * @return The class of the changed parameter.
     */
    public Class<?> getParamClass() {

        return paramClass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        // Prints only the method name and parameter class; id, parameter value and version are
        // left out, so events on different models can print alike.
        builder.append("ModelEvent [methodName=").append(methodName).append(", paramClass=").append(paramClass).append("]");
        return builder.toString();
    }
}
