/*
 * Kryo serializer for BPConcurrentHashMap that refuses both directions: read and write each throw
 * RuntimeException with the same advice, so any object graph that reaches it fails.
 */
package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

public class ConcurrentHashMapSerializer extends Serializer<BPConcurrentHashMap<?, ?>> {
    /**
     * No partial object is returned; the exception propagates out of the Kryo read call.
     */
    @Override
    public BPConcurrentHashMap<?, ?> read (Kryo kryo, Input input, Class<BPConcurrentHashMap<?, ?>> cls) {
        throw new RuntimeException("Cannot deserialize instances of ConcurrentHashMap." +
                " Use com.xmlnamepsace.panel.lib.util.BPConcurrentHashMap in your model instead");
    }

    @Override
    public void write (Kryo kryo, Output output, BPConcurrentHashMap<?, ?> object) {
        throw new RuntimeException("Cannot serialize instances of ConcurrentHashMap." +
            " Use com.xmlnamepsace.panel.lib.util.BPConcurrentHashMap in your model instead");
    }
}
