/*
 * Empty shadows for TabHost and TabHost.TabSpec, so the framework's own code runs for both and the
 * main tabs' six indicators reach the TabWidget.
 */
package com.calviza.love;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab indicators out of the TabWidget; these empty shadows
 * let the framework's real TabHost run, as on a device (named in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
