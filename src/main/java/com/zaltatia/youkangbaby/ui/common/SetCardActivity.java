/*
 * Edits one stored ID-card number. onCreate fills the field from the preferences returned by
 * ConfigPhone.getSp, and the confirm button writes the trimmed text back under the same key and
 * closes the screen. The back icon closes without saving.
 */
package com.zaltatia.youkangbaby.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.ui.BaseActivity;

/**
 * 填写身份证号码（海外购商品），保存在 "idCard"，订单界面 onResume 时读取
 */
public class SetCardActivity extends BaseActivity implements View.OnClickListener {

	private EditText etCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setcard);
		etCard = (EditText) findViewById(R.id.et_setCard_);
		etCard.setText(ConfigPhone.getSp(this).getString("idCard", ""));
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.tv_sure).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_sure:
			// commit writes synchronously, so the value is stored before finish lets the previous
			// screen resume and read it. An empty field stores an empty string.
			ConfigPhone.getSp(this).edit()
					.putString("idCard", etCard.getText().toString().trim())
					.commit();
			finish();
			break;
		}
	}
}
