/*
 * A Statistic whose value is a String; its constructors only pass parent, name and value straight
 * to the base class.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class StringStatistic extends Statistic<String> {

    public StringStatistic() { }

    public StringStatistic(ModelObject parent, String name, String value) {
        super(parent, name, value);
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

}
