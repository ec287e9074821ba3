package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Tapjoy ad placement: showing it records its name in shown, and shows no ad.
 */
public class TJPlacement {
	public static final List<String> shown = new ArrayList<>();

	private final String name;

	public TJPlacement(Context context, String name) {
		this.name = name;
	}

	public void showContent() {
		shown.add(name);
	}
}
