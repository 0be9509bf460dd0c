/*
 * Callback that AlbumActivity hands to HttpThread to receive a request's result text.
 */
package com.calviza.love;

/**
 * HTTP回调接口
 */
public interface CallBackable {

	public void callback(String result);
	
}
