/*
 * Maps Android API level names, including the letter name L, to sort indexes and picks the highest
 * known level from a list of prefixed names, filling a lookup map on first use.
 */
package com.dalnonex.android.manifest;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AndroidApiLevel {

	//need to add new api levels as they become available.
	ANDROID_API_10 ("10", 0),
	ANDROID_API_11 ("11", 1),
	ANDROID_API_12 ("12", 1),
	ANDROID_API_13 ("13", 2),
	ANDROID_API_14 ("14", 3),
	ANDROID_API_15 ("15", 4),
	ANDROID_API_16 ("16", 5),
	ANDROID_API_17 ("17", 6),
	ANDROID_API_18 ("18", 7),
	ANDROID_API_19 ("19", 8),
	ANDROID_API_20 ("20", 9),
	/**
	 * L carries sort index 10, so it ranks above 20 and below 21 even though its name is not a
	 * number.
	 */
	ANDROID_API_L ("L", 10),
	ANDROID_API_21 ("21", 11),
	ANDROID_API_22	("22", 12),
	ANDROID_API_23	("23", 13);

	private String apiLevelString;
	//each level is assigned a sort index just to make sure levels with higher numbers can also have a lower sort index
	private int sortIndex;

	public static Map<String, AndroidApiLevel> supportedAPIs = new HashMap<String, AndroidApiLevel>();

	private AndroidApiLevel (String apiLevel, int sortIndex){
		this.apiLevelString = apiLevel;
		this.sortIndex = sortIndex;
	}

	/**
	 * Returns the name of the last declared constant, currently "23", so this relies on
	 * declaration order rather than on sortIndex.
	 */
	public static String getLatestSupportedAPI () {
		AndroidApiLevel[] apis = AndroidApiLevel.values();
		return apis[apis.length - 1].apiLevelString;
	}

	/**
	 * Example with prefix "android-" and names android-19, android-L, foo: stripped names give
	 * indexes 8, 10 and -1, so "L" is returned. prefix is a regular expression for replaceAll;
	 * unknown names stay at -1 and are never chosen, ties keep the first name, and null means
	 * nothing matched.
	 */
	public static String getMaxAPILevelNameFromAPILevelNameArray(final String[] APILevelArray, final String prefix){
		if (supportedAPIs.size() == 0) {
			for (AndroidApiLevel currentLevel : EnumSet.allOf(AndroidApiLevel.class)) {
				supportedAPIs.put(currentLevel.apiLevelString, currentLevel);
			}
		}

		int maxApiLevelSortIndex = -1;
		AndroidApiLevel maxSupportedLevel = null;
		for (String APILevelName : APILevelArray){
			int currentApiLevelSortIndex = -1;
			String APILeveString = APILevelName.replaceAll(prefix, "");
			if (supportedAPIs.containsKey(APILeveString)) {
				currentApiLevelSortIndex = supportedAPIs.get(APILeveString).sortIndex;
			}
			if (currentApiLevelSortIndex > maxApiLevelSortIndex) {
				maxApiLevelSortIndex = currentApiLevelSortIndex;
				maxSupportedLevel = supportedAPIs.get(APILeveString);
			}
		}

		if (maxApiLevelSortIndex == -1) return null;
		else return maxSupportedLevel.apiLevelString;
	}
}
