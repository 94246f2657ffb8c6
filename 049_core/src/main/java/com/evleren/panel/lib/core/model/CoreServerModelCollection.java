/*
 * Core-server subclass of ModelCollection that adds nothing but its own serialVersionUID.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.ModelCollection;

/**
 * CoreServerModelCollection.java
 *
 * Core server collection of models.
 *
 */

public class CoreServerModelCollection extends ModelCollection
{
    private static final long serialVersionUID = 1774533807366023693L;
}
