/*
 * Membership screen whose buy handler asks BillingService for the membership product and reacts to
 * the boolean it returns.
 */
package com.calviza.love;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.billing.BillingService;

/**
 * 升级会员：购买交给应用商店的支付服务，付款成功后成为会员
 */
public class FeeActivity extends BaseActivity {

	/** 商店里会员的商品号 **/
	static final String PRODUCT_MEMBERSHIP = "membership";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fee);
	}

	public void buy(View view) {
		if (BillingService.purchase(this, PRODUCT_MEMBERSHIP)) {
			// Only the in-memory flag in UtilTool changes here; nothing is written to storage in
			// this method.
			UtilTool.membership = 1;
			Toast.makeText(this, "升级成功，您已经是会员了！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(this, "支付未完成，您还不是会员。", Toast.LENGTH_LONG).show();
		}
	}
}
