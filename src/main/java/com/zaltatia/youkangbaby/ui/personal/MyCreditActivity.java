/*
 * Shows the signed-in user's points history as a paged pull-to-refresh list, with the current
 * balance shown in the list's header. A pull-down or load-more gesture calls getCreditData, which
 * requests page index for the user. The reply is posted to the main thread through handler and
 * goes to dealCreditData, which parses it, appends the items to list, updates the balance text and
 * the cached user info, and advances index. The adapter reads the same list object that the
 * activity fills, so each change to list is followed by notifyDataSetChanged. Pages are numbered
 * from 1.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.CreditDetail;
import com.zaltatia.youkangbaby.inter.OnClickListener;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.view.XCreditListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心--积分明细列表
 */
public class MyCreditActivity extends BaseActivity implements View.OnClickListener,XCreditListView.IXListViewListener {
    /**
     * Pull-to-refresh list that calls back onRefresh and onLoadMore on this activity; its header
     * also supplies tvTotal.
     */
    private XCreditListView xlv;
    private MyAdapter adapter;
    /**
     * Shared with the adapter by reference. It is cleared when page 1 arrives and appended to for
     * each later page.
     */
    private List<CreditDetail> list = new ArrayList<>();
    /**
     * Created in onCreate on the main thread; network callbacks post their view updates here.
     */
    private Handler handler;
    private TextView tvTotal;
    private TextView tvTitle;
    /**
     * Balance string from the last successful reply. It is shown in tvTotal and written back into
     * the cached user info.
     */
    private String totalCredit;
    private ImageView ivBack;

    /**
     * Next page number to request. onRefresh resets it to 1, and it is incremented after each
     * reply that parses, so the requests go 1, 2, 3 as the user keeps loading.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_mycredit_list);
        // The handler must exist before any request can start. initView must run before
        // setListener, because it looks up ivBack and xlv.
        initHandler();
        initView();
        setListener();
        xlv.setPullDownRefresh();
        xlv.setPullLoadEnable(false);
    }

    private void initHandler() {
        handler = new Handler();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("积分明细");
        xlv = (XCreditListView) findViewById(R.id.xlv_coupon_);
        // The balance label is taken from the list view itself through getGridView, not looked up
        // in the activity layout.
        tvTotal = xlv.getGridView();
        xlv.setPullDownRefresh();
        xlv.setPullLoadEnable(false);
        adapter = new MyAdapter(this, list);
        adapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(String couponId) {
                getCoupon(couponId);
            }
        });
        xlv.setAdapter(adapter);

        // Shows the cached balance until the first page replies. MyApp.getUserInfo() must be
        // non-null when the screen opens.
        tvTotal.setText("您目前的可用积分："+ MyApp.getUserInfo().getValidScore()+"分");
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
                // Called right after finish so the closing slide animation replaces the default
                // transition.
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging, so dealCreditData sees index 1 and clears the list before
        // adding the new items.
        index = 1;
        getCreditData();
    }

    @Override
    public void onLoadMore() {
        // Keeps index as the last reply left it, which makes this request the next page.
        getCreditData();
    }

    private void getCreditData() {
        String url = HttpTool.GET_MY_CREDIT;
        // GET_MY_CREDIT is a format string that takes the page number and then the user id. For
        // example, index 2 requests page 2. MyApp.user must be set.
        HttpUriRequest req = HttpTool.getHttpUriRequest(String.format(url,index,MyApp.user.getId()), null, null, "post");
        HttpTool.request(this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                // The result is posted to the handler created on the main thread, because
                // dealCreditData touches views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealCreditData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                // Only the loading indicators are stopped. index and list stay as they were, so
                // the next gesture asks for the same page again.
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

    private void dealCreditData(String data) {
        // Page 1 replaces the list. This happens before parsing, so a refresh starts from an empty
        // list even if the response turns out to be an error; the list view is told at once.
        if (index == 1) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        try {
            JSONObject json = new JSONObject(data);
            // getInt and getString throw JSONException when a key is missing or has the wrong
            // type, and control goes to the matching catch below.
            int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            if (returnFlag == 1) {
                totalCredit = json.getString("validScore");
                JSONObject dataObj = json.getJSONObject("data");
                JSONArray items = dataObj.getJSONArray("items");
                int pageNo = dataObj.getInt("pageNo");
                // pageSize and totalCount are only read, not kept. A missing key still throws and
                // ends the parse.
                dataObj.getInt("pageSize");
                int totalPage = dataObj.getInt("totalPage");
                dataObj.getInt("totalCount");
                List<CreditDetail> creditDetails = JsonUtil.fromJsonArray(items.toString(), CreditDetail.class);
                list.addAll(creditDetails);

                // Copies the fresh balance into the cached user info and stores it through
                // ObjectTool.putObject.
                if (MyApp.getUserInfo() != null) {
                    UserInfo info = MyApp.getUserInfo();
                    info.setValidScore(totalCredit + "");
                    ObjectTool.putObject(info);
                }

                // The list is empty here only if no items have arrived at all. The screen then
                // closes with a notice, and index is not advanced on this path.
                if (list.size() < 1) {
                    Toast.makeText(MyCreditActivity.this, "暂无积分", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    return;
                }

                tvTotal.setText("您目前的可用积分："+totalCredit+"分");
                adapter.notifyDataSetChanged();
                // Load-more stays on only while pages remain. For example, pageNo 2 of totalPage 3
                // enables it, and pageNo 3 of 3 turns it off.
                if (pageNo >= totalPage) {
                    xlv.setPullLoadEnable(false);
                } else {
                    xlv.setPullLoadEnable(true);
                }
            } else {
                Toast.makeText(MyCreditActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
            }
            xlv.stopRefresh();
            xlv.stopLoadMore();
            // Runs both for success and for a returnFlag other than 1, but not when parsing
            // throws.
            index++;
        } catch (JSONException e) {
            e.printStackTrace();
            xlv.stopRefresh();
            xlv.stopLoadMore();
        } catch (Exception e) {
            // Other exceptions are only logged; the indicators are not stopped on this path.
            e.printStackTrace();
        }
    }

    /**
     * Sends the user id and the coupon id inside one JSON-like string in the params field. The
     * reply goes through dealCreditData.
     */
    private void getCoupon(String couponId) {
        String url = HttpTool.GET_COUPON;
        HashMap<String, Object> params = new HashMap<>();
        params.put("params", "{userInfo:'" + MyApp.user.getId() + "',couponId:'" + couponId + "'}");
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, params, "post");
        HttpTool.request(this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealCreditData(data);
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

    /**
     * Adapter over the activity's list. It reads the list live, so it shows changes once
     * notifyDataSetChanged is called.
     */
    private class MyAdapter extends BaseAdapter {
        private List<CreditDetail> list;
        private Context mContext;

        private com.zaltatia.youkangbaby.inter.OnClickListener onClickListener;

        public void setOnClickListener(com.zaltatia.youkangbaby.inter.OnClickListener l) {
            onClickListener = l;
        }

        public MyAdapter(Context context,List<CreditDetail> list) {
            this.list = list;
            mContext = context;
        }

        /**
         * Replaces the list reference and redraws the rows.
         */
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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CreditDetail item = list.get(position);
            HolderView hv;
            // Rows are recycled: a row is inflated, and its views cached in a HolderView tag, only
            // when the list view passes no old row.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_list_mycredit_detail, parent, false);
                hv = new HolderView();

                hv.tvDate = (TextView) view.findViewById(R.id.tv_xlvItemHuoDong_date);
                hv.tvType = (TextView) view.findViewById(R.id.tv_xlvItemHuoDong_type);

                view.setTag(hv);
            } else {
                hv = (HolderView) view.getTag();
            }

            String remarkString = "";

            // Maps the from code to a source label, and any unknown code leaves the label empty. A
            // switch on a String throws NullPointerException if from is null.
            switch (item.from) {
                case "1":
                    remarkString = "注册";
                    break;
                case "2":
                    remarkString = "签到";
                    break;
                case "3":
                    remarkString = "分享";
                    break;
                case "4":
                    remarkString = "评论";
                    break;
                case "5":
                    remarkString = "购买商品";
                    break;

            }

            // type is turned into text before the compare. For example, from "2", type 1 and score
            // 5 give 签到获得积分   +5, while type 2 shows a minus sign instead.
            String typeInt = item.type + "";

            if ("1".equals(typeInt)) {
                remarkString += "获得积分   +" + item.score;
            } else if ("2".equals(typeInt)) {
                remarkString += "消耗积分   -" + item.score;
            }
            // tvDate shows the description and tvType shows the time, the reverse of what their
            // names suggest.
            hv.tvDate.setText(remarkString);
            hv.tvType.setText(item.coltime);

            return view;
        }

        private class HolderView {
            private TextView tvDate;
            private TextView tvType;

        }
    }
}
