/*
 * Shows the user's favourite goods as a paged pull-to-refresh list and opens a product's detail
 * screen when a row is tapped. Gestures call getFavoriteData, which requests page index. The reply
 * is posted to the main thread and handled by dealFavoriteData, which fills list, updates the
 * paging state and advances index. A tap takes the commodity id of the tapped favourite and passes
 * it to getShangpinInfoData; when the server returns the product, GoodsDetailActivity starts with
 * it. The adapter shares list with the activity by reference.
 */
package com.zaltatia.youkangbaby.ui.personal;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.FavoriteInfo;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.inter.OnClickListener;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心--我的收藏列表
 */
public class MyFavoriteActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {
    private XListView xlv;
    private MyAdapter adapter;
    /**
     * Shared with the adapter, and the row-click handler also indexes into it, so it must match
     * what the list view shows.
     */
    private List<FavoriteInfo> list = new ArrayList<>();
    private Handler handler;
    private TextView tvTitle;
    private ImageView ivBack;

    /**
     * Next page to request. It is reset to 1 on refresh and incremented after each reply that
     * parses.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Uses the coupon list layout, which is why the list view's id is xlv_coupon_.
        setContentView(R.layout.activity_coupon_list);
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
        tvTitle.setText("我的收藏");
        xlv = (XListView) findViewById(R.id.xlv_coupon_);
        xlv.setPullDownRefresh();
        xlv.setPullLoadEnable(false);
        adapter = new MyAdapter(list);
        adapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(String couponId) {
                getCoupon(couponId);
            }
        });
        xlv.setAdapter(adapter);
        // A tap does not open the favourite directly. It first asks the server for the product,
        // and the detail screen opens only when that lookup returns one.
        xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // position is offset by the list header
                getShangpinInfoData(list.get(i-1).commodity.id);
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
                finish();
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging from page 1, so dealFavoriteData clears the old rows first.
        index = 1;
        getFavoriteData();
    }

    @Override
    public void onLoadMore() {
        // Keeps index as the last reply left it, so this fetches the next page.
        getFavoriteData();
    }

    private void getFavoriteData() {
        String url = HttpTool.GET_MY_FAVORITE;
        // The URL template takes the page number and then the user id. The same user id is also
        // sent in the params body.
        url = String.format(url,index,MyApp.user.getId());
        HashMap<String, Object> params = new HashMap<>();
        params.put("params", "{userId:'" + MyApp.user.getId() +"'}");
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, params, "post");
        HttpTool.request(this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                // The result is posted to the main-thread handler because dealFavoriteData updates
                // views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealFavoriteData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                // On failure only the indicators stop; index stays put, so the next gesture asks
                // for the same page again.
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

    private void dealFavoriteData(String data) {
        // Page 1 clears the list before parsing, so a refresh never mixes in old pages; the list
        // view is told at once.
        if (index == 1) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        try {
            JSONObject json = new JSONObject(data);
            // A missing key or wrong type throws JSONException, which ends the parse in the catch
            // below.
            int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            if (returnFlag == 1) {
                // In this reply the page object sits under returnList, and the items array is
                // inside it.
                JSONObject dataObj = json.getJSONObject("returnList");
                JSONArray returnList = dataObj.getJSONArray("items");
                int pageNo = dataObj.getInt("pageNo");
                dataObj.getInt("pageSize");
                int totalPage = dataObj.getInt("totalPage");
                dataObj.getInt("totalCount");
                List<FavoriteInfo> favoriteInfos = JsonUtil.fromJsonArray(returnList.toString(), FavoriteInfo.class);
                list.addAll(favoriteInfos);
                // The list can be empty here only if every page loaded so far, this one included,
                // had no items. The screen then closes with a notice and index is not advanced.
                if (list.size() < 1) {
                    Toast.makeText(MyFavoriteActivity.this, "暂无收藏的商品", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    return;
                }
                // Passes the same list object the adapter already holds, so this only triggers a
                // redraw.
                adapter.refresh(list);
                // Load-more is offered only while pages remain. For example, pageNo 1 of totalPage
                // 2 enables it, and pageNo 2 of 2 disables it.
                if (pageNo >= totalPage) {
                    xlv.setPullLoadEnable(false);
                } else {
                    xlv.setPullLoadEnable(true);
                }
            } else {
                Toast.makeText(MyFavoriteActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
            }
            xlv.stopRefresh();
            xlv.stopLoadMore();
            // Advanced after both success and a server error message, but not when parsing throws.
            index++;
        } catch (JSONException e) {
            e.printStackTrace();
            xlv.stopRefresh();
            xlv.stopLoadMore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the slide animation, and the event is still passed
        // to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the user and coupon ids as one JSON-like params string. The reply is handled by
     * dealFavoriteData.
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
                        dealFavoriteData(data);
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
     * Adds commodity.id, and userId when logged in, by plain string concatenation to
     * POST_SEARCH_SHANG_PING. The constant must therefore end where a query parameter can follow.
     */
    private void getShangpinInfoData(String goodid) {
        String url = HttpTool.POST_SEARCH_SHANG_PING;
        url += "commodity.id=" + goodid;
        if (MyApp.isLogin) {
            url += "&userId=" + MyApp.getUserInfo().getId();
        }
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, null, "post");
        HttpTool.request(this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealShangpinInfoData(data);
                    }
                });
            }

            // A failed lookup shows nothing and changes no state.
            @Override
            public void failed(int errorCode, String errorMsg) {
            }
        });
    }

    private void dealShangpinInfoData(String data) {
        Out.println("data:" + data);
        try {
            JSONObject json = new JSONObject(data);
            int returnFlag = json.getInt("returnFlag");
            String returnMsg = json.getString("returnMsg");
            if (returnFlag == 1) {
                // Here returnList is an array of products, and only the first one is passed on.
                JSONArray returnList = json.getJSONArray("returnList");
                List<ShangChengInfo> infos = JsonUtil.fromJsonArray(returnList.toString(), ShangChengInfo.class);
                if (infos != null && infos.size() > 0) {
                    Intent good = new Intent(MyFavoriteActivity.this, GoodsDetailActivity.class);
                    // putExtra only accepts this object if ShangChengInfo is Serializable or
                    // Parcelable.
                    good.putExtra("info", infos.get(0));
                    startActivity(good);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    ToastUtils.showMsg("商品不存在");
                }

            } else {
                Toast.makeText(MyFavoriteActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the activity's favourites list, which it reads live by reference.
     */
    private class MyAdapter extends BaseAdapter {
        private List<FavoriteInfo> list;

        private com.zaltatia.youkangbaby.inter.OnClickListener onClickListener;

        public void setOnClickListener(com.zaltatia.youkangbaby.inter.OnClickListener l) {
            onClickListener = l;
        }

        public MyAdapter(List<FavoriteInfo> list) {
            this.list = list;
        }

        public void refresh(List<FavoriteInfo> list) {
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
        public View getView(int position, View view, ViewGroup parent) {
            // Each row reads item.commodity, so every favourite must carry a commodity object.
            FavoriteInfo item = list.get(position);
            HolderView hv;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_myfavorite, parent, false);
                hv = new HolderView();

                hv.tvDate = (TextView) view.findViewById(R.id.tv_xlvItemHuoDong_date);
                hv.tvType = (TextView) view.findViewById(R.id.tv_xlvItemHuoDong_type);
                hv.tvOriginalPrice = (TextView) view.findViewById(R.id.tv_yuanjia);
                hv.ivLogo = (ImageView) view.findViewById(R.id.iv_xlvItemHuoDong_);

                view.setTag(hv);
            } else {
                hv = (HolderView) view.getTag();
            }

            // tvDate shows the product name and tvType shows the current price.
            hv.tvDate.setText(item.commodity.name);
            hv.tvType.setText("¥" + item.commodity.price);
            hv.tvOriginalPrice.setText("原价：¥" + item.commodity.originalPrice);
            // The strike-through is set on every bind, so recycled rows keep it.
            hv.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            // Loads the logo URL into the recycled image view through ImageUtil.
            ImageUtil.DisplayImage(item.commodity.logo, hv.ivLogo);

            return view;
        }

        private class HolderView {
            private TextView tvDate;
            private TextView tvType;
            private TextView tvOriginalPrice;
            private ImageView ivLogo;
        }
    }
}
