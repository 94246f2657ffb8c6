/*
 * Returns the extended call segment of the parent call segment and registers it as a sub-resource
 * property. Only requests without an identifier are served.
 */
package com.evleren.panel.rest.pbx.providers.live;

import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;

public class LiveExtendedCallSegmentProvider extends DefaultRestResourceProvider {

	@Override
	protected Object generateResource(String resourceIdentifier,
			boolean searchByIdentifier) {
		if (resourceIdentifier != null)
			return null;
		// Expects the parent to be a CallSegment; any other parent fails this cast with a
		// ClassCastException.
		ExtendedCallSegment extendedCallSegment =((CallSegment) getParentInstance()).getExtendedCallSegment();
		if (extendedCallSegment != null)
			addSubResourceProperty("com.evleren.panel.pbx.extendedCallSegment",
					extendedCallSegment);
		return extendedCallSegment;
	}

}
