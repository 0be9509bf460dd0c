/*
 * Edits lifestyle preferences: five spinners, smoke and drink check boxes, and two multi-choice
 * sets (hobbies and personality styles) whose item names come from string-array resources. Each
 * set is held twice. A boolean array parallel to the item names feeds the dialog's check marks,
 * and an ordered list of chosen indices is what save joins into a comma-separated string.
 * initCheckBoxDialogData rebuilds both from preferences, and the dialogs edit copies that replace
 * the live pair only on confirm. save commits everything locally and posts it to the server.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SetShenghuoActivity extends BaseActivity {
	Spinner wantchildSP
	,remoteSP
	,sexfirstSP
	,withparentSP
	,partSP;
	CheckBox smokeBox, drinkBox;
	TextView hobbyTextView, moldTextView;
	String interestItems[];
	boolean interestCheckedArray[];
	/**
	 * Chosen hobby indices in the order they were ticked; save writes them in this order, so "2,0"
	 * and "0,2" are both possible.
	 */
	ArrayList<Integer> interestCheckedList = new ArrayList<Integer>();
	String styleItems[];
	boolean styleCheckedArray[];
	ArrayList<Integer> styleCheckedList = new ArrayList<Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shenghuo);
		interestItems = this.getResources().getStringArray(R.array.hobby);
		// Each checked array is sized to its item array, so an index valid for one is valid for
		// the other.
		interestCheckedArray = new boolean[interestItems.length];
		styleItems = this.getResources().getStringArray(R.array.mold);
		styleCheckedArray = new boolean[styleItems.length];
		initUI();
		initData();
	}
	public void initUI() {
		wantchildSP = (Spinner) this.findViewById(R.id.mydetail_st_wantchild);
		remoteSP = (Spinner) this.findViewById(R.id.mydetail_st_remote);
		sexfirstSP = (Spinner) this.findViewById(R.id.mydetail_st_sexfirst);
		withparentSP = (Spinner) this.findViewById(R.id.mydetail_st_withparent);
		partSP = (Spinner) this.findViewById(R.id.mydetail_sp_part);
		
		smokeBox = (CheckBox) this.findViewById(R.id.mydetail_cb_smoke);
		drinkBox = (CheckBox) this.findViewById(R.id.mydetail_cb_wine);
		
		moldTextView = (TextView) this.findViewById(R.id.mydetail_tv_mold);
		hobbyTextView = (TextView) this.findViewById(R.id.mydetail_tv_hobby);
	}
	public void initData() {
		wantchildSP.setSelection(preferencesUserInfo.getInt("wantchild", 0));
		remoteSP.setSelection(preferencesUserInfo.getInt("remote", 0));
		sexfirstSP.setSelection(preferencesUserInfo.getInt("sexfirst", 0));
		withparentSP.setSelection(preferencesUserInfo.getInt("withparent", 0));
		partSP.setSelection(preferencesUserInfo.getInt("part", 0));
		int smoke = preferencesUserInfo.getInt("smoke", 0);
		// Stored as an int; any nonzero value checks the box.
		smokeBox.setChecked(smoke == 0 ? false : true);
		int drink = preferencesUserInfo.getInt("drink", 0);
		drinkBox.setChecked(drink == 0 ? false : true);
		initCheckBoxDialogData();
	}
	/**
	 * 根据保存的下标恢复性格与兴趣爱好的选中状态及显示文字
	 */
	public void initCheckBoxDialogData() {
		// Both structures are reset first so a repeated call does not duplicate indices or leave
		// stale marks.
		interestCheckedList.clear();
		styleCheckedList.clear();
		for(int i=0; i<interestCheckedArray.length; i++) {
			interestCheckedArray[i] = false;
		}
		for(int i=0; i<styleCheckedArray.length; i++) {
			styleCheckedArray[i] = false;
		}
		String mold = preferencesUserInfo.getString("mold", "");
		String moldTemp = "", hobbyTemp = "";
		if(mold != null) {
			// Preferences hold indices, not names: "1,3" ticks items 1 and 3 and shows their names
			// separated by spaces.
			String style[] = mold.split(",");
			for(String s : style) {
				// An empty stored string splits into one empty piece, and that piece, like a
				// non-numeric or out-of-range one, throws here. The catch skips such pieces, so
				// nothing is added for them.
				try{
					int index = Integer.parseInt(s);
					styleCheckedArray[index] = true;
					styleCheckedList.add(index);
					moldTemp += styleItems[index] + " ";
				}catch(Exception e){
					
				}
			}
			moldTextView.setText(moldTemp);
		}
		String hobby = preferencesUserInfo.getString("hobby", "");
		if(hobby != null) {
			String hobbyArray[] = hobby.split(",");
			for(String s : hobbyArray) {
				try {
					int index = Integer.parseInt(s);
					interestCheckedArray[index] = true;
					interestCheckedList.add(index);
					hobbyTemp += interestItems[index] + " ";
				}catch(Exception e) {
					
				}
			}
			hobbyTextView.setText(hobbyTemp);
		}
	}
	public void interestDialog(View view) {
		// The dialog works on copies, which only 确认 keeps.
		final boolean checked[] = interestCheckedArray.clone();
		final ArrayList<Integer> checkedList = new ArrayList<Integer>(interestCheckedList);
 		new AlertDialog.Builder(this)
		.setTitle("选择兴趣爱好")
		.setMultiChoiceItems(interestItems, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if(isChecked) {
							checkedList.add(which);
						} else {
							// remove(Integer) deletes the value which. remove(int) would instead
							// delete the element at that list position, for example the fourth
							// entry when which is 3.
							checkedList.remove(Integer.valueOf(which));
						}
					}
				})
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = "";
				// The copies become the live state only here. The loop re-marks every listed index
				// and builds the display text in list order.
				interestCheckedArray = checked;
				interestCheckedList = checkedList;
				for(Integer i : interestCheckedList) {
					try{
						interestCheckedArray[i] = true;
						str += interestItems[i] + " ";
					}catch(Exception e) {
						
					}
				}
				hobbyTextView.setText(str);
				dialog.dismiss();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	public void styleDialog(View view) {
		// Same copy-then-confirm scheme as interestDialog, for the personality styles shown in
		// moldTextView.
		final boolean checked[] = styleCheckedArray.clone();
		final ArrayList<Integer> checkedList = new ArrayList<Integer>(styleCheckedList);
		new AlertDialog.Builder(this)
		.setTitle("选择性格")
		.setMultiChoiceItems(styleItems, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if(isChecked) {
							checkedList.add(which);
						} else {
							checkedList.remove(Integer.valueOf(which));
						}
					}
				})
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = "";
				styleCheckedArray = checked;
				styleCheckedList = checkedList;
				for(Integer i : styleCheckedList) {
					try{
						styleCheckedArray[i] = true;
						str += styleItems[i] + " ";
					}catch(Exception e){
						
					}
				}
				moldTextView.setText(str);
				dialog.dismiss();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	public void save(View view) {
		int smoke = smokeBox.isChecked() ? 1 : 0
				, drink = drinkBox.isChecked() ? 1 : 0;
		String mold = "";
		// Joins the indices with commas and no trailing comma: list [4, 1] gives "4,1", and an
		// empty list gives "".
		for(int i=0; i<styleCheckedList.size(); i++) {
			if ( i == styleCheckedList.size() -1 ) {
				mold += styleCheckedList.get(i);
			} else {
				mold += styleCheckedList.get(i) + ",";
			}
		}
		String hobby = "";
		for(int i=0; i<interestCheckedList.size(); i++){
			if(i == interestCheckedList.size() -1) {
				hobby += interestCheckedList.get(i);
				
			} else {
				hobby += interestCheckedList.get(i) +",";
			}
		}
		preferencesUserInfo.edit()
		.putInt("wantchild", wantchildSP.getSelectedItemPosition())
		.putInt("remote", remoteSP.getSelectedItemPosition())
		.putInt("sexfirst", sexfirstSP.getSelectedItemPosition())
		.putInt("withparent", withparentSP.getSelectedItemPosition())
		.putInt("part", partSP.getSelectedItemPosition())
		.putInt("smoke", smoke)
		.putInt("drink", drink)
		.putString("mold", mold)
		.putString("hobby", hobby)
		.commit();
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			// Spinner positions go out 1-based, while smoke and drink keep 0/1 and style and
			// interest keep the 0-based index strings.
			json.put("child", wantchildSP.getSelectedItemPosition() + 1);
			json.put("remotelove", remoteSP.getSelectedItemPosition() + 1);
			json.put("sexfirst", sexfirstSP.getSelectedItemPosition() + 1);
			json.put("withparent", withparentSP.getSelectedItemPosition() + 1);
			json.put("charmparts", partSP.getSelectedItemPosition() + 1);
			json.put("smoke", smoke);
			json.put("drink", drink);
			json.put("style", mold);
			json.put("interest", hobby);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = UtilTool.httpPrefix + "/chat/update_user_shenghuo_info.shtml";
		post2Server(json.toString(), url);
	}
}
