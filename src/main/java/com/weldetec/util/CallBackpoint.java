/*
 * Single-method callback that hands over a point as one string.
 */
package com.weldetec.util;

public interface CallBackpoint {
	void getpoint(String point);
}
