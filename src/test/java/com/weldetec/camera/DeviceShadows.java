/*
 * Robolectric shadows that let the camera screens run on the JVM. SurfaceView hands out a holder
 * whose lockCanvas returns one fixed 320×470 canvas, and FaceDetector's native calls report one
 * face of a chosen eye distance. Tests drive both through static fields: gone makes lockCanvas
 * return null, and eyes decides whether a face is found. The fields outlive a test, so tests must
 * set them back.
 */
package com.weldetec.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.FaceDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-ins for what the device gives and Robolectric lacks: a SurfaceView surface that can be
 * drawn on, and the native face finder behind android.media.FaceDetector (the framework's Java
 * part still runs). Named in src/test/resources/robolectric.properties, so every test runs in one
 * sandbox (one backend.ChatServer).
 */
public class DeviceShadows {

	/** lockCanvas gives a canvas over a screen-sized bitmap instead of null, unless gone. */
	@Implements(SurfaceView.class)
	public static class CanvasSurface extends ShadowSurfaceView {
		public static boolean gone;
		final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return gone ? null : canvas;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The device's face finder: finds one face with this eye distance in any picture; 0 finds none. */
	@Implements(FaceDetector.class)
	public static class Detector {
		public static float eyes;

		@Implementation
		protected int fft_detect(Bitmap bitmap) {
			// FaceDetector.findFaces takes this as the number of faces found and then asks
			// fft_get_face for each one.
			return eyes > 0 ? 1 : 0;
		}

		@Implementation
		protected void fft_get_face(FaceDetector.Face face, int i) {
			// Face has no setters, so reflection writes the private fields that eyesDistance() and
			// confidence() read.
			ReflectionHelpers.setField(face, "mEyesDist", eyes);
			ReflectionHelpers.setField(face, "mConfidence", 0.9f);
		}
	}
}
