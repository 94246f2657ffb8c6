package com.evleren.panel.lib.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The concurrent map the program's models use; the communication layer registers its own
 * serializer for this type.
 */
public class BPConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
