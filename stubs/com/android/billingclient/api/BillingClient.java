package com.android.billingclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing library; the store is not rebuilt.
 * It lists the products of products.properties beside it (id = price) and answers every
 * purchase unpaid; only code among the tests may set paid.
 */
public class BillingClient {
	public static final int OK = 0;
	public static final int BILLING_UNAVAILABLE = 3;

	static boolean paid = false;

	public static Map<String, String> queryProducts() throws IOException {
		Properties products = new Properties();
		try (InputStream in = BillingClient.class.getResourceAsStream("products.properties")) {
			products.load(in);
		}
		Map<String, String> prices = new TreeMap<>();
		for (String id : products.stringPropertyNames()) {
			prices.put(id, products.getProperty(id));
		}
		return prices;
	}

	public static Purchase purchase(String productId) {
		if (!paid) {
			return new Purchase(BILLING_UNAVAILABLE, "Billing is unavailable: " + productId + " was not bought", null);
		}
		return new Purchase(OK, "", UUID.randomUUID().toString());
	}

	public static class Purchase {
		public final int responseCode;
		public final String debugMessage;
		public final String orderId;

		Purchase(int responseCode, String debugMessage, String orderId) {
			this.responseCode = responseCode;
			this.debugMessage = debugMessage;
			this.orderId = orderId;
		}
	}
}
