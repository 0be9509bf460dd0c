// Stand-in for the app-store billing service that FeeActivity's purchase goes to: there is no store
// here, so every purchase answers unpaid; only a test's own call to setPaid(true) makes it answer paid.
package com.billing;

import android.content.Context;

public class BillingService {

	private static boolean paid = false;

	/** For tests only: makes the following purchases answer paid (true) or unpaid (false). */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Buys productId for the user; true when the payment went through. */
	public static boolean purchase(Context context, String productId) {
		return paid;
	}
}
