/*
 * Statistic specialised to Integer values, with a constructor that accepts a primitive int.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class IntegerStatistic extends Statistic<Integer> {
    private static final long serialVersionUID = 1L;

    public IntegerStatistic() {
        super();
    }

    public IntegerStatistic(ModelObject parent, String name, int value) {
        // Boxes the int with Integer.valueOf before handing it to Statistic.
        super(parent, name, Integer.valueOf(value));
    }

}
