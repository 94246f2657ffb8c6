package com.evleren.panel.rest.service;

/**
 * Whether a sub resource provider serves below its parent's collection (STATIC), below one of the
 * parent's instances (INSTANCED) or both. Set by the "com.evleren.panel.rest.resource.provider.type"
 * component property.
 */
public enum SubResourceProviderType {
    STATIC, INSTANCED, BOTH
}
