package com.esri.arcgisruntime.internal.network.security.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map from host name to V.
 */
public class ConcurrentCache<V> extends ConcurrentHashMap<String, V> {

	/**
	 * As with ConcurrentHashMap, neither keys nor values may be null.
	 */
	public ConcurrentCache(int initialCapacity, float loadFactor, int concurrencyLevel) {
		super(initialCapacity, loadFactor, concurrencyLevel);
	}
}
