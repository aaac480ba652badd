/*
 * Shows the signed-in user's coupons in a paged pull-to-refresh list. When opened with the
 * "select" extra, it lets the user pick one coupon to hand back to the caller. Refreshes and
 * load-mores both go through getMyCouponsData, whose response is handed to dealCouponData on the
 * main thread. index is the page counter they share: onRefresh resets it to 1, and each handled
 * response advances it. The activity's list field is the same object the adapter draws, so
 * dealCouponData appends to it and then asks the adapter to redraw. In select mode, the order
 * total from the "total" extra decides which coupons can be picked and which are drawn as
 * unusable.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.CouponInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

    private ImageView ivBack;// 返回键
    private TextView tvTitle;// title
    private XListView xlv;
    private Handler handler;
    private List<CouponInfo> list = new ArrayList<>();
    private MyAdapter adapter;
    // true：表示从未使用优惠券页面过来 false :表示从我的优惠券列表页面过来
    private boolean isCanSelect;
    /**
     * Order total from the "total" extra; it stays 0 when not in select mode, and is compared with
     * each coupon's standard threshold.
     */
    private float totalMoney;

    /**
     * Page number sent with the next request; 1 means the next response replaces the list instead
     * of extending it.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_coupon_list);
        // The extras must be read before initView, because the adapter receives totalMoney when it
        // is constructed and keeps that value.
        Intent intent = getIntent();
        isCanSelect = intent.getBooleanExtra("select", false);
        if (isCanSelect) {
            totalMoney = intent.getFloatExtra("total", 0);
        }
        initHandler();
        initView();
        setListener();

        // This runs after setListener, so the list already reports to this activity's onRefresh
        // and onLoadMore; getMyCouponsData is reached only through those two callbacks.
        xlv.setPullDownRefresh();
        xlv.setPullLoadEnable(false);
    }

    private void initHandler() {
        handler = new Handler();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("我的优惠券");
        xlv = (XListView) findViewById(R.id.xlv_coupon_);
        xlv.setPullDownRefresh();
        xlv.setPullLoadEnable(false);
        // The adapter is given the same list object that dealCouponData later clears and fills.
        adapter = new MyAdapter(list, totalMoney);
        xlv.setAdapter(adapter);
        xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isCanSelect) {
                    // Row positions are one ahead of list indexes, so position 1 maps to
                    // list.get(0). A coupon is returned only if its standard does not exceed the
                    // order total: with a total of 80, a coupon whose standard is 100 is ignored
                    // and the screen stays open, while one with standard 80 is sent back as the
                    // "info" extra with RESULT_OK.
                    if (list.get(position - 1).coupon.standard <= totalMoney) {
                        CouponInfo cou = list.get(position - 1);
                        Intent intent = new Intent();
                        intent.putExtra("info", cou);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);

                    }
                }
            }
        });
    }

    private void setListener() {
        ivBack.setOnClickListener(this);
        xlv.setXListViewListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRefresh() {
        // index 1 tells dealCouponData to clear the list before it stores the new page.
        index = 1;
        getMyCouponsData();
    }

    @Override
    public void onLoadMore() {
        // The request sends index as the page number, so a load-more asks for the next page. Load-more
        // stays off unless the response reports more pages.
        getMyCouponsData();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key plays the same slide animation as the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Renders coupons from the shared list; its standard field holds the order total passed in at
     * construction, not a per-coupon value.
     */
    private class MyAdapter extends BaseAdapter {
        private List<CouponInfo> list;
        private float standard = 0;

        public MyAdapter(List<CouponInfo> list, float standard) {
            super();
            this.list = list;
            this.standard = standard;
        }

        /**
         * Replaces the adapter's list reference. The activity appends each response to its own
         * list, so the two lists stay the same object.
         */
        public void refresh(List<CouponInfo> list) {
            this.list = list;
            System.out.println(list.size());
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
        public View getView(int position, View convertView, ViewGroup parent) {

            HolderView hv;
            CouponInfo item = list.get(position);
            // New rows are inflated once and their views cached in a HolderView tag; recycled rows
            // reuse the cached views instead of looking them up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_list_coupon, parent, false);
                hv = new HolderView();
                hv.tvDate = (TextView) convertView
                        .findViewById(R.id.tv_xlvItemHuoDong_date);
                hv.tvType = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_type);
                hv.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
                hv.tvTj = (TextView) convertView.findViewById(R.id.tv_tj);
                hv.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.iv_xlvItemHuoDong_);

                convertView.setTag(hv);
            } else {
                hv = (HolderView) convertView.getTag();
            }

            hv.tvDate.setText(item.coupon.name);
            hv.tvType.setText(item.coupon.desc);
            hv.tvPrice.setText("¥" + item.coupon.value);
            hv.tvTj.setText("满" + item.coupon.standard + "使用");
            // In select mode the background follows the same rule as the click handler: a coupon
            // is drawn as unusable exactly when its standard is above the total. For example, with
            // a total of 99.5, standard 100 is grey and cannot be picked, while standard 99.5 is
            // drawn normally and can be picked.
            if (isCanSelect) {

                if (standard < item.coupon.standard) {
                    hv.mLinearLayout.setBackgroundResource(R.drawable.cantusecoupon);
                } else {
                    hv.mLinearLayout.setBackgroundResource(R.drawable.couponvalue);
                }

            } else {
                hv.mLinearLayout.setBackgroundResource(R.drawable.couponvalue);
            }


            return convertView;
        }

        private class HolderView {
            private TextView tvDate;
            private TextView tvType;
            private TextView tvPrice;
            private TextView tvTj;
            private LinearLayout mLinearLayout;
            private ImageView ivLogo;
        }

    }

    /**
     * 获取个人优惠卷信息
     */
    private void getMyCouponsData() {
        String url = HttpTool.MY_COUPON_LIST;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The filter is sent as hand-built JSON text inside the single "params" form field. The
        // user id is inserted as a string, statuses is fixed to "1,2" and pageNo is index.
        params.put("params", "{userInfo:'" + MyApp.user.getId() + "',statuses:'1,2',pageNo:'" + index + "'}");
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, params, "post");
        // Both callbacks post through handler, which was created on the main thread in onCreate,
        // so the list and views are touched there whatever thread HttpTool calls back on. A
        // failure only stops the indicators; index and the list stay as they were.
        HttpTool.request(this, req, new ResultInterface() {

            @Override
            public void success(final String data) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dealCouponData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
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

    private void dealCouponData(String data) {
        // A first-page response clears the list before parsing, so if that response then fails to
        // parse, the list stays empty.
        if (index == 1) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        try {
            JSONObject json = new JSONObject(data);
            // The response must hold returnFlag and returnMsg, and on flag 1 a returnList object
            // with items, pageNo, pageSize, totalPage and totalCount. getInt, getString and
            // getJSONObject throw JSONException for a missing key, which the catch below handles.
            int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            if (returnFlag == 1) {
                JSONObject returnListObj = json.getJSONObject("returnList");
                JSONArray returnList = returnListObj.getJSONArray("items");

                int pageNo = returnListObj.getInt("pageNo");
                int pageSize = returnListObj.getInt("pageSize");
                int totalPage = returnListObj.getInt("totalPage");
                int totalCount = returnListObj.getInt("totalCount");
                List<CouponInfo> couponInfos = new ArrayList<CouponInfo>();
                couponInfos = JsonUtil.fromJsonArray(returnList.toString(),
                        CouponInfo.class);
                // The parsed page is appended to the field, so earlier pages stay and the adapter
                // keeps sharing it.
                list.addAll(couponInfos);
                // An empty list after appending means there are no coupons at all; the screen
                // shows a toast and closes, returning before the indicators are stopped or index
                // advances.
                if (list.size() < 1) {
                    Toast.makeText(this, "暂无优惠券", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                    return;
                }
                adapter.refresh(list);


                // Load-more is on only while pages remain: pageNo 2 of totalPage 3 enables it, and
                // pageNo 3 of 3 disables it.
                if (pageNo >= totalPage) {
                    xlv.setPullLoadEnable(false);
                } else {
                    xlv.setPullLoadEnable(true);
                }
            } else {
                // Any other flag shows the server's message; the steps below still stop the
                // indicators and advance index.
                Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
            }

            xlv.stopRefresh();
            xlv.stopLoadMore();
            // Parse errors jump past this line, so index does not advance; the catch stops the
            // refresh indicator.
            index++;
        } catch (JSONException e) {

            e.printStackTrace();
            xlv.stopRefresh();
            xlv.stopLoadMore();
        } catch (Exception e) {
            e.printStackTrace();
            xlv.stopRefresh();
            xlv.stopLoadMore();
        }

    }
}
