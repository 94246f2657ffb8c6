/*
 * Integer statistic that also carries a denominator statistic and a display flag, both marked
 * @JsonIgnore.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnore;

public class PercentageStatistic extends Statistic<Integer> {
    @JsonIgnore
    private IntegerStatistic denominator;
    @JsonIgnore
    private boolean showIntegerAndPercentage;

    private static final long serialVersionUID = 1L;

    public PercentageStatistic() {
        super();
    }

    /**
     * Boxes the value as IntegerStatistic does; the flag can be set only here, since it has no
     * setter, and it stays false on a no-arg instance.
     */
    public PercentageStatistic(ModelObject parent, String name, int value, IntegerStatistic denominator,
        boolean showIntegerAndPercentage) {
        super(parent, name, Integer.valueOf(value));
        this.denominator = denominator;
        this.showIntegerAndPercentage = showIntegerAndPercentage;
    }

    public IntegerStatistic getDenominator() {
        return this.denominator;
    }

    public void setDenominator(IntegerStatistic denominator) {
        // Plain assignment with no change event.
        this.denominator = denominator;
    }

    public boolean isShowIntegerAndPercentage() {
        return this.showIntegerAndPercentage;
    }

}
