package com.appsflyer;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK, which needs its maker's keys and servers.
 * It keeps every tracked event, name and values, in trackedEvents.
 */
public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public final List<Map.Entry<String, Map<String, Object>>> trackedEvents = new ArrayList<>();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		trackedEvents.add(new AbstractMap.SimpleEntry<>(eventName, eventValues));
	}
}
