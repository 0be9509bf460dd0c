/*
 * Three-method callback; get_mingxing_info reports its "ok,"/"fail,"-prefixed reply through
 * CallBackMingxing.
 */
package com.weldetec.util;

public interface CallBack {
    void CallBackMingxing(String info);
	void execute(init_body infobody);
	void getyc(String info);
}
