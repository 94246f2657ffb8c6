/*
 * Creates Kryo instances configured for this module's messages, one per create() call, as a
 * KryoFactory supplies them.
 */
package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.pool.KryoFactory;
import com.esotericsoftware.kryo.serializers.MapSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;
import org.objenesis.strategy.StdInstantiatorStrategy;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class KryoSerializerFactory implements KryoFactory {


	@Override
	public Kryo create() {

		final Kryo kryo = new Kryo();
		// Kryo tries a no-arg constructor first and falls back to Objenesis, so classes without
		// one can still be read.
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		kryo.addDefaultSerializer(UUID.class, UUIDSerializer.class);
		kryo.addDefaultSerializer(StackTraceElement.class, StackTraceElementSerializer.class);
		kryo.addDefaultSerializer(Throwable.class, ThrowableSerializer.class);
		// Default serializers also apply to subtypes, so every ModelObject class goes through
		// ModelObjectSerializer's id caching.
		kryo.addDefaultSerializer(ModelObject.class, ModelObjectSerializer.class);
		kryo.addDefaultSerializer(Map.class, MapSerializer.class);
		// The set class returned by newSetFromMap is not public, so it is taken from a throwaway
		// instance.
		kryo.addDefaultSerializer(Collections.newSetFromMap(new HashMap<>()).getClass(), CollectionsSetFromMapSerializer.class);
		UnmodifiableCollectionsSerializer.registerSerializers(kryo);
		return kryo;
	}

}
