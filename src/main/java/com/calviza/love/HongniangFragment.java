/*
 * Shows a single image that, when tapped, asks the server to match the stored user, with a
 * 30-second throttle kept in the "userinfo" preferences. The root view is inflated once and
 * cached; the click handler reads qianxianTime, stores the current time, and only then branches on
 * UtilTool.membership.
 */
package com.calviza.love;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;

public class HongniangFragment extends Fragment {
	SharedPreferences preferencesUserInfo;
	private View rootView;
	private int userid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferencesUserInfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userid = preferencesUserInfo.getInt("userid", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_hongniang, null);
			ImageView imageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
			imageView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A missing timestamp defaults to 0, so the first tap always passes the check.
					long qianxianTime = preferencesUserInfo.getLong("qianxianTime", 0);
					long curTime = System.currentTimeMillis();
					// The window runs from the last tap, accepted or not, because a rejected tap
					// also stores its time: after an accepted tap at 0 s, taps at 20 s and at 40 s
					// are both rejected.
					if(curTime-qianxianTime < 30000) {
						Toast.makeText(getActivity(), "您使唤小红娘的频率过快，等待30秒以后继续！",
								Toast.LENGTH_SHORT).show();
						preferencesUserInfo.edit().putLong("qianxianTime", curTime).commit();
						return;
					}
					preferencesUserInfo.edit().putLong("qianxianTime", curTime).commit();

					// Non-members have already used up the throttle window before being sent to
					// FeeActivity.
					if(UtilTool.membership == 0) {
						Intent intent1 = new Intent(getActivity(), FeeActivity.class);
						Toast.makeText(getActivity(), "请升级会员使用牵线功能。", Toast.LENGTH_LONG).show();
						startActivity(intent1);
						return;
					}
					Toast.makeText(getActivity(), "小红娘已经为您牵线，请等待对方回复。",
							Toast.LENGTH_SHORT).show();
					// The request is started on an HttpThread and the handler returns without
					// waiting for its result.
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("format", "json");
					parameters.put("userid", ""+userid);
					String url = UtilTool.httpPrefix+"/chat/qianxian.shtml";
					HttpThread httpt = new HttpThread(null, url, parameters);
					httpt.start();
				}
			});
		}
		// 缓存的rootView需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
}
