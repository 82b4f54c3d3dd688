/*
 * Static helpers for maps: an unchecked cast, a lookup with a fallback, and the entries in key
 * order.
 */
package im.common.collections;

import im.common.Ensure;

import java.util.Map;
import java.util.TreeMap;

/**
 * Provides advanced methods you might want to use on maps
 */
public class MapEx
{
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> cast(Map<?, ?> map)
	{
		return (Map<K, V>) map;
	}

	public static <K, V> V getDefault(Map<K, V> map, K key, V defaultValue)
	{
		V value = map.get(key);
		// A key mapped to null gets the default too, just like a missing key.
		return value != null ? value : defaultValue;
	}

	@SuppressWarnings("rawtypes")
	public static <K extends Comparable, V> Iterable<Map.Entry<K, V>> sortedByKey(Map<K, V> map)
	{
		return Ensure.notNull(new TreeMap<K, V>(map).entrySet());
	}

	private MapEx()
	{
	}
}
