package com.calviza.love;

import android.os.Bundle;

/**
 * Only shows the activity_setaccount layout and holds no other logic.
 */
public class SetAccountActivity  extends BaseActivity 
{
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setaccount);
	}	
}
