package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * StackTraceElement has no no-argument constructor, so its four parts are written and passed to
 * its constructor on reading.
 */
public class StackTraceElementSerializer extends Serializer<StackTraceElement> {

	@Override
	public void write(Kryo kryo, Output output, StackTraceElement element) {
		output.writeString(element.getClassName());
		output.writeString(element.getMethodName());
		output.writeString(element.getFileName());
		output.writeInt(element.getLineNumber());
	}

	@Override
	public StackTraceElement read(Kryo kryo, Input input, Class<StackTraceElement> type) {
		return new StackTraceElement(input.readString(), input.readString(), input.readString(), input.readInt());
	}
}
