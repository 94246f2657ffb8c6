package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.serializers.JavaSerializer;

/**
 * Exceptions carried in replies go through Java serialization, which keeps their message, cause,
 * stack trace and suppressed exceptions whatever constructors the exception class has.
 */
public class ThrowableSerializer extends JavaSerializer {
}
