/*
 * Shows the change-password page by setting the host activity's title and using its shared confirm
 * button as this fragment's click target.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;

/**
 * "我"的页面-修改密码页面
 */
public class ModifyFragment extends Fragment implements View.OnClickListener {

	private View tvSure;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView tvTitle = (TextView) getActivity().findViewById(R.id.tv_title);
		tvTitle.setText("修改密码");
		tvSure = getActivity().findViewById(R.id.tv_sure);
		tvSure.setOnClickListener(this);
		View v = inflater.inflate(R.layout.fragment_modify, null);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The confirm button belongs to the host activity, so it is shown only while this fragment
		// is resumed and hidden again on pause.
		tvSure.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		tvSure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

	}
}
