/*
 * Stores string values under lowercased keys so lookups ignore the case of the key. It adds typed
 * getters that read the stored string and convert it through ConvertUtils.
 */
package com.calvovo.common.net;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.calvovo.common.utils.ConvertUtils;

import java.util.HashMap;

public class CaseInsensitiveHashMap extends HashMap<String, String> {

	@Override
	public String put(String key, String value) {
		// A null key throws NullPointerException here. "Content-Type" and "content-type" share one
		// entry, and the later put replaces the earlier value.
		return super.put(key.toLowerCase(), value);
	}
	
	@CheckResult
	@Override
	public String get(Object key) {
		// Non-String keys and null return null instead of throwing. The exact-class check works
		// like instanceof, since String is final.
		if(key == null || key.getClass().equals(String.class) == false) {
			return null;
		}
		
		return get((String) key);
	}

	@CheckResult
	public String get(@NonNull String key) {
		// A null key throws NullPointerException when it is lowercased.
		return super.get(key.toLowerCase());
	}
	
	@CheckResult
	public String getTrim(@NonNull String key) {
		String value = get(key);

		// An absent key stays null and does not become an empty string.
		return (value != null) ? value.trim() : null;
	}

	public boolean getBoolean(@NonNull String key) {
		return ConvertUtils.toBoolean(get(key));
	}
	
	public boolean getBoolean(@NonNull String key, boolean fallbackValue) {
		return ConvertUtils.toBoolean(get(key), fallbackValue);
	}

	public int getInt(@NonNull String key) {
		return ConvertUtils.toInteger(get(key));
	}
	
	public int getInt(@NonNull String key, int fallbackValue) {
		return ConvertUtils.toInteger(get(key), fallbackValue);
	}
	
	public long getLong(@NonNull String key) {
		return ConvertUtils.toLong(get(key));
	}
	
	public long getLong(@NonNull String key, long fallbackValue) {
		return ConvertUtils.toLong(get(key), fallbackValue);
	}

	public float getFloat(@NonNull String key) {
		return ConvertUtils.toFloat(get(key));
	}
	
	public float getFloat(@NonNull String key, float fallbackValue) {
		return ConvertUtils.toFloat(get(key), fallbackValue);
	}
	
	public long getTimeMillis(@NonNull String key, int format) {
		return ConvertUtils.dateToMillis(get(key), format);
	}
}
