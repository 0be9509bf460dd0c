/*
 * Lets the user edit basic profile details: nickname, birthday, height, weight, five spinner
 * choices and a province/city pair. The details are restored from the preferences object on open
 * and, on save, written back locally and posted to the server as JSON. onCreate loads the province
 * and city name/code tables and the province offset table from resources before initUI and
 * initData run, because the province listener and the city restore both index into them. Picking a
 * province rebuilds the city spinner from that province's slice of the city table, so initData
 * selects the stored city only after a delayed post. save turns the chosen names back into codes
 * through the same tables.
 */
package com.calviza.love;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDetailActivity extends BaseActivity {
	EditText nicknameText, heightText, weightText;
	Spinner bloodSP
	,eduSP
	,careerSP
	,incomeSP
	,mirriageSP
	,provinceSP
	,citySP;
	TextView birthdayText;
	//省份
	public String[] provinceNameArray;
	//省代码
	public int[] provinceCodeArray;
	//城市的名字
	public String[] cityNameArray;
	//城市的代码
	public int[] cityCodeArray;	
	/**
	 * Offset table: the cities of province p sit in cityNameArray after index provincePos[p] and
	 * before provincePos[p + 1], and the last province runs to the end of the array. It must line
	 * up index for index with provinceNameArray.
	 */
	public int provincePos[];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setdetail);
		provinceNameArray = this.getResources().getStringArray(R.array.province_name);
		provinceCodeArray = this.getResources().getIntArray(R.array.province_code);
		cityNameArray = this.getResources().getStringArray(R.array.area_name);
		cityCodeArray = this.getResources().getIntArray(R.array.area_code);
		provincePos = this.getResources().getIntArray(R.array.province_pos);
		initUI();
		initData();
	}
	private void initUI() {
		nicknameText = (EditText) this.findViewById(R.id.mydetail_et_name);
		heightText = (EditText) this.findViewById(R.id.mydetail_ed_height);
		weightText = (EditText) this.findViewById(R.id.mydetail_ed_weight);
		bloodSP = (Spinner) this.findViewById(R.id.mydetail_sp_blood);//血型
		eduSP = (Spinner) this.findViewById(R.id.mydetail_sp_edu);//教育程度
		careerSP = (Spinner) this.findViewById(R.id.mydetail_sp_career);//行业分类
		incomeSP = (Spinner) this.findViewById(R.id.mydetail_sp_income);//月收入
		mirriageSP = (Spinner) this.findViewById(R.id.mydetail_sp_mirriage);

		provinceSP = (Spinner)this.findViewById(R.id.mydetail_sp_province);
		citySP = (Spinner)this.findViewById(R.id.mydetail_sp_city);
		provinceSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//获取当前省份下城市的范围
				int begin = 0, end = 0;
				// Example: with provincePos {0, 5, 9} and position 1, begin is 6 and end is 9, so
				// the spinner gets city entries 6, 7 and 8.
				begin = provincePos[position] + 1;
				end = cityNameArray.length;
				// The last province has no next offset, so end stays at the array length.
				if( position < provincePos.length -1) {
					end = provincePos[position + 1];
				}
				String items[] = new String[end - begin];
				System.arraycopy(cityNameArray, begin, items, 0, end - begin);
				//没有下级城市时用省份名代替
				if( items.length <= 0) {
					items = new String[1];
					items[0] = provinceNameArray[position];
				}
				ArrayAdapter<String> citysAdapter = new ArrayAdapter<String>(SetDetailActivity.this,
						android.R.layout.simple_spinner_item, items);
				citysAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Each province selection installs a fresh adapter, so the city list always
				// matches the province currently shown.
				citySP.setAdapter(citysAdapter);
				UtilTool.debug("onItemSelected " + position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		birthdayText = (TextView) this.findViewById(R.id.mydetail_tv_birthday);
	}
	/**
	 * Validates the nickname, converts the selected province and city names to codes, commits
	 * everything to the preferences object, then posts the same data to the update endpoint. A
	 * blank or rejected nickname shows a toast and returns before anything is saved.
	 */
	public void save(View view) {
		String nickName = nicknameText.getText().toString();
		if(nickName == null || nickName.trim().length() <= 0) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		//针对非会员用户做昵称的限制
		if(UtilTool.membership == 0) {
			char[] numarray = nickName.toCharArray();
			int count = 0;
			for(char ch : numarray) {
				if(Character.isDigit(ch)) {
					count++;
				}
			}
			if(count >= 6) {
				Toast.makeText(this, "您的昵称可能包含私密联系方式，请修改后再发，会员无限制。", Toast.LENGTH_LONG).show();
				return ;
			}
		}
		String provinceName = provinceSP.getSelectedItem().toString();
		// A position outside the code table leaves provinceCode at 0, so that case is sent as code
		// 0.
		int pos = UtilTool.getPosition(provinceNameArray, provinceName);
		int provinceCode = 0;
		if(pos >=0 && pos < provinceCodeArray.length){
			provinceCode = provinceCodeArray[pos];
		}
		String cityName = citySP.getSelectedItem().toString();
		// The city name is searched in the whole table, not the province slice. A province name
		// put in the city spinner by the listener only gets a code if it also appears in
		// cityNameArray; otherwise the code is 0.
		pos = UtilTool.getPosition(cityNameArray, cityName);
		int cityCode = 0;
		if(pos >=0 && pos < cityCodeArray.length){
			cityCode = cityCodeArray[pos];
		}
		// Spinner positions are stored 0-based so initData can pass them straight to setSelection.
		preferencesUserInfo
		.edit()
		.putString("provinceName", provinceName)
		.putInt("provinceCode", provinceCode)
		.putString("cityName", cityName)
		.putInt("cityCode", cityCode)
		.putString("nickName", nicknameText.getText().toString())
		.putString("birthday", birthdayText.getText().toString())
		.putString("height", heightText.getText().toString())
		.putString("weight", weightText.getText().toString())
		.putInt("blood", bloodSP.getSelectedItemPosition())
		.putInt("edu", eduSP.getSelectedItemPosition())
		.putInt("career", careerSP.getSelectedItemPosition())
		.putInt("income", incomeSP.getSelectedItemPosition())
		.putInt("mirriage", mirriageSP.getSelectedItemPosition())
		.commit();
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("province", provinceCode);
			json.put("city", cityCode);
			json.put("nickname", nicknameText.getText().toString());
			json.put("birthday", birthdayText.getText().toString());
			json.put("height", heightText.getText().toString());
			json.put("weight", weightText.getText().toString());
			// The server receives 1-based codes: the first blood type entry, position 0, goes out
			// as 1.
			json.put("bloodtype", bloodSP.getSelectedItemPosition() + 1);
			json.put("education", eduSP.getSelectedItemPosition() + 1);
			json.put("job", careerSP.getSelectedItemPosition() + 1);
			json.put("income", incomeSP.getSelectedItemPosition() + 1);
			json.put("marriage", mirriageSP.getSelectedItemPosition() + 1 );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = UtilTool.httpPrefix + "/chat/update_user_base_info.shtml";
		post2Server(json.toString(), url);
	}
	/**
	 * Restores the fields from preferences, falling back to "0" for height and weight and
	 * "0000-00-00" for birthday when nothing is stored.
	 */
	private void initData() {
		nicknameText.setText(preferencesUserInfo.getString("nickName", ""));
		heightText.setText(preferencesUserInfo.getString("height", "0"));
		weightText.setText(preferencesUserInfo.getString("weight", "0"));
		bloodSP.setSelection(preferencesUserInfo.getInt("blood", 0));		
		eduSP.setSelection(preferencesUserInfo.getInt("edu", 0));
		careerSP.setSelection(preferencesUserInfo.getInt("career", 0));
		incomeSP.setSelection(preferencesUserInfo.getInt("income", 0));
		mirriageSP.setSelection(preferencesUserInfo.getInt("mirriage", 0));
		birthdayText.setText(preferencesUserInfo.getString("birthday", "0000-00-00"));
		String province = preferencesUserInfo.getString("provinceName", "");
		
		// A negative position from the lookup is clamped to 0, so the first province is shown.
		final int provincePosition = Math.max(0, UtilTool.getPosition(provinceNameArray, province));
		provinceSP.setSelection(provincePosition);
		String city = preferencesUserInfo.getString("cityName", "");

		final int cityPos = UtilTool.getPosition(cityNameArray, city);
		//获取市在省份的游标偏移
		final int begin = provincePos[provincePosition] + 1;
		
		//等城市列表按省份刷新后再选中城市
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Turns the city's index in the full table into its index within the province
				// slice: a city stored at 7, under a province whose offset is 5, gives 7 - 6 = 1.
				int index = cityPos - begin;
				setCity(index);
			}
		}, 100);
		
	}
	private void setCity(int index) {

		citySP.setSelection(index);
	}
	/**
	 * Opens a date picker that starts on today's date and writes the chosen date into
	 * birthdayText; save later sends that text unchanged.
	 */
	public void chooseBirthday(View view) {
		Calendar cal = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based, and both month and day are zero-padded, so year
				// 1990, month 2, day 5 becomes "1990-03-05".
				int m = month + 1;
				String  monthStr = String.valueOf(m)
				,strDay = String.valueOf(day);
				if(m < 10) {
					monthStr = "0"+m;
				}
				if(day < 10) {
					strDay = "0"+day;
				}
				String strDate = year +"-"+ monthStr+ "-" + strDay;
				UtilTool.debug(strDate);
				birthdayText.setText(strDate);
			}
		};
		DatePickerDialog dialog = new DatePickerDialog(this
				, listener
				, cal.get(Calendar.YEAR)
				, cal.get(Calendar.MONTH)
				, cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
}
