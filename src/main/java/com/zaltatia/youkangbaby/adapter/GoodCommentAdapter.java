/*
 * Adapter for a list of goods comments. Each row shows the reviewer's avatar and nickname, the
 * comment, optional merchant replies and a follow-up comment, the comment time with the purchased
 * property name, and one comment picture. Comment pictures arrive as a JSON array that is parsed
 * into PicVo objects; tapping the picture parses it again and opens PhotoActivity with every
 * picture path. Each optional view is shown or hidden on every bind, so a recycled row never keeps
 * another comment's state.
 */
package com.zaltatia.youkangbaby.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.commodityComment;
import com.zaltatia.youkangbaby.model.PicVo;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;

import java.util.ArrayList;
import java.util.List;

public class GoodCommentAdapter extends BaseAdapter {

	private List<commodityComment> mComments;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Never assigned in this class, so it stays 0.
	 */
	private int mType;

	public GoodCommentAdapter(Context context,List<commodityComment> comments) {
		this.mComments = comments;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.item_detail_comment, parent, false);
			holder = new ViewHolder();
			holder.mPic = (ImageView)convertView.findViewById(R.id.tv_xlvItemHuoDong_title);
			holder.mAvatar = (ImageView) convertView
					.findViewById(R.id.item_hotgood_originalprices);
			holder.mAuthor = (TextView) convertView.findViewById(R.id.good_cate);
			holder.mComment = (TextView) convertView
					.findViewById(R.id.tv_lvItemHuoDongInclude_);
			holder.mBossReply1 = (TextView) convertView
					.findViewById(R.id.tv_xlvItemHuoDong_type);
			holder.mComment2 = (TextView) convertView
					.findViewById(R.id.tv_xlvItemHuoDong_num);
			holder.mBossReply2 = (TextView) convertView
					.findViewById(R.id.tv_xlvItemHuoDong_address);
			holder.mInventory = (TextView) convertView
					.findViewById(R.id.tv_xlvItemHuoDong_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		final commodityComment comment = mComments.get(position);
		
		//评论图片
		if(!TextUtils.isEmpty(comment.getCommentPics())) {
			// A parse failure is printed and leaves image null; the picture view is still made
			// visible, but no image is requested for it.
			ArrayList<PicVo> image = null;
			try {
				image = JsonUtil.fromJsonArray(comment.getCommentPics(),PicVo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.mPic.setVisibility(View.VISIBLE);
			//这里只显示第一条评论图片
			if(image != null && image.size() > 0) {
				// The thumbnail URL is the fixed host prefix followed by the raw pic path.
				ImageUtil.DisplayImage("http://203.0.113.10/"+image.get(0).pic, holder.mPic);
			}
		} else {
			holder.mPic.setVisibility(View.GONE);
		}
		
		//评论者头像
		ImageUtil.DisplayImage("http://203.0.113.10/"+comment.getUserInfo().getPicture(), holder.mAvatar);
		// getUserInfo() and, further down, getInventory() must return non-null objects, or binding
		// throws a NullPointerException.
		holder.mAuthor.setText(comment.getUserInfo().getNickName());
		holder.mComment.setText(comment.getUserComment());
		//掌柜回复
		if(!TextUtils.isEmpty(comment.getMerchantAnswer())){
			holder.mBossReply1.setVisibility(View.VISIBLE);
			holder.mBossReply1.setText("[掌柜回复]："+comment.getMerchantAnswer());
		}else{
			holder.mBossReply1.setVisibility(View.GONE);
		}
		//追加评论
		if(!TextUtils.isEmpty(comment.getUserComment2())){
			holder.mComment2.setVisibility(View.VISIBLE);
			holder.mComment2.setText("[用户追加]："+comment.getUserComment2());
		}else{
			holder.mComment2.setVisibility(View.GONE);
		}
		//掌柜追加评论
		if(!TextUtils.isEmpty(comment.getMerchantAnswer2())){
			holder.mBossReply2.setVisibility(View.VISIBLE);
			holder.mBossReply2.setText("[掌柜回复]："+comment.getMerchantAnswer2());
		}else{
			holder.mBossReply2.setVisibility(View.GONE);
		}
		// The time and the property name are joined with a single space.
		holder.mInventory.setText(comment.getCommentTime()+" "+comment.getInventory().getPropertyName());
		
		// A new listener is set on every bind, so it captures this position's comment and not the
		// one a recycled row showed before. The picture paths go into the intent without the host
		// prefix used for the thumbnail, keyed by PhotoActivity's class name, and the start index
		// 0 is keyed by Integer's class name. When no pictures were parsed, only the index is
		// sent.
		holder.mPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<PicVo> image = null;
				try {
					image = JsonUtil.fromJsonArray(comment.getCommentPics(),PicVo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(mContext,PhotoActivity.class);
				if(image != null && image.size() > 0) {
					ArrayList<String> imgsUrl = new ArrayList<String>();
					for(int j = 0;j < image.size(); j ++) {
						imgsUrl.add(image.get(j).pic);
					}
					intent.putExtra(PhotoActivity.class.getName(), imgsUrl);
				}
				intent.putExtra(Integer.class.getName(), 0);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public ImageView mPic;
		public ImageView mAvatar;
		public TextView mAuthor;//评论者
		public TextView mComment;//评论
		public TextView mBossReply1;//商家回复1
		public TextView mComment2;//用户追加评论
		public TextView mBossReply2;//商家回复2
		public TextView mInventory;//规格
	}

}
