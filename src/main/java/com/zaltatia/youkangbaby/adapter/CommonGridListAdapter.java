/*
 * Grid adapter that binds a list of ShangChengInfo goods to recycled rows, each holding a picture,
 * a name, a price and a struck-through original price. refreshData swaps the backing list and
 * notifies the view, after which getView reads items by position. Each image loads through
 * ImageUtil from the logo path appended to a fixed host prefix.
 */
package com.zaltatia.youkangbaby.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.StringUtils;

import java.util.List;

public class CommonGridListAdapter extends BaseAdapter {

	/**
	 * Stored by the constructor; no method here reads it.
	 */
	private Handler mHandler;
	private List<ShangChengInfo> mHotGoodModels;
	private LayoutInflater mInflater;
	private Context mContext;

	public CommonGridListAdapter(Context context,List<ShangChengInfo> hotGoodModels,Handler handler) {
		this.mHotGoodModels = hotGoodModels;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mHandler = handler;
	}
	
	/**
	 * Keeps the caller's list by reference, so later changes to that list show after the next
	 * notify.
	 */
	public void refreshData(List<ShangChengInfo> hotGoodModels) {
		this.mHotGoodModels = hotGoodModels;
		notifyDataSetChanged();
	}

	/**
	 * The list must be non-null, because size() is called on it directly.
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

	/**
	 * Views are looked up once, when a row is inflated, and kept in a ViewHolder tag that recycled
	 * rows reuse. For that reason the strike-through flag set at inflation stays on the
	 * original-price view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.include_xiuxiu_header, parent, false);
			holder = new ViewHolder();
			holder.mPic = (ImageView)convertView.findViewById(R.id.txtMessage);
			holder.mName = (TextView)convertView.findViewById(R.id.txtTime);
			holder.mPrice = (TextView)convertView.findViewById(R.id.txtDelete);
			holder.mOriginalPrice = (TextView)convertView.findViewById(R.id.tv_ItemAddressXlv_name);
			holder.mOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		ShangChengInfo info = mHotGoodModels.get(position);
		holder.mName.setText(info.name);
		ImageUtil.DisplayImage("http://203.0.113.10/"+info.logo, holder.mPic);
		// When commodityType is null the item's yuan prices are shown, so a recycled row never keeps
		// the previous item's prices.
		if(null != info.commodityType) {
			// When getIntegral() is 1 the price line shows deductionPoints followed by 积分, e.g.
			// 200 gives "200积分", while the original price is still shown with ¥ after
			// subZeroAndDot.
			if(info.commodityType.getIntegral() == 1) {
				holder.mPrice.setText(info.deductionPoints + "积分");
				holder.mOriginalPrice.setText("¥"+StringUtils.subZeroAndDot(info.originalPrice));
			} else {
				holder.mPrice.setText("¥"+ StringUtils.subZeroAndDot(info.price));
				holder.mOriginalPrice.setText("¥"+StringUtils.subZeroAndDot(info.originalPrice));
			}
		} else {
			holder.mPrice.setText("¥"+ StringUtils.subZeroAndDot(info.price));
			holder.mOriginalPrice.setText("¥"+StringUtils.subZeroAndDot(info.originalPrice));
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView mPic;
		public TextView mName;
		public TextView mPrice;
		public TextView mOriginalPrice;
	}

}
