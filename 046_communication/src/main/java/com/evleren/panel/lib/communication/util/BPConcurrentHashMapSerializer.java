package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.serializers.MapSerializer;

/**
 * Writes a BPConcurrentHashMap entry by entry and reads it back into a new BPConcurrentHashMap.
 */
public class BPConcurrentHashMapSerializer extends MapSerializer {
}
