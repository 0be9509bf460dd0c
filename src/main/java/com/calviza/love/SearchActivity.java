/*
 * Runs a search-filter screen whose choices are saved for SearchFragment to use. onCreate loads
 * parallel name and code arrays for provinces and cities, binds the spinners, hides the extra
 * filter rows and makes the province spinner refill the city spinner on each selection.
 * initLocationSP then restores the province saved from the last search. search(View) turns the
 * chosen names back into codes, parses the age and height items, writes everything to the
 * "searchFilter" preferences, raises SearchFragment.reSearch and closes the screen.
 */
package com.calviza.love;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SearchActivity extends BaseActivity {
	/**
	 * Indexed like provinceNameArray: search() looks up a province name's index and reads the code
	 * at that same index.
	 */
	public int[] provinceCodeArray;
	/**
	 * Indexed like cityNameArray, in the same way as the province pair.
	 */
	public int[] cityCodeArray;
	public String[] provinceNameArray;
	public String[] cityNameArray;
	/**
	 * One offset per province into the city arrays. The city entry at the offset itself is
	 * skipped; that province's cities run from the next index up to the following province's
	 * offset.
	 */
	public int[] provincePos;
	Spinner ageSPMin;
	Spinner ageSPMax;	
	
	Spinner heightSPMin;
	Spinner heightSPMax;
	Spinner weightSPMin;
	Spinner weightSPMax;
	Spinner eduSP;
	Spinner careerSP;
	Spinner incomeSP;
	Spinner marriageSP;
	
	Spinner provinceSP;
	Spinner citySP;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout must be set before any findViewById call below, or those lookups return null.
		this.setContentView(R.layout.activity_search);		
		provinceNameArray = getResources().getStringArray(R.array.province_name);
		provinceCodeArray = getResources().getIntArray(R.array.province_code);
		cityNameArray = getResources().getStringArray(R.array.area_name);
		cityCodeArray = getResources().getIntArray(R.array.area_code);
		provincePos = getResources().getIntArray(R.array.province_pos);
		
		this.ageSPMin  =  (Spinner) this.findViewById(R.id.filter_sp_age_min);
		this.ageSPMax  =  (Spinner) this.findViewById(R.id.filter_sp_age_max);
		
		this.heightSPMin  =  (Spinner) this.findViewById(R.id.filter_sp_height_min);
		this.heightSPMax  =  (Spinner) this.findViewById(R.id.filter_sp_height_max);
		this.weightSPMin  =  (Spinner) this.findViewById(R.id.filter_sp_weight_min);
		this.weightSPMax  =  (Spinner) this.findViewById(R.id.filter_sp_weight_max);
		
		this.eduSP   =  (Spinner) this.findViewById(R.id.filter_sp_edu);
		this.careerSP   =  (Spinner) this.findViewById(R.id.filter_sp_career);
		this.incomeSP  =  (Spinner) this.findViewById(R.id.filter_sp_income);
		this.marriageSP =  (Spinner) this.findViewById(R.id.filter_sp_marriage);
		
		this.provinceSP   =  (Spinner) this.findViewById(R.id.filter_sp_province);
		this.citySP   =  (Spinner) this.findViewById(R.id.filter_sp_city);
		// The city spinner is still filled and read by search() while its container is hidden.
		this.hiddenVipSpinner();
		
		
		// The listener is attached before initLocationSP sets the selection, so the restored
		// province also fills the city spinner.
		this.provinceSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 城市按省份分段存放，provincePos 记录每个省份在城市数组中的位置
				int startIdx = provincePos[position] + 1;
				int endIdx = cityNameArray.length;
				if(position < provincePos.length - 1){
					endIdx = provincePos[position + 1];
				}
				String [] tmpCityName = new String[endIdx - startIdx];
				System.arraycopy(cityNameArray, startIdx, tmpCityName, 0, endIdx - startIdx);
				// Two adjacent offsets give an empty slice. The province name then becomes the
				// single city item, so the city spinner always has something to select.
				if(tmpCityName.length <= 0){
					tmpCityName = new String[] {
							provinceNameArray[position]
					};
				}
					
				
				ArrayAdapter<String> cityArray = new ArrayAdapter<String>(
						SearchActivity.this, android.R.layout.simple_spinner_item, 
						tmpCityName);
				cityArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				citySP.setAdapter(cityArray);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		// 设置地址
		this.initLocationSP();
	}
	/**
	 * Reads the province name saved by search(); the default is used when nothing has been saved
	 * yet.
	 */
	public void initLocationSP() {
		String provinceName = this
				.getSharedPreferences("searchFilter", MODE_PRIVATE).getString("provinceName", "");		
		
		this.provinceSP.setSelection(UtilTool.getPosition(provinceNameArray, provinceName));
		
	}
	/**
	 * Hides the weight, education, career, income, marriage and city rows and shows
	 * filter_ll_promot.
	 */
	public void hiddenVipSpinner(){
		View cityContainer =  this.findViewById(R.id.filter_city_container);
		cityContainer.setVisibility(View.GONE);		
		
		this.findViewById(R.id.filter_weight_container).setVisibility(View.GONE);
		this.findViewById(R.id.filter_edu_container).setVisibility(View.GONE);
		this.findViewById(R.id.filter_career_container).setVisibility(View.GONE);
		this.findViewById(R.id.filter_income_container).setVisibility(View.GONE);
		this.findViewById(R.id.filter_marriage_container).setVisibility(View.GONE);
		this.findViewById(R.id.filter_ll_promot).setVisibility(View.VISIBLE);
	}
	/**
	 * Undoes hiddenVipSpinner: shows the same rows again and hides filter_ll_promot.
	 */
	public void showVipSpinner(){
		View cityContainer =  this.findViewById(R.id.filter_city_container);
		cityContainer.setVisibility(View.VISIBLE);
		this.findViewById(R.id.filter_weight_container).setVisibility(View.VISIBLE);
		this.findViewById(R.id.filter_edu_container).setVisibility(View.VISIBLE);
		this.findViewById(R.id.filter_career_container).setVisibility(View.VISIBLE);
		this.findViewById(R.id.filter_income_container).setVisibility(View.VISIBLE);
		this.findViewById(R.id.filter_marriage_container).setVisibility(View.VISIBLE);
		this.findViewById(R.id.filter_ll_promot).setVisibility(View.GONE);
	}
	public void search(View v){
		// Set first so that SearchFragment.onStart clears its list and reloads with the values
		// saved below.
		SearchFragment.reSearch = true;
		SharedPreferences pre = 
				this.getSharedPreferences("searchFilter", MODE_PRIVATE);
		String provinceName = provinceSP.getSelectedItem().toString();
		int provinceCode =0;
		// A negative index, or one past the code array, leaves provinceCode at 0. SearchFragment
		// treats 0 as "no region" and does not search.
		int pi = UtilTool.getPosition(provinceNameArray, provinceName);
		if( pi >= 0 && pi < provinceCodeArray.length)
			provinceCode = provinceCodeArray[pi];
		String cityName = citySP.getSelectedItem().toString();
		// Starts as the province code, so when the city name is not found, for example the
		// province-name fallback item, the province code is saved as the city code.
		int cityCode = provinceCode;
		int ci = UtilTool.getPosition(cityNameArray, cityName);
		if( ci >= 0 && ci < cityCodeArray.length)
			cityCode = cityCodeArray[ci];
		String ageMinString = ageSPMin.getSelectedItem().toString();
		String ageMaxString = ageSPMax.getSelectedItem().toString();
		String heightMinStiring = heightSPMin.getSelectedItem().toString();
		String heightMaxStiring = heightSPMax.getSelectedItem().toString();
		
		int ageMin=0, ageMax=0, heightMin=0, heightMax=0;
		// A non-numeric item (the first, "no limit") leaves only its own field at 0, and 0 is sent
		// and shown as "no limit".
		try {
			// The digit check keeps text items from throwing. A digit string too long for an int
			// still throws, and the catch then leaves that field and every field parsed after it
			// at 0.
			ageMin = ageMinString.matches("\\d+") ? Integer.parseInt(ageMinString) : 0;
			ageMax = ageMaxString.matches("\\d+") ? Integer.parseInt(ageMaxString) : 0;
			heightMin = heightMinStiring.matches("\\d+") ? Integer.parseInt(heightMinStiring) : 0;
			heightMax = heightMaxStiring.matches("\\d+") ? Integer.parseInt(heightMaxStiring) : 0;
		} catch (Exception e) {
		}
		UtilTool.debug(provinceName+","+provinceCode+","+cityName+","+cityCode+","+ageMinString+","+ageMaxString
				+","+heightMinStiring+","+heightMaxStiring);
					
		// commit() writes synchronously, so the values are stored before finish() and before
		// SearchFragment reads them.
		pre.edit().putString("provinceName", provinceName)
		.putInt("provinceCode", provinceCode)
		.putString("cityName", cityName)
		.putInt("cityCode", cityCode)
		.putInt("ageMin", ageMin)
		.putInt("ageMax", ageMax)
		.putInt("heightMin", heightMin)
		.putInt("heightMax", heightMax)
		.commit();
		this.finish();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
