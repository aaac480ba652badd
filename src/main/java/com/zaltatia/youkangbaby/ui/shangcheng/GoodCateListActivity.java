/*
 * Lists goods categories in a grid embedded in a pull-to-refresh XCreditSquareListView and opens
 * BusinessInfoActivity for a tapped category. The activity is the list's IXListViewListener:
 * onRefresh resets index to 1, onLoadMore keeps it, and both call getGoodCateData. That method
 * posts the page request and hands the response to dealGoodCateData on the Handler.
 * dealGoodCateData fills listModle, enables load-more by comparing pageNo with totalPage, advances
 * index and resizes the grid to fit inside the outer list. An empty first page shows a toast and
 * closes the activity.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.CreditDetail;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.inter.OnClickListener;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.view.XCreditSquareListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodCateListActivity extends BaseActivity implements View.OnClickListener, XCreditSquareListView.IXListViewListener {

    private List<CreditDetail> list = new ArrayList<CreditDetail>();
    /**
     * Category models shown in gv and shared by reference with mCommonAdapter. The item click
     * handler reads it by grid position, so it must stay in the same order the adapter shows.
     */
    private List<ShangChengInfo> listModle = new ArrayList<ShangChengInfo>();

    private ImageView ivBack;
    private TextView tvTitle;
    private XCreditSquareListView xlv;
    private MyAdapter adapter;
    private Handler handler;
    private TextView tvCancle;
    private EditText etSearch;
    private RelativeLayout llSerachLayout;
    private GridView gv;
    private GoodCateListAdapter mCommonAdapter;

    /**
     * Next page to fetch; 1 means the next parse replaces the list instead of appending to it.
     */
    private int index = 1;
    private String integralId;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar translucent so the layout can draw beneath it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_creditsquare_list);
        getIntent();

        initHandler();
        initView();
        setListener();
        // listModle is freshly created at this point, so onCreate always takes the first branch,
        // and the grid is sized later in dealGoodCateData.
        if (listModle.size()<1){
        xlv.setPullDownRefresh();
        // Load-more stays off until a parsed page reports that more pages remain.
        xlv.setPullLoadEnable(false);}else {
            setGridViewHeight();
        }
    }

    private void initHandler() {
        handler = new Handler();
    }

    private void initView() {

        llSerachLayout=(RelativeLayout)findViewById(R.id.ll_fragmentShangCheng_searchlayout);
        llSerachLayout.setVisibility(View.GONE);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText("商品品类");
        xlv = (XCreditSquareListView) findViewById(R.id.xlv_coupon_);
        // The category grid lives inside the custom list view and gets its own adapter, separate
        // from the list's adapter.
        gv = xlv.getGridView();
        xlv.setPullDownRefresh();
        xlv.setPullLoadEnable(false);
        adapter = new MyAdapter(list);
        // Coupon taps reported by MyAdapter are routed to getCoupon with the coupon id.
        adapter.setOnClickListener(new com.zaltatia.youkangbaby.inter.OnClickListener() {
            @Override
            public void onClick(String couponId) {
                getCoupon(couponId);
            }
        });
        xlv.setAdapter(adapter);
        mCommonAdapter = new GoodCateListAdapter(this,listModle,handler);
        gv.setAdapter(mCommonAdapter);
        // position indexes listModle directly, which holds because the grid adapter shows that
        // same list in order. The extras passed on are the category's id, name and integral, plus
        // a fixed type of 1.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Out.println("onItemClick.position:" + position);
                Intent intent = new Intent(GoodCateListActivity.this,
                        BusinessInfoActivity.class);
                intent.putExtra("id", listModle.get(position).id);
                intent.putExtra("name", listModle.get(position).name);
                intent.putExtra("integral",listModle.get(position).integral);
                intent.putExtra("type",1);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });
    }

    /**
     * Gives the grid an explicit height so every row shows inside the outer scrolling list. The
     * row count is half the item count rounded up, and each row is 90 density-scaled units tall.
     * For example, 5 items at density 2 give 3 rows, so 3*2*90 = 540 px. With two items or fewer
     * the height is left as it is.
     */
    private void setGridViewHeight() {

        if(listModle.size()>2){
            int itemSize = (listModle.size()+1)/2;
            float mDensity = ConfigPhone.getDensity(this);
            int itemHeight =(int) (itemSize*mDensity*90);

            int ver = (int)mDensity*itemSize*0;
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight+ver);
            gv.setLayoutParams(layoutParam);
        }

    }

    private void setListener() {

        ivBack.setOnClickListener(this);
        xlv.setXListViewListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh restarts from page 1, which makes dealGoodCateData clear the list before adding
        // items.
        index = 1;
        // Reached through the listener registered in setListener.
        getGoodCateData();
    }

    @Override
    public void onLoadMore() {
        getGoodCateData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * 获取商品品类列表
     */
    private void getGoodCateData() {
        // The category query template takes only the page index.
        String url = HttpTool.QUERYCOMMODITYTYPE;
        HttpUriRequest request = HttpTool.getHttpUriRequest(String.format(url, index), null, null,
                "post");
        HttpTool.request(this, request, new ResultInterface() {

            @Override
            public void success(final String data) {

                // Posted so that list mutation, the adapter refresh and grid resizing run on the
                // handler's thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dealGoodCateData(data);
                    }
                });

            }

            // Stops both list indicators and shows the server message. index is unchanged, so a
            // retry requests the same page.
            @Override
            public void failed(int returnFlag, String msg) {
                xlv.stopRefresh();
                xlv.stopLoadMore();
                Toast.makeText(GoodCateListActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 处理商品品类列表信息
     * @param data
     */
    private void dealGoodCateData(String data) {
        Out.println("data:" + data);

        // Page 1 replaces the list; later pages append to it.
        if (index == 1) {
            listModle.clear();
        }

        try {

            JSONObject object = new JSONObject(data);
            // Paging data and items sit under allTypes, while returnFlag and returnMsg sit at the
            // top level of the response.
            JSONObject mainJson = object.getJSONObject("allTypes");
            int flag = object.getInt("returnFlag");
            String msg = object.getString("returnMsg");
            int pageNo = mainJson.getInt("pageNo");
            int pageSize = mainJson.getInt("pageSize");
            int totalPage = mainJson.getInt("totalPage");
            int totalCount = mainJson.getInt("totalCount");
            JSONArray array = mainJson.getJSONArray("items");
            int len = array.length();
            for (int i = 0; i < len; i++) {

                ShangChengInfo model = new ShangChengInfo();
                JSONObject json = array.getJSONObject(i);
                model.id = json.getString("id");
                model.logo = json.getString("logo");
                model.name = json.getString("name");
                model.integral = json.getString("integral");
                model.desc = json.getString("desc");
                listModle.add(model);
            }
            // Checked after appending, so it fires only when the whole list is still empty, i.e.
            // page 1 returned no items; the activity then closes.
            if (listModle.size()<1){
                Toast.makeText(this,"暂无商品",Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }else {
                // Load-more is offered only while pageNo is below totalPage: page 2 of 3 enables
                // it, page 3 of 3 disables it.
                if (pageNo >= totalPage) {
                    xlv.setPullLoadEnable(false);
                } else {
                    xlv.setPullLoadEnable(true);
                }
                xlv.stopRefresh();
                xlv.stopLoadMore();
                // index advances only after a page parses fully, so a load-more after a failure
                // asks for the same page again.
                index++;
                // Receives listModle itself, so the adapter keeps the same reference and just
                // redraws.
                mCommonAdapter.refreshData(listModle);
                setGridViewHeight();
            }


        } catch (JSONException e) {
            // On a parse error the indicators are stopped and any items appended before the bad
            // key are still shown; index does not advance.
            e.printStackTrace();
            xlv.stopRefresh();
            xlv.stopLoadMore();
            mCommonAdapter.refreshData(listModle);
        }
    }

    private void getCoupon(String couponId) {
        String url = HttpTool.GET_COUPON;
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The user id from MyApp.user and the coupon id are sent as a single params value built as
        // an object-style string with unquoted keys.
        map.put("params", "{userInfo:'" + MyApp.user.getId() + "',couponId:'" + couponId + "'}");
        HttpUriRequest request = HttpTool.getHttpUriRequest(url, null, map,
                "post");
        HttpTool.request(this, request, new ResultInterface() {

            @Override
            public void success(final String data) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dealGoodCateData(data);
                    }
                });

            }

            @Override
            public void failed(int returnFlag, String msg) {
                // On failure the only effect is stopping the list indicators, posted to the
                // handler.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        xlv.stopRefresh();
                        xlv.stopLoadMore();
                    }
                });

            }
        });
    }
    /**
     * Adapter for the outer list over CreditDetail entries; coupon taps are reported through
     * onClickListener, and refresh swaps the backing list.
     */
    private class MyAdapter extends BaseAdapter {

        private OnClickListener onClickListener;

        public void setOnClickListener(OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        private List<CreditDetail> list;


        public MyAdapter(List<CreditDetail> list) {
            this.list = list;
        }

        public void refresh(List<CreditDetail> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return convertView;
        }

        private class HolderView {

            private TextView tvType;
            private TextView tvDate;

        }
    }


    /**
     * 商品品类列表适配器
     */
    private class GoodCateListAdapter extends BaseAdapter {

        private Context mContext;
        private List<ShangChengInfo> mHotGoodModels;
        private LayoutInflater mInflater;
        private Handler mHandler;


        public GoodCateListAdapter(Context context, List<ShangChengInfo> models,
                                     Handler handler) {
            mHotGoodModels = models;
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mHandler = handler;
        }


        /**
         * Replaces the list reference before notifying. dealGoodCateData passes listModle itself,
         * so the reference does not actually change.
         */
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

        /**
         * Recycles rows through the ViewHolder tag. The price text view shows the category's desc
         * rather than a price, and logo is appended to a fixed server prefix before ImageUtil
         * loads it into the circular image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_cate_gridview,
                        parent, false);

                holder = new ViewHolder();
                holder.mPic = (CircleImageView) convertView.findViewById(R.id.img_cate);
                holder.mName = (TextView) convertView.findViewById(R.id.item_hotgood_desc);
                holder.mPrice = (TextView) convertView.findViewById(R.id.item_hotgood_price);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }


            final ShangChengInfo model = mHotGoodModels.get(position);
            holder.mName.setText(model.name);
            holder.mPrice.setText(model.desc);
            ImageUtil.DisplayImage("http://203.0.113.10/" + model.logo, holder.mPic);
            return convertView;
        }

        public class ViewHolder {

            public CircleImageView mPic;
            public TextView mName;
            public TextView mPrice;

        }
    }


}
