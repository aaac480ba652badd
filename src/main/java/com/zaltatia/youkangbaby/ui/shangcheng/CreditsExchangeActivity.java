/*
 * Shows a grid of goods that can be exchanged for points, for the integralId passed in the
 * launching intent. onResume calls getData, which fills the list URL template with integralId and
 * the page index and posts the request through HttpTool. The success callback is posted to the
 * activity's Handler, and dealPostSearchShangChengData parses the JSON there. Parsed
 * ShangChengInfo items go into mHotGoodModels, the same list instance the inner
 * CommonGridListAdapter reads, so notifyDataSetChanged is enough to redraw. For each row the
 * adapter shows either a points price or a cash price, depending on the item's commodityType.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.common.commodityType;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsExchangeActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Shared by reference with mAdapter, so changes made here reach the grid only once
     * notifyDataSetChanged runs.
     */
    private List<ShangChengInfo> mHotGoodModels = new ArrayList<ShangChengInfo>();

    private ImageView mBack;
    private TextView mTitle;

    /**
     * Created by initHandler on the thread running onCreate; network callbacks post onto it so
     * that list changes and adapter updates happen on that thread.
     */
    private Handler handler;
    private GridView mGridView;
    private CommonGridListAdapter mAdapter;

    /**
     * Read once in onCreate from the "integralId" extra and formatted into every list request.
     */
    private String integralId;

    /**
     * Next page number to request. It starts at 1, so the first parse clears the list; each
     * successful parse increments it, so later requests append the following page.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creditexchange);
        integralId=getIntent().getStringExtra("integralId");
        initTitle();
        // Must run before the adapter is built, because the adapter is handed this handler.
        initHandler();
        mGridView=((GridView)findViewById(R.id.rotate_header_grid_view)) ;
        mAdapter=new CommonGridListAdapter(this,mHotGoodModels,handler);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, not only the first. index is not reset here, so a
        // resume after a successful load fetches the next page and appends it.
        getData();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Closes with the same slide animation as the title back button; super.onKeyDown still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK ){
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

        }
    }

    private void initTitle() {
        mTitle = (TextView) findViewById(R.id.title_text_nav);
        mTitle.setText("积分商品");

        mBack = (ImageView) findViewById(R.id.title_img_back);
        mBack.setOnClickListener(this);
    }


    /**
     * Requests one page; the template receives integralId first and index second, e.g. index 1 for
     * the first page. The failed callback is empty, so a failed request leaves the grid unchanged.
     */
    private void getData() {

        String url = HttpTool.GET_SHANG_PING_LIST;
        HttpUriRequest request = HttpTool.getHttpUriRequest(String.format(url,integralId,index), null, null,
                "post");
        HttpTool.request(this, request, new ResultInterface() {

            @Override
            public void success(final String data) {

                // Moves the parse, the list mutation and notifyDataSetChanged onto the handler's
                // thread instead of the thread HttpTool calls back on.
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        dealPostSearchShangChengData(data);

                    }
                });

            }

            @Override
            public void failed(int returnFlag, String msg) {

            }
        });
    }


    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Out.println("ShangChengFragment.what:" + msg.what);
                super.handleMessage(msg);
                // No message code is acted on; the handler only logs what arrives and is otherwise
                // used for post.
                switch (msg.what) {

                    default:
                        break;
                }
            }
        };
    }


    /**
     * Parses one page. A missing key in the envelope or in any item throws JSONException and
     * aborts the page: items already added stay in the list, index does not advance and the
     * adapter is not notified. The envelope's flag and paging values are read but never used for
     * control flow.
     */
    private void dealPostSearchShangChengData(String data) {
        Out.println("data:" + data);

        if (index == 1) {
            mHotGoodModels.clear();
        }

        try {

            JSONObject mainJson = new JSONObject(data);
            int flag = mainJson.getInt("returnFlag");
            String msg = mainJson.getString("returnMsg");
            int pageNo = mainJson.getInt("pageNo");
            int pageSize = mainJson.getInt("pageSize");
            int totalPage = mainJson.getInt("totalPage");
            int totalCount = mainJson.getInt("totalCount");
            JSONArray array = mainJson.getJSONArray("returnList");
            int len = array.length();
            for (int i = 0; i < len; i++) {

                ShangChengInfo model = new ShangChengInfo();
                JSONObject json = array.getJSONObject(i);
                model.id=json.getString("id");
                model.logo = json.getString("logo");
                model.name = json.getString("name");
                model.deductionPoints = json.getString("deductionPoints");
                model.originalPrice = json.getString("originalPrice");
                // commodityType arrives as a nested JSON string and JsonUtil maps it to an object;
                // getView treats a null result as a cash-priced item.
                model.commodityType = JsonUtil.fromJson(json.getString("commodityType"), commodityType.class);
                mHotGoodModels.add(model);

            }

            index++;
            mAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the list it is given by reference, so in-place changes show up after
     * notifyDataSetChanged; refreshData swaps in a different list instead.
     */
    public class CommonGridListAdapter extends BaseAdapter {

        private Context mContext;
        private List<ShangChengInfo> mHotGoodModels;
        private LayoutInflater mInflater;
        private Handler mHandler;


        public CommonGridListAdapter(Context context, List<ShangChengInfo> models,
                                     Handler handler) {
            mHotGoodModels = models;
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mHandler = handler;
        }


        public void refreshData(List<ShangChengInfo> list) {

            mHotGoodModels = list;
            notifyDataSetChanged();
        }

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is offered; the ViewHolder stored
            // as the tag saves repeated findViewById lookups on reuse.
            if (convertView == null) {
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

                // Paint.setFlags replaces the paint's whole flag set with just the strike-through
                // flag. It is done once per inflated row and carries over when the view is
                // recycled.
                holder.mOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }


            final ShangChengInfo model = mHotGoodModels.get(position);
            holder.mName.setText(model.name);

            // The item's logo path is appended to a fixed server prefix and loaded into the row
            // image by ImageUtil.
            ImageUtil.DisplayImage("http://203.0.113.10/" + model.logo, holder.mPic);

            // Without a commodityType the cash price is shown, so a recycled view never keeps
            // what the previous row showed.
            if (model.commodityType!=null){
                // A value of 1 marks a points item: the main price shows deductionPoints followed
                // by the points label, while the struck-through original price stays in cash. Any
                // other value shows the cash price field.
                if (model.commodityType.getIntegral()==1){
                    holder.mPrice.setText(model.deductionPoints+"积分");
                    holder.mOriginalPrice.setText("¥"+StringUtils.subZeroAndDot(model.originalPrice));
                }else {
                    holder.mPrice.setText("¥"+StringUtils.subZeroAndDot(model.price));
                    holder.mOriginalPrice.setText("¥"+StringUtils.subZeroAndDot(model.originalPrice));
                }
            }else {
                holder.mPrice.setText("¥"+StringUtils.subZeroAndDot(model.price));
                holder.mOriginalPrice.setText("¥"+StringUtils.subZeroAndDot(model.originalPrice));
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
}
