/*
 * List adapter that binds ShangChengInfo entries to rows with a circular picture, a name and a
 * description. refreshData replaces the backing list and notifies the view. getView reuses
 * inflated rows through a ViewHolder tag and loads each picture from the logo path appended to a
 * fixed host prefix.
 */
package com.zaltatia.youkangbaby.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.tools.ImageUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class GoodCateListAdapter extends BaseAdapter {

	/**
	 * Kept from the constructor but never read in this class.
	 */
	private Handler mHandler;
	private List<ShangChengInfo> mHotGoodModels;
	private LayoutInflater mInflater;
	private Context mContext;

	public GoodCateListAdapter(Context context,List<ShangChengInfo> hotGoodModels,Handler handler) {
		this.mHotGoodModels = hotGoodModels;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mHandler = handler;
	}
	
	public void refreshData(List<ShangChengInfo> hotGoodModels) {
		this.mHotGoodModels = hotGoodModels;
		notifyDataSetChanged();
	}

	/**
	 * Requires a non-null list, as size() is called on it without a check.
	 */
	@Override
	public int getCount() {
		return mHotGoodModels.size();
	}

	@Override
	public Object getItem(int position) {
		return mHotGoodModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.include_huodong, parent, false);
			holder = new ViewHolder();
			holder.mPic = (CircleImageView)convertView.findViewById(R.id.imgComment);
			holder.mName = (TextView)convertView.findViewById(R.id.txtTime);
			holder.mPrice = (TextView)convertView.findViewById(R.id.txtDelete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		ShangChengInfo info = mHotGoodModels.get(position);
		holder.mName.setText(info.name);
		// The desc text goes into the view held as mPrice, which is found by R.id.txtDelete.
		holder.mPrice.setText(info.desc);
		ImageUtil.DisplayImage("http://203.0.113.10/"+info.logo, holder.mPic);
		
		return convertView;
	}

	public class ViewHolder {
		public CircleImageView mPic;
		public TextView mName;
		public TextView mPrice;
	}

}
