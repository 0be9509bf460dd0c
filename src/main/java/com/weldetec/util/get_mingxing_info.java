/*
 * Background thread that sends seven of Util.myfuqixiang's measurements, the bitmap and display
 * sizes, and Util.gender as query parameters in one GET. It passes the reply, prefixed "ok,", to
 * CallBackMingxing on this worker thread. On an exception it sends "fail," plus "0", or plus the
 * reply if only the callback failed. myfuqixiang must be set before start.
 */
package com.weldetec.util;

public class get_mingxing_info extends Thread {
CallBack callBack;
	int bw, bh, pw;

	public get_mingxing_info(CallBack cb, int bmpw, int bmph, int pww) {
		callBack = cb;
		bw = bmpw;
		bh = bmph;
		pw = pww;
	}

	@Override
	public void run() {
		String fhnr = "0";
		body_fuqixiang bdfq = Util.myfuqixiang;
		String uri = "http://interface.sample-host.example:8088/userjf/getmingxing?l1="+bdfq.l1+"&l6="+bdfq.l6+"&l7="+bdfq.l7+"&nosechang="+bdfq.nose_chang+"&nosekuan="+bdfq.nose_kuan+"&zuikuan="+bdfq.zui_kuan
				+"&liangao="+bdfq.lian_gao+"&bmpw="+bw+"&bmph="+bh+"&pw="+pw+"&sex="+Util.gender;
		try {
			fhnr = HttpClientExample.getGetResponseWithHttpClient(uri, "gb2312");
			callBack.CallBackMingxing("ok,"+fhnr);
		} catch (Exception e) {
			e.printStackTrace();
			callBack.CallBackMingxing("fail,"+fhnr);
		}

	}
}
