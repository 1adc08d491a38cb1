/*
 * Maps keys to values through soft references, so the garbage collector may reclaim values; a
 * cleared value reads as absent.
 */
package com.lordara.urlimageviewhelper;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftReferenceHashTable <K,V> {

	Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

	public V put(K k, V v) {
		SoftReference<V> old = mTable.put(k, new SoftReference<V>(v));
		return old == null ? null : old.get();
	}

	public V get(K k) {
		V ret = null;
		SoftReference<V> val = mTable.get(k);
		if (val == null)
			ret = null;
		else {

			ret = val.get();
			// A cleared entry is dropped here, so its key does not linger in the table.
			if (ret == null)
				mTable.remove(k);
		}
		return ret;
	}
	public V remove(K k) {
		SoftReference<V> v = mTable.remove(k);
		return v == null ? null : v.get();
	}
}
