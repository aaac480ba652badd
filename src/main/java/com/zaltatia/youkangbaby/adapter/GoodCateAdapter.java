/*
 * Grid adapter that shows one text cell per commodityInventories entry, using its property name.
 * Cells are inflated once with a fixed background and reused through a ViewHolder tag.
 */
package com.zaltatia.youkangbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.commodityInventories;

import java.util.List;

public class GoodCateAdapter extends BaseAdapter {

	private List<commodityInventories> mHotGoodModels;
	private LayoutInflater mInflater;
	private Context mContext;

	public GoodCateAdapter(Context context,List<commodityInventories> hotGoodModels) {
		this.mHotGoodModels = hotGoodModels;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * A null list counts as empty here, but getItem and getView still index the list directly.
	 */
	@Override
	public int getCount() {
		return mHotGoodModels != null ? mHotGoodModels.size() : 0;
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
			convertView = mInflater.inflate(R.layout.item_gridview_cate, parent, false);
			// Set only at inflation, so a recycled cell keeps whatever background it had, and any
			// later change to it carries over to the next item that reuses the cell.
			convertView.setBackgroundResource(R.drawable.productpropertybackimage);
			holder = new ViewHolder();
			holder.mDesc = (TextView)convertView.findViewById(R.id.good_cate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		commodityInventories info = mHotGoodModels.get(position);
		holder.mDesc.setText(info.getPropertyName());
		
		return convertView;
	}

	public class ViewHolder {
		public TextView mDesc;
	}

}
