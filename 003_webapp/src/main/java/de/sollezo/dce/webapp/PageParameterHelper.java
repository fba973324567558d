/*
 * Static helpers that build Wicket PageParameters from a key and value and read values back. A
 * null PageParameters is treated as absent, and the readers return null or false for it instead of
 * throwing.
 */
package de.sollezo.dce.webapp;

import org.apache.wicket.request.mapper.parameter.PageParameters;

public class PageParameterHelper {
	
	private PageParameterHelper() {}

	public static PageParameters fromPair(final String key, final String val) {
		
		PageParameters res = new PageParameters();
		res.add(key, val);
		return res;
	}
	
	/**
	 * Splits at the first '=': "id=a=b" gives key "id" and value "a=b", and "=5" gives an empty
	 * key. A string with no '=' throws IllegalStateException.
	 */
	public static PageParameters fromPair(String combinatedKeyVal) {
		
		int idx = combinatedKeyVal.indexOf('=');
		if (idx < 0)
			throw new IllegalStateException("'=' expected but not found");
		
		return fromPair(combinatedKeyVal.substring(0, idx), combinatedKeyVal.substring(idx + 1));
	}
	
	public static boolean containsKey(final PageParameters pps, final String key) {
				
		if (null == pps)
			return false;
		
		// avoid exception
		return pps.getPosition(key) >= 0;
	}	
	
	public static String getString(final PageParameters pps, final String key) {
		
		if (null == pps)
			return null;
		
		// toString(null) turns a missing key into null instead of an empty string.
		return pps.get(key).toString(null);
	}
	
	public static String getKey(final PageParameters pps, final String key) {
		return getString(pps, key);
	}
	
	public static Long getAsLong(final PageParameters pps, final String key) {
		return getLong(pps, key);
	}
	
	public static Long getLong(final PageParameters pps, final String key) {
		
		if (null == pps)
			return null;

		String val = getString(pps, key);
		// Only a null PageParameters or a missing key yields null. A non-numeric value such as
		// "abc" makes Long.valueOf throw NumberFormatException.
		return null == val ? null : Long.valueOf(val);
	}
	
	public static Integer getAsInteger(final PageParameters pps, final String key) {
		
		if (null == pps)
			return null;
		
		String val = getString(pps, key);
		// Behaves like getLong, but parses to Integer, so a value beyond int range also throws
		// NumberFormatException.
		return null == val ? null : Integer.valueOf(val);
	}
}
