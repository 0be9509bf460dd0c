/*
 * Background thread that decodes one image file and runs Android's FaceDetector for at most one
 * face. It reports through CallBackable on this worker thread: "ok:" plus the rescaled eye
 * distance, or "fail:fail" when decoding fails or no face is found.
 */
package com.weldetec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;

public class threadimage_fq extends Thread {
	CallBackable cb = null;
	int pw = 480;
	String sex = "0";
	String pic = "";
	Bitmap myBitmap = null;

	public threadimage_fq(CallBackable callbak, String localpic, int pww) {
		cb = callbak;
		pic = localpic;
		pw = pww;
	}

	@Override
	public void run() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// findFaces accepts only RGB_565 bitmaps, so decoding asks for that format.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		myBitmap = BitmapFactory.decodeFile(pic, options);
		if (myBitmap == null) {
			cb.callback("fail:fail");
			return;
		}
		int bitmapWidth = myBitmap.getWidth();
		int bitmapHeight = myBitmap.getHeight();
		FaceDetector myFaceDetect = null;
		// One slot matches the detector's limit of one face, so myface[0] is the only result.
		myface = new FaceDetector.Face[1];
		myFaceDetect = new FaceDetector(bitmapWidth, bitmapHeight, 1);
		int numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myface);
		Log.v("faxianrenlianshu", String.valueOf(numberOfFaceDetected));
		if (numberOfFaceDetected > 0) {
			FaceDetector.Face face = myface[0];
			PointF myMidPoint = new PointF();
			face.getMidPoint(myMidPoint);
			float myEyesDistance = face.eyesDistance();
			Log.v("kexindu", String.valueOf(face.confidence()));
			float x = myMidPoint.x;
			Log.v("eyemid", String.valueOf(myMidPoint.x));
			float pose = face.pose(0);
			// The eye distance is scaled to width pw. Eye distance 100 in a 1000-wide bitmap, with
			// pw 480, gives 48.
			float newliangyan = (pw * myEyesDistance / bitmapWidth);
			cb.callback("ok:" + newliangyan);
		} else {
			cb.callback("fail:fail");
		}
	}

	int x, y;
	int width, height;
	Bitmap btm;
	File file;
	BufferedOutputStream bos;
	FaceDetector.Face[] myface;
}
