/*
 * Single-method callback; threadimage_fq reports its "ok:" or "fail:fail" string through it.
 */
package com.weldetec.util;

public interface CallBackable {
    public void callback(String result);
}
