/*
 * Hosts several activities as tabs inside one activity group. During onCreate, subclasses register
 * their MyRadioButtons through initRadioBtn, which makes this class their checked-change listener.
 * setContainerView caches the activity manager and the container on first use and clears the
 * container. It then starts the activity for the given string id only if none is running under
 * that id, and shows that activity's window in the container.
 */
package com.view;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 带maintab的activity，选择一个MyRadioButton，上面就显示对应的activity<br>
 * initRadioBtns()是初始化MyRadioButton的函数，可以指定多个MyRadioButton，再调用initRadioBtn(int id)来进行初始化<br>
 * getContainer()是初始化一个容器，用于显示所选的activity
 * */
public abstract class AbstractMyActivityGroup2 extends ActivityGroup implements android.widget.CompoundButton.OnCheckedChangeListener{

	private LocalActivityManager localActivityManager;
	private ViewGroup container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Buttons are looked up by id here, so the subclass's views must already be set before
		// this call.
		initRadioBtns();
	}
	
	/**初始化RadioGroup的函数*/
	protected abstract void initRadioBtns();
	/**初始化一个RadioGroup中的RadioButton,并设置监听器*/
	protected void initRadioBtn(int id){
		// Throws ClassCastException if the view with this id is not a MyRadioButton.
		MyRadioButton btn = (MyRadioButton) findViewById(id );
		btn.setOnCheckedChangeListener(this);
	}
	/**初始化一个intent并返回*/
	private android.content.Intent initIntent(Class<?> cls){
		return new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	/**带参数进入activity*/
	@SuppressWarnings("unused")
	private android.content.Intent initIntent(Class<?> cls,String paramname,ArrayList<HashMap<String, Object>> param){
		return new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(paramname, param);
	}
	/**初始化一个container的容器用于显示*/
	protected abstract ViewGroup getContainer();
	/**清空container并填入所需要的activity*/
	protected void setContainerView(String id,Class<?> cls){
		// Both fields are filled on the first call and reused after that.
		if(null == localActivityManager){
			localActivityManager = getLocalActivityManager();
		}
		if(null == container){
			container = getContainer();
		}
		// Cleared first, so only the newly selected activity's window is shown.
		container.removeAllViews();
		// An activity stays alive under its id after its view is removed, so switching back reuses
		// it and keeps its state.
		Activity activity = localActivityManager.getActivity(id);
		if(null == activity){
			localActivityManager.startActivity(id, initIntent(cls));
		}
		// MATCH_PARENT for width and height, so the embedded activity's window fills the
		// container.
		container.addView(localActivityManager.getActivity(id).getWindow().getDecorView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
}
