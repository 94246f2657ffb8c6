/*
 * Kryo serializer for ModelObject that can replace repeated objects with their id. It uses one
 * static, process-wide cache keyed by getId. Two graph-context flags drive it:
 * "cxpanel.mo_shortcut" adds a leading marker boolean and writes only the id for cached objects,
 * and "cxpanel.mo_cache" stores objects after plain writes and after reads. Writer and reader must
 * agree on the shortcut flag, since it changes the byte layout.
 */
package com.evleren.panel.lib.communication.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelObjectSerializer extends FieldSerializer<ModelObject> {

	private static final Logger logger = LoggerFactory.getLogger(ModelObjectSerializer.class);
	/**
	 * Values are held weakly, so an entry disappears once nothing else references the object. A
	 * later id-only record for it then fails in read.
	 */
	private static final Cache<String, ModelObject> cache = CacheBuilder.newBuilder().weakValues().build();

	public ModelObjectSerializer(Kryo kryo, Class<? extends ModelObject> type) {
		super(kryo, type);
	}

	public ModelObjectSerializer(Kryo kryo, Class<? extends ModelObject> type, Class<? extends ModelObject>[] generics) {
		super(kryo, type, generics);
	}

	@Override
	public void write(Kryo kryo, Output output, ModelObject object) {
		// The flag is parsed from toString, so Boolean.TRUE and the string "true" (any case)
		// enable it; anything else disables it.
		boolean shortcut = kryo.getGraphContext().containsKey("cxpanel.mo_shortcut")
				&& Boolean.valueOf(kryo.getGraphContext().get("cxpanel.mo_shortcut").toString());

		String id = object.getId();
		//check if dupe
		if (shortcut) {
			// if cached then just write object id
			if (cache.getIfPresent(id) != null) {
				output.writeBoolean(false);
				output.writeString(id);
			} else {
				// otherwise write entire object and cache
				output.writeBoolean(true);
				try {
					final ModelObject toAdd = object;
					// get with a loader returns an existing entry if one appeared since the check,
					// so the bytes may come from the cached object rather than the argument. This
					// branch caches even without mo_cache.
					super.write(kryo, output, cache.get(id, new Callable<ModelObject>() {

						@Override
						public ModelObject call() throws Exception {
							return toAdd;
						}
					}));
				} catch (ExecutionException e) {
					logger.error("Exception adding object to cache: ", e);
				}
			}
		} else {
			super.write(kryo, output, object);
			// write and cache if desired
			boolean cache = kryo.getGraphContext().containsKey("cxpanel.mo_cache")
					&& Boolean.valueOf(kryo.getGraphContext().get("cxpanel.mo_cache").toString());
			if (cache) {
				try {
					final ModelObject toAdd = object;
					// The returned value is discarded; the call only fills the cache.
					ModelObjectSerializer.cache.get(object.getId(), new Callable<ModelObject>() {
						@Override
						public ModelObject call() throws Exception {
							return toAdd;
						}
					});
				} catch (ExecutionException e) {
					logger.error("Exception adding object to cache: ", e);
				}
			}
		}

	}

	@Override
	public ModelObject read(Kryo kryo, Input input, Class<ModelObject> clazz) {
		ModelObject result = null;
		boolean shortcut = kryo.getGraphContext().containsKey("cxpanel.mo_shortcut")
				&& Boolean.valueOf(kryo.getGraphContext().get("cxpanel.mo_shortcut").toString());

		if (shortcut) {
			// was the object actually written?
			boolean containsObject = input.readBoolean();
			if (!containsObject) {
				String id = input.readString();
				ModelObject cached = cache.getIfPresent(id);
				// An id-only record requires that this process already cached the object, e.g.
				// from an earlier full read with mo_cache or shortcut on.
				if (cached == null)
					throw new IllegalStateException("Cached ModelObject not known.");

				return cached;
			} else {
				result = super.read(kryo, input, clazz);
			}
		} else {
			result = super.read(kryo, input, clazz);
			logger.debug("ModelObject shortcutting disabled, just read object: {}", result.getId());
		}

		boolean cache = kryo.getGraphContext().containsKey("cxpanel.mo_cache")
				&& Boolean.valueOf(kryo.getGraphContext().get("cxpanel.mo_cache").toString());
		if (cache) {

			final ModelObject toAdd = result;
			try {
				// If the id is already cached, the cached instance replaces the fresh copy.
				// Example: two messages each fully carrying id "x" both yield the first instance
				// read.
				result = ModelObjectSerializer.cache.get(result.getId(), new Callable<ModelObject>() {
					@Override
					public ModelObject call() throws Exception {
						return toAdd;
					}
				});
			} catch (ExecutionException e) {
				// On failure the freshly read object is returned uncached.
				logger.error("Exception reading object out of cache: ", e);
			}
		}
		return result;
	}

	/**
	 * The cache is static, so this clears entries for every serializer instance and Kryo in the
	 * process.
	 */
	public static void clearCache() {
		cache.invalidateAll();
	}

}
