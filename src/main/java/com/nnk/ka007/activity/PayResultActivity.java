/*
 * Shows the outcome screen for a payment, reading the number, value and recharge type that
 * OrderDetailActivity.sendPayRequest saved in the "weixin_login_state" preferences. Its finish
 * button checks the "take_snapshot" flag, written before an order-detail payment, to return either
 * to MainActivity or to RechargeActivity, and passes the recharge type along.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nnk.ka007.R;

/**
 * 支付结果界面
 * */
public class PayResultActivity extends Activity {

	private TextView rechargeType;

	private TextView rechargeResultInfo;

	private Button finishBtn;

	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		initView();
	}

	/**
	 * 初始化控件
	 * */
	private void initView() {
		rechargeType = (TextView) this.findViewById(R.id.recharge_type);
		rechargeResultInfo = (TextView) this.findViewById(R.id.recharge_info_txt);
		SharedPreferences sp = getSharedPreferences("weixin_login_state", MODE_PRIVATE);
		String mob = sp.getString("mob", "");
		String value = sp.getString("recharge_value", "");
		type = sp.getString("recharge_type", "");
		// Missing values read as empty strings, so info can hold just the label and separators.
		String info = mob + "  "+ getResources().getString(R.string.recharge_value) + value;
		// An unknown or empty type leaves the type label as laid out.
		if("mob".equals(type)){
			rechargeType.setText(getResources().getString(R.string.type1));
		}else if("flow".equals(type)){
			rechargeType.setText(getResources().getString(R.string.type2));
		} else if ("oil".equals(type)) {
			rechargeType.setText(getResources().getString(R.string.type3));
		}
		rechargeResultInfo.setText(info);
		finishBtn = (Button) this.findViewById(R.id.finish_btn);
		finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				SharedPreferences sp = getSharedPreferences("take_snapshot", MODE_PRIVATE);
				// 判断是否由订单详情页发起的支付，如果是则返回主界面
				int flag = sp.getInt("orde_detail_flag", 0);
				// Flag 1 means OrderDetailActivity.saveUIData ran and restoreUIData has not reset
				// it yet.
				if (flag == 1) {
					intent.putExtra("index", "3");
					intent.setClass(PayResultActivity.this, MainActivity.class);
				} else {
					intent.setClass(PayResultActivity.this, RechargeActivity.class);
				}
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
}
