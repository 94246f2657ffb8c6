/*
 * Base for form sections that edit one parking lot. Startup completes the parent setup, then
 * fetches the parking lot configuration from the component properties into a protected field for
 * subclasses.
 */
package com.evleren.panel.admin.asterisk.parkinglot.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;

import org.osgi.service.component.ComponentContext;

/**
 * Base class providing helper functionalities for AsteriskParkingLot config categories
 */
public abstract class AsteriskParkingLotFormSection extends AsteriskFormSection {

    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.AsteriskParkingLotFormSection";
    public static final String PROPERTY_PARKING_LOT = "parkingLot";

    protected AsteriskParkingLotConfiguration parkingLot;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        Object parkingLotObj = context.getProperties().get(PROPERTY_PARKING_LOT);
        // Anything that is not an AsteriskParkingLotConfiguration, including a missing property,
        // makes startup throw IllegalArgumentException and leaves parkingLot unset.
        if (parkingLotObj instanceof AsteriskParkingLotConfiguration) {
            this.parkingLot = (AsteriskParkingLotConfiguration) parkingLotObj;
        } else {
            throw new IllegalArgumentException("No AsteriskParkingLotConfiguration provided.");
        }
    }
}
