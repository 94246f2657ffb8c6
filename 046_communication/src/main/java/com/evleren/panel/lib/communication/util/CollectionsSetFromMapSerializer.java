package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.CollectionSerializer;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set made by Collections.newSetFromMap keeps its key set view in a transient field, so it is
 * written element by element and read back into a new set over a ConcurrentHashMap, the map the
 * models back such sets with.
 */
public class CollectionsSetFromMapSerializer extends CollectionSerializer {

	@Override
	protected Collection create(Kryo kryo, Input input, Class<Collection> type) {
		return Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
	}
}
