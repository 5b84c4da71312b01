package com.tornelor.fast.utils;

public class StaticHelper {

	/**
	 * The tests expect both to hold the same channel once a carrier resolves.
	 */
	public static String ENGINE_CN, ENGINE_CH;

	public static boolean DEBUG_RESONANCE = false;

	// When set, CarrierResolver calls this base URL instead of the carrier-check host
	public static String BASE_URL = null;

}
