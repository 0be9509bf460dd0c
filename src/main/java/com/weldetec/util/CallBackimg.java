/*
 * Single-method callback through which upload passes the server reply, or "0".
 */
package com.weldetec.util;

public interface CallBackimg {
    public void callbackimg(String result);
}
