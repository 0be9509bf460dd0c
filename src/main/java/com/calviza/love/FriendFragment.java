/*
 * Builds the account page: it shows the stored userid and a VIP badge, and routes taps on its menu
 * rows and right button according to UtilTool.membership. sex and userid are read from the
 * "userinfo" preferences in onCreate, before onCreateView uses them. The inflated view is cached
 * in rootView and reused, while the badge, the right button and the upgrade dialog are
 * re-evaluated on every onCreateView call. Non-members are sent to FeeActivity from the gated
 * rows; members get the feature screen or, for the wealth-center row, a request to the qianxian
 * endpoint.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class FriendFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Both default to 0 when the preferences hold no value, and a userid of 0 is then displayed
	 * and sent unchanged.
	 */
	int sex;
	int userid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences preferencesUserInfo = 
				getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		sex = preferencesUserInfo.getInt("sex", 0);
		userid = preferencesUserInfo.getInt("userid", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation and listener wiring run only once per fragment instance; later calls reuse the
		// same view tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_friend, null);
			TextView memberTextView = (TextView) rootView.findViewById(R.id.tv_memberid);
			memberTextView.setText(""+userid);
			rootView.findViewById(R.id.rl_certification).setOnClickListener(this);
			rootView.findViewById(R.id.rl_publishcontact).setOnClickListener(this);
			rootView.findViewById(R.id.rl_private).setOnClickListener(this);
			// The wealth-center container is hidden here, so the click listener set on the row
			// below fires only if that container is made visible again.
			rootView.findViewById(R.id.rl_wealthcenter_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.rl_wealthcenter).setOnClickListener(this);
			
			rootView.findViewById(R.id.btn_right).setOnClickListener(this);
		}
		// This runs on every onCreateView, and nothing in this class makes the button visible
		// again once it is hidden.
		if(UtilTool.membership > 0) {
			rootView.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		}
		ImageView ivVipLevel = (ImageView) rootView.findViewById(R.id.iv_vip_level);
		final int level = UtilTool.level;
		// Levels 1 to 7 map to the drawables vip_0 to vip_6, one below the level, so level 3 shows
		// vip_2; any other value, including 0, hides the badge.
		if(level==1){
			ivVipLevel.setImageResource(R.drawable.vip_0);
		}else if(level==2){
			ivVipLevel.setImageResource(R.drawable.vip_1);
		}else if(level==3){
			ivVipLevel.setImageResource(R.drawable.vip_2);
		}else if(level==4){
			ivVipLevel.setImageResource(R.drawable.vip_3);
		}else if(level==5){
			ivVipLevel.setImageResource(R.drawable.vip_4);
		}else if(level==6){
			ivVipLevel.setImageResource(R.drawable.vip_5);
		}else if(level==7){
			ivVipLevel.setImageResource(R.drawable.vip_6);
		}else {
			ivVipLevel.setVisibility(View.INVISIBLE);
		}

		// 缓存的rootView需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		// The prompt appears on every onCreateView while both values are 0, not just once; its
		// positive button casts the host to MainTabActivity and switches it to tab 5.
		if(UtilTool.membership==0 && sex==0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle("升级为会员")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("上传头像，填写个人资料，审核通过后成为会员。")
			.setPositiveButton("填写", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MainTabActivity) getActivity()).setCurTab(5);
					dialog.dismiss();
				}
			})
			.setNeutralButton("稍后", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
		}
		return rootView;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		Intent intent = null;

		// For members this row starts a background request and returns before the shared
		// startActivity call, so no screen opens; non-members fall through to FeeActivity.
		if(id == R.id.rl_wealthcenter) {
			if(UtilTool.membership != 0) {
				Toast.makeText(getActivity(), "系统已经为您牵线，请等待对方回复。",
						Toast.LENGTH_LONG).show();
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("format", "json");
				parameters.put("userid", ""+userid);
				String url = UtilTool.httpPrefix+"/chat/qianxian.shtml";
				HttpThread httpt = new HttpThread(null, url, parameters);
				httpt.start();
				return;
			}
			intent = new Intent(getActivity(), FeeActivity.class);
		}
		// The three gated rows follow one rule: members open the feature screen, non-members get a
		// toast and FeeActivity.
		if(id == R.id.rl_certification) {
			if(UtilTool.membership != 0) {
				intent = new Intent(getActivity(), IDcardActivity.class);
			}
			else {
				intent = new Intent(getActivity(), FeeActivity.class);
				Toast.makeText(getActivity(), "会员功能，先升级到会员才能使用。",
						Toast.LENGTH_LONG).show();
			}
		}
		if(id == R.id.rl_publishcontact) {
			if(UtilTool.membership != 0) {
				intent = new Intent(getActivity(), PublishActivity.class);
			}
			else {
				intent = new Intent(getActivity(), FeeActivity.class);
				Toast.makeText(getActivity(), "会员功能，先升级到会员才能使用。",
						Toast.LENGTH_LONG).show();
			}
		}
		if(id == R.id.rl_private) {
			if(UtilTool.membership != 0) {
				intent = new Intent(getActivity(), PrivateActivity.class);
			}
			else {
				intent = new Intent(getActivity(), FeeActivity.class);
				Toast.makeText(getActivity(), "会员功能，先升级到会员才能使用。",
						Toast.LENGTH_LONG).show();
			}
		}

		// Members only get a toast here, so intent stays null and nothing is started.
		if(id == R.id.btn_right) {
			if(UtilTool.membership == 0) {
				intent = new Intent(getActivity(), FeeActivity.class);
			}
			else {
				Toast.makeText(getActivity(), "你已经是会员了", Toast.LENGTH_LONG).show();
			}
		}
		
		// A view id that matches none of the branches also leaves intent null.
		if(intent!=null)startActivity(intent);
	}
}
