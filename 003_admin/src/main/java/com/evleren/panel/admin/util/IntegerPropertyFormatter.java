/*
 * Shows an Integer property as text formatted with a DecimalFormat pattern and parses edited text
 * back through the same pattern.
 */
package com.evleren.panel.admin.util;

import com.vaadin.data.Property;
import com.vaadin.data.util.PropertyFormatter;

import java.text.DecimalFormat;

public class IntegerPropertyFormatter extends PropertyFormatter {

	private DecimalFormat df;
	private static final long serialVersionUID = 1L;
	
	public IntegerPropertyFormatter() {
		super();
	}

	/**
	 * Only this constructor sets df; with the no-argument one, format returns an empty string.
	 */
	public IntegerPropertyFormatter(Property propertyDataSource, String formatString) {
		super();
		
		df = new DecimalFormat(formatString);
		setPropertyDataSource(propertyDataSource);
	}
	
	@Override
	public Object parse(String formattedValue) throws Exception {
		// DecimalFormat.parse yields a Number such as Long or Double, not an Integer.
		return df.parse(formattedValue);
	}

	@Override
	public String format(Object value) {
		if (null == value) { 
			return "";
		}
		
		if (null == df) {
			return "";
		}
		
		// With pattern "0000", the value 42 is shown as "0042".
		return df.format((Integer) value);
	}
	
	@Override
	public Class<?> getType() {
		return String.class;
	}
}
