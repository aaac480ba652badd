/*
 * Shows a paged, sortable two-column grid of goods inside the header of an XListView, filtered by
 * an id and a kind passed in the launching Intent. onCreate builds the views, wires listeners,
 * then initData fills the header and asks the list for a pull-down refresh; onRefresh and
 * onLoadMore call getGoodsData, whose response goes to dealGoodsData. dealGoodsData appends parsed
 * items to mHotGoodModels, toggles load-more, advances index, refreshes the grid adapter and
 * resizes the grid. The sort labels change order and trigger a fresh load, so index, order and
 * mHotGoodModels are state shared by all these steps.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.CreditDetail;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.HttpUtil;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.StringUtils;
import com.zaltatia.youkangbaby.view.XListView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on the back arrow, the two sort labels and the description, and receives the list's
 * refresh and load-more callbacks.
 */
public class CreditSquareListActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {


    private TextView tvXiaoLiang, tvJiaGe;
    private XListView xlv;
    private MyAdapter adapter;
    private ImageView ivBack;
    private List<CreditDetail> list = new ArrayList<CreditDetail>();
    private View head;
    private ImageView ivHead;
    private TextView tvDesc, tvTitle;
    private GridView gvHead;
    /**
     * This same list instance is handed to the grid adapter, so clearing or adding here changes
     * what the grid shows once it is notified.
     */
    private List<ShangChengInfo> mHotGoodModels = new ArrayList<>();
    private CommonGridListAdapter mCommonAdapter;
    private String name, pic, desc, id;
    private Intent intent;
    /**
     * Next page number to request: reset to 1 on refresh and incremented only after a page parses
     * without error.
     */
    private int index = 1;
    /**
     * Sort key sent as the order parameter; the two sort labels switch it between "sales" and
     * "realprice".
     */
    private String order = "sales";
    /**
     * Picks which filter field receives id in the request (0 sales promotion, 3 commodity
     * promotion, 4 commodity type, anything else brand) and which header parts are shown.
     */
    private int type = 0;
    private int integral = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_credit_square);
        // initView must run first because setListener and initData use the views it finds;
        // initData ends by starting the first load.
        initView();
        setListener();
        initData();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvXiaoLiang = (TextView) findViewById(R.id.tv_creditSquare_xiaoliang);
        tvJiaGe = (TextView) findViewById(R.id.tv_creditSquare_jiage);
        xlv = (XListView) findViewById(R.id.xlv_coupon_);

        // The header holds the banner, description and grid, and is added as a list header so it
        // scrolls together with the list.
        head = LayoutInflater.from(this).inflate(R.layout.include_credit_square_xlv_head, null);
        ivHead = (ImageView) head.findViewById(R.id.iv_includeCreditSquareXlvHead_);
        tvDesc = (TextView) head.findViewById(R.id.tv_includeCreditSquareXlvHead_desc);
        gvHead = (GridView) head.findViewById(R.id.gv_includeCreditSquareXlvHead_);
        xlv.addHeaderView(head);

        // Banner height is half the screen width, e.g. a 1080 px wide screen gives a 540 px tall
        // banner.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConfigPhone.getScreenWidth(this) / 2);
        ivHead.setLayoutParams(params);

        adapter = new MyAdapter(list);
        adapter.setOnClickListener(new com.zaltatia.youkangbaby.inter.OnClickListener() {
            @Override
            public void onClick(String couponId) {
                getCoupon(couponId);
            }
        });
        xlv.setAdapter(adapter);

        // The handler field is initialised with the object, before onCreate runs, so it is already
        // set when passed here.
        mCommonAdapter = new CommonGridListAdapter(this, mHotGoodModels, handler);
        gvHead.setAdapter(mCommonAdapter);


    }

    private void setListener() {

        ivBack.setOnClickListener(this);
        xlv.setXListViewListener(this);
        gvHead.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                Intent intent = new Intent(CreditSquareListActivity.this, GoodsDetailActivity.class);
                // The grid has no header rows of its own, so position indexes mHotGoodModels
                // directly; the chosen item goes to the detail screen as the "info" extra.
                intent.putExtra("info", mHotGoodModels.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            }
        });
        tvXiaoLiang.setOnClickListener(this);
        tvJiaGe.setOnClickListener(this);
        tvDesc.setOnClickListener(this);


    }


    private class MyAdapter extends BaseAdapter {

        private List<CreditDetail> list;
        private com.zaltatia.youkangbaby.inter.OnClickListener onClickListener;

        public void setOnClickListener(com.zaltatia.youkangbaby.inter.OnClickListener listener) {
            onClickListener = listener;
        }

        public MyAdapter(List<CreditDetail> list) {
            this.list = list;
        }

        /**
         * Swaps the backing list reference before notifying, so later changes to the old list no
         * longer show.
         */
        public void refresh(List<CreditDetail> list) {
            this.list = list;
            this.notifyDataSetChanged();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }


        private class HolderView {

            private TextView tvType;
            private TextView tvDate;

        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

            case R.id.tv_creditSquare_xiaoliang:
                tvXiaoLiang.setTextColor(0xfff44280);
                tvJiaGe.setTextColor(0xff222222);
                // Reloads only when the sort key actually changes; tapping the already selected
                // label just recolours the labels.
                if (!order.equals("sales")) {
                    order = "sales";
                    // Asks the list for a pull-down refresh so the goods are reloaded from the
                    // first page under the new order.
                    xlv.setPullDownRefresh();
                }
                break;


            case R.id.tv_creditSquare_jiage:
                tvXiaoLiang.setTextColor(0xff222222);
                tvJiaGe.setTextColor(0xfff44280);
                if (!order.equals("realprice")) {
                    order = "realprice";
                    xlv.setPullDownRefresh();
                }
                break;


            case R.id.tv_includeCreditSquareXlvHead_desc:

                // Expanded shows up to 100 lines, collapsed shows 2; the arrow drawable is swapped
                // at the same time.
                isOpen = !isOpen;
                if (isOpen) {
                    tvDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                    tvDesc.setMaxLines(100);
                } else {
                    tvDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                    tvDesc.setMaxLines(2);
                }

                break;


            default:
                break;
        }

    }

    /**
     * Adapter for the two-column goods grid in the list header, built around a view holder per
     * cell.
     */
    public class CommonGridListAdapter extends BaseAdapter {

        private List<ShangChengInfo> mHotGoodModels;
        private Context mContext;
        private LayoutInflater mInflater;
        private Handler mHandler;

        public CommonGridListAdapter(Context mContext,
                                     List<ShangChengInfo> mHotGoodModels, Handler mHandler) {
            super();
            this.mHotGoodModels = mHotGoodModels;
            this.mContext = mContext;
            this.mInflater = LayoutInflater.from(mContext);
            this.mHandler = mHandler;
        }

        /**
         * dealGoodsData passes the very list this adapter already holds, so this call mainly
         * triggers notifyDataSetChanged.
         */
        public void refreshData(List<ShangChengInfo> mData) {
            this.mHotGoodModels = mData;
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
            ViewHolder holder;
            // The strike-through flag is set only when a cell is inflated; recycled cells keep the
            // flag on their paint.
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
                holder.mOriginalPrice.getPaint().setFlags(
                        Paint.STRIKE_THRU_TEXT_FLAG);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ShangChengInfo model = mHotGoodModels.get(position);
            holder.mName.setText(model.name);

            ImageUtil.DisplayImage("http://203.0.113.10/" + model.logo, holder.mPic);

            // With a commodity type whose getIntegral() is 1, the price shows points, e.g.
            // deductionPoints 300 gives "300积分"; otherwise, including a null type, it shows price
            // with the currency sign.
            if (model.commodityType != null) {
                if (model.commodityType.getIntegral() == 1) {
                    holder.mPrice.setText(model.deductionPoints+ "积分");
                    holder.mOriginalPrice.setText("¥" + StringUtils.subZeroAndDot(model.originalPrice));
                } else {
                    holder.mPrice.setText("¥" + StringUtils.subZeroAndDot(model.price));
                    holder.mOriginalPrice.setText("¥" + StringUtils.subZeroAndDot(model.originalPrice));
                }

            } else {
                holder.mPrice.setText("¥" + StringUtils.subZeroAndDot(model.price));
                holder.mOriginalPrice.setText("¥" + StringUtils.subZeroAndDot(model.originalPrice));
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView mPic;
            public TextView mName, mPrice, mOriginalPrice;
        }
    }





    /**
     * Tracks whether the description is expanded; starts collapsed.
     */
    private boolean isOpen = false;

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes dealGoodsData clear the old items before adding the new ones.
        index = 1;
        getGoodsData();

    }

    @Override
    public void onLoadMore() {
        // Uses the current index, which dealGoodsData already advanced past the last loaded page.
        getGoodsData();
    }


    /**
     * Created when the activity object is built, so posted runnables run on that thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    private void getGoodsData() {


        String url = "http://203.0.113.10/queryOrderList.do?";

        // Example: type 0, id "7", index 2 and order "sales" give
        // "...commodity.salesPromotionId=7&pageNo=2&pageSize=10&order=sales"; the page size is
        // always 10.
        if (type == 0) {
            url += "commodity.salesPromotionId=%s&pageNo=%s&pageSize=%s&order=%s";
        } else if (type == 3) {
            url += "commodity.commodityPromotion.id=%s&pageNo=%s&pageSize=%s&order=%s";
        } else if (type == 4) {
            url += "commodity.commodityType.id=%s&pageNo=%s&pageSize=%s&order=%s";
        } else {
            url += "commodity.commodityBrand.id=%s&pageNo=%s&pageSize=%s&order=%s";
        }

        url = String.format(url, id, index, 10, order);

        // The user id is added only when logged in, so anonymous requests carry no userId
        // parameter.
        if (MyApp.isLogin) {
            url += "&userId=" + MyApp.getUserInfo().getId();
        }


        HttpUtil.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Out.println("data:" + responseString);

                dealGoodsData(responseString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                throwable.printStackTrace();
                // After 100 ms both list indicators stop, load-more is turned off and pull-refresh
                // stays on, so a new pull can retry.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        xlv.stopRefresh();
                        xlv.stopLoadMore();
                        xlv.setPullLoadEnable(false);
                        xlv.setPullRefreshEnable(true);
                    }
                }, 100);


            }
        });


    }

    private void dealGoodsData(final String data) {

        // Clearing happens before parsing, so a first page that fails to parse leaves the grid
        // list empty.
        if (index == 1) {
            mHotGoodModels.clear();
        }
        try {
            JSONObject json = new JSONObject(data);

            // These values are discarded, but each read throws JSONException when its key is
            // absent, which skips the rest of the page.
            json.getInt("returnFlag");
            // 返回标识信息
            json.getString("returnMsg");
            // 分页-当前页码
            int pageNo = json.getInt("pageNo");
            // 分页-每页显示的条数
            json.getInt("pageSize");
            // 分页-总页数
            int totalPage = json.getInt("totalPage");
            // 分页-总数据条数
            json.getInt("totalCount");
            JSONArray array = json.getJSONArray("returnList");


            mHotGoodModels.addAll(JsonUtil.fromJsonArray(array.toString(),
                    ShangChengInfo.class));


            // Checked after adding, so the toast appears only when the whole accumulated list is
            // empty.
            if (mHotGoodModels.size() < 1) {
                Toast.makeText(this, "暂无商品", Toast.LENGTH_SHORT).show();
            }


            // Load-more stays available only while pageNo is below totalPage, e.g. pageNo 3 with
            // totalPage 3 turns it off.
            if (pageNo >= totalPage) {
                xlv.setPullLoadEnable(false);
            } else {
                xlv.setPullLoadEnable(true);
            }

            xlv.stopRefresh();
            xlv.stopLoadMore();
            // Advanced only on success; after an exception index is unchanged and the next
            // load-more asks for the same page again.
            index++;

            mCommonAdapter.refreshData(mHotGoodModels);
            // Resized after the data changes because the grid height depends on the item count.
            setGridViewHeight();


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the user id and coupon id as a JSON-like string under "params"; both callbacks are
     * posted to handler so their view work runs on its thread.
     */
    private void getCoupon(String couponID) {

        String url = HttpTool.GET_COUPON;
        HashMap<String, Object> params = new HashMap<>();
        // MyApp.user.getId() is called without a login check, unlike the userId handling in
        // getGoodsData.
        params.put("params", "{userInfo:'" + MyApp.user.getId() + "',couponId:'" + couponID + "'}");


        HttpUriRequest httpUriRequest = HttpTool.getHttpUriRequest(url, null, params, "post");


        HttpTool.request(this, httpUriRequest, new ResultInterface() {
            @Override
            public void success(final String data) {


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealGoodsData(data);
                    }
                });


            }

            @Override
            public void failed(int resultCode, final String msg) {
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


    private void initData() {
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        pic = intent.getStringExtra("pic");
        desc = intent.getStringExtra("desc");
        id = intent.getStringExtra("id");
        type = intent.getIntExtra("type", 0);
        integral = intent.getIntExtra("integral", 0);

        // Concatenating with "" turns a missing name extra into the text "null" rather than
        // throwing.
        tvTitle.setText("" + name);
        // The banner image is requested only for a non-empty pic extra.
        if (pic != null && pic.length() > 0) {
            ImageLoader.getInstance().displayImage("http://203.0.113.10/" + pic, ivHead);
        }
        // Type 3 hides the description, type 4 hides both banner and description, and any other
        // type shows the desc extra.
        if (type == 3) {
            tvDesc.setVisibility(View.GONE);
        } else if (type == 4) {
            ivHead.setVisibility(View.GONE);
            tvDesc.setVisibility(View.GONE);
        } else {
            tvDesc.setText("" + desc);
        }

        // Starts the first load through the list's pull-down refresh instead of calling
        // getGoodsData directly.
        xlv.setPullDownRefresh();


    }

    /**
     * Gives the header grid an explicit height for all of its rows; with one or two items the
     * existing layout params are left as they are.
     */
    private void setGridViewHeight() {


        if (mHotGoodModels.size() > 2) {
            int rowNum;
            // Two columns, so this rounds up, e.g. 5 items give 3 rows.
            rowNum = (mHotGoodModels.size() + 1) / 2;

            float density = ConfigPhone.getDensity(this);
            LinearLayout.LayoutParams lParams;

            // Screens wider than 580 dp get 350 dp per row, others 200 dp, plus 15 dp per row;
            // with density 3 and 1080 px (360 dp), 3 rows give 1800 + 135 = 1935 px. The second
            // term casts density to int first, so density 2.625 counts as 2.
            if (ConfigPhone.getScreenWidth(this) / (density) > 580) {

                lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, (int) (rowNum * density * 350) + (int) density * rowNum * 15);

            } else {

                lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, (int) (rowNum * density * 200) + (int) density * rowNum * 15);
            }
            gvHead.setLayoutParams(lParams);
        }
    }
}
