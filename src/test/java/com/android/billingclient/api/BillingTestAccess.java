package com.android.billingclient.api;

/** For tests only: lets a test have the billing stand-in answer paid. */
public class BillingTestAccess {
	public static void setPaid(boolean paid) {
		BillingClient.paid = paid;
	}
}
