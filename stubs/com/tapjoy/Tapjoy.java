package com.tapjoy;

/**
 * Stand-in for the Tapjoy ad SDK, an ad network that is not rebuilt: it keeps the user id.
 */
public class Tapjoy {
	private static String userId;

	public static void setUserID(String id) {
		userId = id;
	}

	public static String getUserID() {
		return userId;
	}
}
