/*
 * A statistic whose value is a double, passing parent, name and value straight to Statistic.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class DoubleStatistic extends Statistic<Double> {

    private static final long serialVersionUID = 1L;

    public DoubleStatistic() {
    }

    public DoubleStatistic(ModelObject parent, String name, double value) {
        super(parent, name, value);
    }

}
