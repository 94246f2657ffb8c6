/*
 * A Statistic holding a Long. The constructor's primitive long is boxed on the way to the base
 * class, so a value set through it is never null.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class TimeStatistic extends Statistic<Long> {

    public TimeStatistic() { }

    public TimeStatistic(ModelObject parent, String name, long value) {
        super(parent, name, value);
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

}
