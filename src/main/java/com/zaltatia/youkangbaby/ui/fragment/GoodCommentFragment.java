/*
 * Shows the comments for the product open in GoodsDetailActivity. That activity must be the host,
 * because onViewCreated casts to it and takes its comment list. initView hands the list to the
 * inner adapter and switches between the ListView and a no-comments TextView depending on whether
 * the list has entries. The adapter binds each comment row through a cached ViewHolder. Its
 * setBitmap helper turns a JSON array of picture paths into a strip of thumbnails that open a
 * photo viewer when tapped.
 */
package com.zaltatia.youkangbaby.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.commodityComment;
import com.zaltatia.youkangbaby.model.PicVo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.ui.common.PhotoActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class GoodCommentFragment extends Fragment {

    /**
     * Replaced in onViewCreated by the activity's list, which may be null; this empty list only
     * covers the time before that.
     */
    private List<commodityComment> mComments = new ArrayList<commodityComment>();
    private ListView mListView;
    private GoodCommentAdapter mAdapter;
    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_good_comment,container,false);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        GoodsDetailActivity activity = (GoodsDetailActivity) getActivity();
        mComments = activity.getComments();

        initView(view);


    }

    private void initView(View view) {

        mListView = (ListView) view.findViewById(R.id.listview_comments);

        mAdapter = new GoodCommentAdapter(getActivity(),mComments);
        mListView.setAdapter(mAdapter);

        mTextView = (TextView) view.findViewById(R.id.good_comment_nocomments);

        // Null and empty lists are treated alike: the list view is hidden and the placeholder text
        // is shown instead.
        if (mComments==null||mComments.size()==0){

            mListView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);

        }else {

            mListView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds commodityComment entries to item_list_comment rows. The position is returned directly
     * as the item id, so ids follow list order rather than comment identity.
     */
    public class GoodCommentAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<commodityComment> mComments; // 头像 用户昵称 时间 属性 评论内容 掌柜回复
        private int mType;

        public GoodCommentAdapter(Context context,List<commodityComment> list){
            mComments = list;
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override

        public int getCount() {
            return mComments.size();
        }

        @Override
        public Object getItem(int i) {
            return mComments.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View zhuanhuanview, ViewGroup viewGroup) {

            ViewHolder holder = null;
            // Only a freshly inflated row looks up its child views. Recycled rows reuse the holder
            // stored in the tag, so any view added to the row layout also needs a holder field
            // filled here.
            if (zhuanhuanview == null){
                zhuanhuanview = mInflater.inflate(R.layout.item_list_comment,viewGroup,false);
                holder = new ViewHolder();
                holder.mAvatar = (ImageView) zhuanhuanview.findViewById(R.id.item_comment_avatar);
                holder.mAuthor = (TextView) zhuanhuanview.findViewById(R.id.item_comment_author);
                holder.mComment = (TextView) zhuanhuanview.findViewById(R.id.item_comment_content);
                holder.llBimap1 = (LinearLayout) zhuanhuanview.findViewById(R.id.ll_itemListComment_bitmap1);
                holder.mBossReply1 = (TextView) zhuanhuanview.findViewById(R.id.item_comment_bossreply1);
                holder.mComment2 = (TextView) zhuanhuanview.findViewById(R.id.item_comment_content2);
                holder.llBimap2 = (LinearLayout) zhuanhuanview.findViewById(R.id.ll_itemListComment_bitmap2);
                holder.mBossReply2 = (TextView) zhuanhuanview.findViewById(R.id.item_comment_bossreply2);
                holder.mInventory = (TextView) zhuanhuanview.findViewById(R.id.item_comment_inventory);
                zhuanhuanview.setTag(holder);
            }else {
                holder = (ViewHolder) zhuanhuanview.getTag();
            }

            // A recycled row may still show an earlier comment's thumbnails. Both picture strips
            // therefore start hidden, and setBitmap shows one again only when its JSON yields at
            // least one picture.
            holder.llBimap1.setVisibility(View.GONE);
            holder.llBimap2.setVisibility(View.GONE);

            commodityComment mComment = mComments.get(i);

            // The avatar path from the user info is relative and is appended to the fixed server
            // base before loading.
            String url = "http://203.0.113.10/" + mComment.getUserInfo().getPicture();
            ImageUtil.DisplayImage(url, holder.mAvatar);

            holder.mAuthor.setText(mComment.getUserInfo().getNickName());
            holder.mComment.setText(mComment.getUserComment());

            setBitmap(holder.llBimap1, mComment.commentPics);

            // Each optional block (merchant reply, follow-up comment, second reply) is set in both
            // branches, so a recycled row never keeps text from another comment.
            if (!TextUtils.isEmpty(mComment.getMerchantAnswer())) {
                holder.mBossReply1.setVisibility(View.VISIBLE);
                holder.mBossReply1.setText("[掌柜回复]：" + mComment.getMerchantAnswer());
            }else {
                holder.mBossReply1.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mComment.getUserComment2())) {
                holder.mComment2.setVisibility(View.VISIBLE);
                holder.mComment2.setText("[用户追加]：" + mComment.getUserComment2());
                // Follow-up pictures are drawn only when follow-up text exists; with empty
                // follow-up text, commentPics2 is ignored even if it is set.
                setBitmap(holder.llBimap2,mComment.commentPics2);
            }else {
                holder.mComment2.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mComment.getMerchantAnswer2())){
                holder.mBossReply2.setVisibility(View.VISIBLE);
                holder.mBossReply2.setText("[掌柜回复]："+mComment.getMerchantAnswer2());
            }else {
                holder.mBossReply2.setVisibility(View.GONE);
            }

            // Shows the comment time and the purchased variant's property name, separated by one
            // space.
            holder.mInventory.setText(mComment.getCommentTime()+" " +mComment.getInventory().getPropertyName());
            return zhuanhuanview;
        }

        public class ViewHolder{
            public ImageView mAvatar;
            public TextView mAuthor; // 用户昵称
            public TextView mComment; // 评论内容
            public TextView mBossReply1; // 掌柜回复
            public LinearLayout llBimap1;

            public TextView mComment2;
            public TextView mBossReply2;
            public TextView mInventory; // 属性
            public LinearLayout llBimap2;
        }

        /**
         * Parses pics as a JSON array of PicVo and fills ll with one square thumbnail per entry. A
         * null or empty string returns at once, leaving ll hidden as getView left it.
         */
        private void setBitmap(LinearLayout ll, String pics){
            if (null == pics || pics.length() < 1) {
                return;
            }
            try {
                final ArrayList<PicVo> pic = JsonUtil.fromJsonArray(pics, PicVo.class);
                int len = pic.size();
                Out.println("len:" + len + "  pic:" + pics);
                if (len > 0) {

                    // Clearing first stops thumbnails from a recycled row from piling up in front
                    // of the new ones.
                    ll.removeAllViews();

                    ll.setVisibility(View.VISIBLE);

                    float density = ConfigPhone.getDensity(getActivity());
                    for (int j = 0; j < len; j++) {

                        // Sizes are in dp converted by density: at density 3, each thumbnail is
                        // 180 px square with a 30 px right margin.
                        int w = (int) (60*density);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
                        layoutParams.rightMargin = (int) (10*density);
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(layoutParams);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ll.addView(iv);

                        // The loop index is copied to a final local so that each click listener
                        // opens the viewer at its own picture.
                        final int posi = j;
                        String path = "http://203.0.113.10/" + pic.get(j).pic;
                        ImageUtil.DisplayImage(path, iv);

                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent photo = new Intent(mContext, PhotoActivity.class);
                                // The viewer receives every picture path of this comment, still
                                // relative and without the server base, keyed by PhotoActivity's
                                // class name. The tapped index is keyed by Integer's class name.
                                if (pic != null && pic.size() > 0) {
                                    ArrayList<String> list = new ArrayList<>();
                                    for (int i = 0; i < pic.size(); i++) {
                                        list.add(pic.get(i).pic);
                                    }
                                    photo.putExtra(PhotoActivity.class.getName(), list);
                                }
                                photo.putExtra(Integer.class.getName(), posi);
                                mContext.startActivity(photo);
                            }
                        });
                    }

                }
            } catch (Exception e) {
                // Parse or view errors are only printed; thumbnails added before the failure stay
                // in the strip, which is already visible.
                e.printStackTrace();
            }
        }

    }
}
