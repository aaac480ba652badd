/*
 * Grid adapter that binds commodityRelations entries to cells with a picture, the related
 * commodity's name, a price and a struck-through original price. refreshData swaps the backing
 * list and notifies the view. getView reuses inflated cells through a ViewHolder tag, sets the
 * strike-through once at inflation and picks the price text from getIntegral().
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
import com.zaltatia.youkangbaby.common.commodityRelations;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.StringUtils;

import java.util.List;

public class GoodRelationAdapter extends BaseAdapter {

	/**
	 * Stored by the constructor; nothing here reads it.
	 */
	private Handler mHandler;
	private List<commodityRelations> mHotGoodModels;
	private LayoutInflater mInflater;
	private Context mContext;

	public GoodRelationAdapter(Context context,
			List<commodityRelations> hotGoodModels, Handler handler) {
		this.mHotGoodModels = hotGoodModels;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mHandler = handler;
	}

	public void refreshData(List<commodityRelations> hotGoodModels) {
		this.mHotGoodModels = hotGoodModels;
		notifyDataSetChanged();
	}

	/**
	 * size() is called without a null check, so the list must be set.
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
			convertView = mInflater.inflate(R.layout.item_common_gridview,
					parent, false);
			holder = new ViewHolder();
			holder.mPic = (ImageView) convertView
					.findViewById(R.id.item_hotgood_pic);
			holder.mName = (TextView) convertView
					.findViewById(R.id.item_hotgood_desc);
			holder.mPrice = (TextView) convertView
					.findViewById(R.id.item_hotgood_price);
			holder.mOriginalPrice = (TextView) convertView
					.findViewById(R.id.item_hotgood_originalprices);
			holder.mOriginalPrice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		commodityRelations info = mHotGoodModels.get(position);
		holder.mName.setText(info.getToCommodityName());
		// The image URL is the fixed host prefix followed by the related commodity's logo path.
		ImageUtil.DisplayImage("http://203.0.113.10/" + info.getToCommodityLogo(),
				holder.mPic);
		// When getIntegral() is 1, the raw price value is followed directly by 积分 and is not
		// passed through subZeroAndDot; any other value shows both prices with ¥ after
		// subZeroAndDot. In both cases the original price is shown in yuan.
		if (info.getIntegral() == 1) {
			holder.mPrice.setText(info.getToCommodityPrice() + "积分");
			holder.mOriginalPrice.setText("¥"
					+ StringUtils.subZeroAndDot(info.getToCommodityOriginalPrice()));
		} else {
			holder.mPrice.setText("¥"
					+ StringUtils.subZeroAndDot(info.getToCommodityPrice()));
			holder.mOriginalPrice.setText("¥"
					+ StringUtils.subZeroAndDot(info.getToCommodityOriginalPrice()));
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
