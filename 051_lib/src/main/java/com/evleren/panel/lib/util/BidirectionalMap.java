/*
 * Keeps two concurrent maps, key to value and value to key, that mirror each other. The mutators
 * are synchronized, so each write updates both maps as one step, while lookups read a single map
 * without taking the lock.
 */
package com.evleren.panel.lib.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A one-to-one map that looks up values by key and keys by value. Putting a pair drops any
 * earlier pair holding the same key or the same value.
 */
public class BidirectionalMap<K, V>
{
	private final Map<K, V> keyToValue = new ConcurrentHashMap<K, V>();
	private final Map<V, K> valueToKey = new ConcurrentHashMap<V, K>();

	public synchronized V put(K key, V value)
	{
		// Clears the key's old pair, then the value's old pair, before linking the two. Example:
		// from {a=1, b=2}, put(a, 2) removes a=1, then removes b=2, and leaves {a=2}. It returns
		// 1, the key's old value, not the displaced key b.
		V oldValue = keyToValue.remove(key);
		if (oldValue != null)
		{
			valueToKey.remove(oldValue);
		}
		K oldKey = valueToKey.remove(value);
		if (oldKey != null)
		{
			keyToValue.remove(oldKey);
		}
		keyToValue.put(key, value);
		valueToKey.put(value, key);
		return oldValue;
	}

	public V getValue(K key)
	{
		return keyToValue.get(key);
	}

	public K getKey(V value)
	{
		return valueToKey.get(value);
	}

	public synchronized V removeByKey(K key)
	{
		V value = keyToValue.remove(key);
		if (value != null)
		{
			valueToKey.remove(value);
		}
		return value;
	}

	public synchronized K removeByValue(V value)
	{
		K key = valueToKey.remove(value);
		if (key != null)
		{
			keyToValue.remove(key);
		}
		return key;
	}

	public boolean containsKey(K key)
	{
		return keyToValue.containsKey(key);
	}

	public boolean containsValue(V value)
	{
		return valueToKey.containsKey(value);
	}

	public Set<K> keySet()
	{
		// These views come from the key-to-value map only, so changes made through them do not
		// reach the reverse map.
		return keyToValue.keySet();
	}

	public Collection<V> values()
	{
		return keyToValue.values();
	}

	public Set<Map.Entry<K, V>> entrySet()
	{
		return keyToValue.entrySet();
	}

	public int size()
	{
		return keyToValue.size();
	}

	public synchronized void clear()
	{
		keyToValue.clear();
		valueToKey.clear();
	}
}
