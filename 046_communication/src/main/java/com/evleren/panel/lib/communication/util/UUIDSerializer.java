/*
 * Kryo serializer that stores a UUID as its canonical 36-character string and parses that string
 * back on read, so the written and the read values are equal.
 */
package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.UUID;

public class UUIDSerializer extends Serializer<UUID> {

    @Override
    public UUID read (Kryo kryo, Input input, Class<UUID> cls) {
        return UUID.fromString(input.readString());
    }

    @Override
    public void  write (Kryo kryo, Output output, UUID object) {
        output.writeString(object.toString());
    }

}
