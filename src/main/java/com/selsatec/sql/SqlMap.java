/*
 * HashMap whose String keys match regardless of underscores and case; for example, "su_real_name"
 * can be read back as "SUREALNAME".
 */
package com.selsatec.sql;

import java.util.HashMap;
import java.util.Map;

public class SqlMap<K,V> extends HashMap<K, V> {
	Map<K,K> keyMap = new HashMap<K,K>();
	public SqlMap() {
		
	}
	
	@Override
	public V put(K key,V value) {
		// The entry is stored under the original key. keyMap links the normalized alias to it, so
		// when two keys normalize alike, get finds the later one.
		K oldKey = key;
		if (key.getClass().getSimpleName().equals("String")) {
			key = (K) key.toString().replaceAll("_", "").toLowerCase();
		}
		keyMap.put(key, oldKey);
		return super.put(oldKey, value);
	}
	
	@Override
	public V get(Object key) {
		if (key.getClass().getSimpleName().equals("String")) {
			key = key.toString().replaceAll("_", "").toLowerCase();
		}
		return super.get(keyMap.get(key));
	}
}
