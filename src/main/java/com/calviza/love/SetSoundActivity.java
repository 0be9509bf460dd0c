/*
 * Shows check boxes for message sound and vibration, restored from the preferences object with
 * both defaulting to on, and commits each change to its key immediately from onCheckedChanged.
 */
package com.calviza.love;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SetSoundActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setsound);
		boolean playSound = preferencesUserInfo.getBoolean("sound",
				true), playVibrate = preferencesUserInfo.getBoolean(
				"vibrator", true);
		CheckBox soundCB = (CheckBox) this
				.findViewById(R.id.msgsetting_cb_sound);
		soundCB.setChecked(playSound);
		// Attached after setChecked, so restoring the sound state writes nothing.
		soundCB.setOnCheckedChangeListener(this);
		CheckBox vibrateCB = (CheckBox) this
				.findViewById(R.id.msgsetting_cb_vibrate);
		// Attached before setChecked, so when the stored state differs from the layout's,
		// restoring it fires onCheckedChanged, which commits the value just read.
		vibrateCB.setOnCheckedChangeListener(this);
		vibrateCB.setChecked(playVibrate);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both ids are tested independently; changes from any other button write nothing.
		int id = buttonView.getId();
		if (id == R.id.msgsetting_cb_sound) {
			preferencesUserInfo.edit().putBoolean("sound", isChecked)
					.commit();
		}
		if (id == R.id.msgsetting_cb_vibrate) {
			preferencesUserInfo.edit()
					.putBoolean("vibrator", isChecked).commit();
		}
	}
}
