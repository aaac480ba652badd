/*
 * Shows the mall tab: a header with an auto-cycling banner pager, four promotion slots, an
 * overseas-shopping image and shortcut buttons, above a paged list of hot items with
 * pull-to-refresh and load-more. The data lives in static lists on MainActivity, which the two
 * adapters wrap directly, so a fragment created later shows earlier results at once without a new
 * request. A refresh resets the page index to 1, clears and refills every list from one response,
 * then increments the index. Each load-more fetches the page at the current index, appends its
 * items and increments the index again. Network callbacks and a 3-second timer reach the views
 * through one Handler, and the timer runs only between onResume and onPause.
 */
package com.zaltatia.youkangbaby.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.BusinessInfo;
import com.zaltatia.youkangbaby.common.HotInfo;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.HttpUtil;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.BusinessInfoActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.CouponListActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.CreditSquareListActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodCateListActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.MyCouponActivity;
import com.zaltatia.youkangbaby.ui.shangcheng.ShangPinListViewActivity;
import com.zaltatia.youkangbaby.ui.zixun.ZiXunInfoActivity;
import com.zaltatia.youkangbaby.view.TiShiView;
import com.zaltatia.youkangbaby.view.XShangChengListView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShangChengFragment extends Fragment implements View.OnClickListener,
        XShangChengListView.IXListViewListener {

    /**
     * Views taken from the list's header in initView. They are null until onViewCreated has run,
     * so every other method here assumes initView came first.
     */
    private LinearLayout llSearch,mPro1,mPro2,mPro3,mPro4;
    private XShangChengListView xsclv;
    private View viewHead;
    private ViewPager vp;
    private TiShiView tsv;
    private ImageView mProIv1,mProIv2,mProIv3,mProIv4;
    private MylistViewAdapter adapterListView;
    private MyPageViewAdapter adapterViewPager;
    private LinearLayout mCreditExchange, mMyCoupon, mClientService, mCate;
    /**
     * Shared by the credit-exchange and search click handlers; each click overwrites it with a new
     * Intent before starting it.
     */
    private Intent intent;
    /**
     * The first entry of the "overseas" array from the latest full parse. It is null on a fresh
     * fragment until a parse finds a non-empty array, and while null its image stays blank and
     * clicks on it do nothing.
     */
    private HotInfo haiWaiGou;
    /**
     * Passed as the "id" extra when opening the credit-exchange list. It is replaced only when a
     * full response contains an "integralId" key; otherwise the earlier value stays.
     */
    private String integralId = "";
    /**
     * Token sent to the IM connect call. It is overwritten only when the logged-in user info
     * carries a token, so otherwise the value from an earlier call is reused.
     */
    String Token = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Out.println("ShangChengFragment.onCreateView...");
        // The inflated view is returned without further setup; binding and listeners wait for
        // onViewCreated, which gets this same view.
        View view = inflater.inflate(R.layout.fragment_shangcheng, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Out.println("ShangChengFragment.onViewCreated...1");
        initView(view);
        setListener();
        // Because the lists are static, they may already hold data from an earlier instance. When
        // they are empty, a pull-down refresh is started and the header stays hidden until a parse
        // succeeds. Otherwise the header is shown at once and the indicator count is set from the
        // stored banners.
        if (MainActivity.listHot.size() < 1) {
            xsclv.setPullDownRefresh();
            viewHead.setVisibility(View.GONE);
        } else {
            setGridViewHeight();
            viewHead.setVisibility(View.VISIBLE);
        }
        Out.println("ShangChengFragment.onViewCreated...2");
    }

    private void getRYConnect() {

        // Both checks are needed: a missing user or a missing token leaves the field unchanged
        // instead of failing on null.
        if(MyApp.getUserInfo() != null && MyApp.getUserInfo().getRongToken() != null){
            Token = MyApp.getUserInfo().getRongToken();
        }

        Out.println("ShangChengFragment.getRYConnect.start...");

        // Connecting is asynchronous, and the chat is opened only from onSuccess. A wrong token or
        // any other error is only logged, so the user sees nothing happen.
        RongIM.connect(Token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                Out.println("——onTokenIncorrect—-");
            }

            @Override
            public void onSuccess(String s) {
                Out.println("——onSuccess—-" + s);

                chart();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Out.println("——onError—-" + errorCode);
            }

        });
        Out.println("ShangChengFragment.getRYConnect.end...");
    }

    /**
     * Registers image and camera pickers as the input extensions for customer-service
     * conversations, then opens the customer-service chat titled "客服". If the IM instance is null,
     * nothing is opened.
     */
    private void chart(){
        if (RongIM.getInstance() != null) {
            InputProvider.ExtendProvider[] provider = {
                    new ImageInputProvider(RongContext.getInstance()),
                    new CameraInputProvider(RongContext.getInstance())
            };
            RongIM.getInstance().resetInputExtensionProvider(Conversation.ConversationType.CUSTOMER_SERVICE, provider);

            RongIM.getInstance().startCustomerServiceChat(getActivity(), "YOUR_CUSTOMER_SERVICE_ID", "客服");

            getActivity().overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
    }

    private void initView(View v) {
        llSearch = (LinearLayout) v
                .findViewById(R.id.ll_fragmentShangCheng_search);
        xsclv = (XShangChengListView) v.findViewById(R.id.xsclv_shangcheng_);
        // The overseas image is set to half the screen width in height, so a 1080-pixel-wide
        // screen gives it a height of 540 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ConfigPhone.getScreenWidth(getActivity()) / 2);
        xsclv.ivHaiWaiGou.setLayoutParams(params);
        viewHead = xsclv.getHead();
        vp = xsclv.getViewPager();
        tsv = xsclv.getTiShiView();
        mPro1 = xsclv.getPro1();
        mPro2 = xsclv.getPro2();
        mPro3 = xsclv.getPro3();
        mPro4 = xsclv.getPro4();
        mProIv1 = xsclv.getProIv1();
        mProIv2 = xsclv.getProIv2();
        mProIv3 = xsclv.getProIv3();
        mProIv4 = xsclv.getProIv4();
        // Fills the promotion slots from the stored list straight away, so a recreated fragment
        // shows them before any request.
        setPromotion();
        mCreditExchange = xsclv.getCreditExchange();
        mMyCoupon = xsclv.getMyCoupon();
        mClientService = xsclv.getClientService();
        mCate = xsclv.getCate();
        // haiWaiGou is an instance field, so on a new fragment this shows nothing until a full
        // response is parsed.
        setHaiWaiGouData();
        xsclv.setPullRefreshEnable(true);
        // Load-more follows the static flag set by the last full parse, which keeps the state from
        // before the view was recreated.
        xsclv.setPullLoadEnable(MainActivity.isLoadShangCheng);
        // Both adapters hold the same static list objects that the parsers clear and fill, so
        // notifyDataSetChanged is enough to show new data.
        adapterViewPager = new MyPageViewAdapter(MainActivity.listViewPager);
        vp.setAdapter(adapterViewPager);
        adapterListView = new MylistViewAdapter(MainActivity.listHot);
        xsclv.setAdapter(adapterListView);
    }

    private void setListener() {
        llSearch.setOnClickListener(this);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The indicator index is the page position modulo the banner count. With 3
                // banners, page 4 lights dot 1.
                tsv.setIndex(position % MainActivity.listViewPager.size());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 积分兑换
        mCreditExchange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), CreditSquareListActivity.class);
                intent.putExtra("name", "积分商品");
                // Type 4 together with the id from the last full parse selects the credit-goods
                // listing in the opened screen.
                intent.putExtra("id", integralId);
                intent.putExtra("type", 4);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        });

        // 我的优惠券
        mMyCoupon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Coupons and customer service need a logged-in user. Otherwise the login screen
                // opens inside PersonalActivity, which receives the LoginFragment class under its
                // own class name, and it is started with request code 1.
                if (MyApp.isLogin) {
                    Intent home_my_coupon = new Intent(getActivity(),
                            MyCouponActivity.class);
                    startActivity(home_my_coupon);
                    getActivity().overridePendingTransition(
                            R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    Intent login = new Intent(getActivity(),
                            PersonalActivity.class);
                    login.putExtra(PersonalActivity.class.getName(),
                            LoginFragment.class);
                    startActivityForResult(login, 1);
                }
            }
        });


        //客服服务
        mClientService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MyApp.isLogin) {
                    getRYConnect();
                } else {
                    Intent login = new Intent(getActivity(),
                            PersonalActivity.class);
                    login.putExtra(PersonalActivity.class.getName(),
                            LoginFragment.class);
                    startActivityForResult(login, 1);
                }
            }
        });

        // 商品分类
        mCate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent cate = new Intent(getActivity(),
                        GoodCateListActivity.class);
                startActivity(cate);
                getActivity().overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        });
        //海外购
        xsclv.ivHaiWaiGou.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before any parse has filled haiWaiGou the click is ignored. Type 2 tells the
                // business screen the entry came from the overseas image.
                if (haiWaiGou != null) {
                    Intent business = new Intent(getActivity(),
                            BusinessInfoActivity.class);
                    business.putExtra("id", haiWaiGou.id);
                    business.putExtra("name", haiWaiGou.name);
                    business.putExtra("type", 2);
                    startActivity(business);
                    getActivity().overridePendingTransition(
                            R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        });


        //促销商品
        mPro1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The four slots map to promotion indexes 0 to 3 in order, the same order
                // setPromotion uses to fill their images.
                clickCuXiaoShangPin(0);
            }
        });
        mPro2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickCuXiaoShangPin(1);
            }
        });
        mPro3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickCuXiaoShangPin(2);
            }
        });
        mPro4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickCuXiaoShangPin(3);
            }
        });

        //热区
        xsclv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The code treats the first two list positions as rows ahead of the hot items, so
                // hot item i sits at position i + 2. For example, a tap at position 5 opens
                // listHot item 3, and taps on positions 0 and 1 are ignored.
                if (position > 1) {
                    Intent intent = new Intent(getActivity(),
                            CreditSquareListActivity.class);
                    HotInfo info = MainActivity.listHot.get(position - 2);
                    BusinessInfo businessInfo = new BusinessInfo();
                    intent.putExtra("name", info.name);
                    intent.putExtra("pic", info.picture);
                    intent.putExtra("desc", "");
                    intent.putExtra("id", info.id);
                    // Type 3 marks a hot-zone entry. Name, picture and id come from the hot item,
                    // and the description is sent empty.
                    intent.putExtra("type", 3);
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        });
        // Must be registered for onRefresh and onLoadMore to be called on this fragment.
        xsclv.setXListViewListener(this);
    }

    private void clickCuXiaoShangPin(int position){
        // The position is 0 to 3; a slot without a promotion (fewer than four loaded) does nothing.
        if (position >= MainActivity.listPromotions.size()) {
            return;
        }
        HotInfo info = MainActivity.listPromotions.get(position);
        Intent intent = new Intent(getActivity(), BusinessInfoActivity.class);
        intent.putExtra("id", info.id);
        intent.putExtra("name", info.name);
        // Type 0 marks a promotion entry, as opposed to 2 for the overseas image and 3 for hot
        // items.
        intent.putExtra("type", 0);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_fragmentShangCheng_search:
                intent = new Intent(getActivity(), ShangPinListViewActivity.class);
                // Opens the goods list in search mode, with points-only goods turned off.
                intent.putExtra("isSearch", true);
                intent.putExtra("isPoints", false);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
                break;
            default:
                break;
        }
    }

    private void setHaiWaiGouData() {
        if (haiWaiGou != null) {
            // The picture field holds a path relative to the fixed server prefix; the full URL is
            // the prefix followed by that path.
            String pic = "http://203.0.113.10/" + haiWaiGou.picture;
            ImageLoader.getInstance().displayImage(
                    pic,
                    xsclv.ivHaiWaiGou,
                    MyApp.getImageOptions(R.drawable.iv_item));
        }
    }

    private void setGridViewHeight() {
        // The banner indicator gets one dot per stored banner and must be updated whenever the
        // banner list changes.
        tsv.setNum(MainActivity.listViewPager.size());
        if (MainActivity.listPromotions.size() > 4) {
            int row = (MainActivity.listPromotions.size() + 3) / 4;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (row * 90 * ConfigPhone
                    .getDensity(getActivity())));
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes the following full request start paging over. The parse then raises
        // the index to 2, so the next load-more asks for page 2.
        MainActivity.indexShangCheng = 1;
        getShangChengData();
    }

    @Override
    public void onLoadMore() {
        // Asks for the page at the current index and appends it; the full lists are not cleared on
        // this path.
        getHotData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void setPromotion(){
        if(MainActivity.listPromotions != null && MainActivity.listPromotions.size() > 0){
            // Only indexes 0 to 3 have a slot; any later promotions are skipped by the switch.
            // With fewer than four, the remaining slots keep whatever image they already had.
            for(int i=0; i<MainActivity.listPromotions.size(); i++){
                HotInfo info = MainActivity.listPromotions.get(i);
                switch (i){
                    case 0:
                        ImageUtil.DisplayImage("http://203.0.113.10/" + info.picture, mProIv1);
                        break;
                    case 1:
                        ImageUtil.DisplayImage("http://203.0.113.10/" + info.picture, mProIv2);
                        break;
                    case 2:
                        ImageUtil.DisplayImage("http://203.0.113.10/" + info.picture, mProIv3);
                        break;
                    case 3:
                        ImageUtil.DisplayImage("http://203.0.113.10/" + info.picture, mProIv4);
                        break;
                }
            }
        }
    }

    /**
     * Gates the timer task. onPause sets it to false before the next tick could post, and onResume
     * sets it back to true.
     */
    private boolean isScrool = false;

    private Timer timer;

    /**
     * Views may only be touched on the thread that owns them, so background work and the timer
     * send messages or runnables here instead. It is created as a field initializer, so it is tied
     * to the looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Out.println("ShangChengFragment.what:"+msg.what);
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    int len = MainActivity.listViewPager.size();
                    if (len > 0) {
                        int index = vp.getCurrentItem();
                        // Advances one banner and wraps round: with 3 banners, item 2 goes to 0.
                        // The length check skips the step while the list is empty.
                        index = (index + 1) % len;
                        vp.setCurrentItem(index);
                    }
                    break;
                case 100:
                    // Message 100 refreshes both the pager and the hot list from the static lists.
                    adapterViewPager.notifyDataSetChanged();
                    adapterListView.notifyDataSetChanged();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ShangChengFragment");
        isScrool = true;
        // A new Timer is made on each resume, first firing after 3 seconds and then every 3
        // seconds. Its task runs on the timer's own thread, so it only posts message 1 to the
        // handler.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (isScrool) {
                    handler.sendEmptyMessage(1);
                }
            }
        }, 3000, 3000);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ShangChengFragment");
        // Cancelling here stops the timer created in the matching onResume. Without it, every
        // resume would add another timer and the banners would advance faster.
        timer.cancel();
        isScrool = false;
    }

    private void getShangChengData() {
        String url = HttpTool.GET_SHANG_CHENG;
        HttpUtil.post(url, null, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                dealShangChengData(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // After a short delay, both spinners stop and load-more is turned off while
                // pull-to-refresh stays on, so the user can only retry from the top.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        xsclv.stopRefresh();
                        xsclv.stopLoadMore();
                        xsclv.setPullLoadEnable(false);
                        xsclv.setPullRefreshEnable(true);
                    }
                }, 100);
            }
        });
    }

    /**
     * Expects one object with "banners", "overseas", "promotions" and a "hot" object holding
     * "pageNo", "totalPage" and "returnList", plus an optional "integralId". A missing required
     * key throws JSONException.
     */
    private void dealShangChengData(String data) {
        Out.println("data:" + data);
        // The shared static lists are emptied before parsing. If parsing fails partway through,
        // they keep only what was added before the failure, and the catch shows them so.
        MainActivity.listHot.clear();
        MainActivity.listViewPager.clear();
        MainActivity.listPromotions.clear();

        try {
            JSONObject json = new JSONObject(data);
            // banners
            JSONArray banners = json.getJSONArray("banners");
            int lenBanner = banners.length();
            for (int i = 0; i < lenBanner; i++) {
                JSONObject item = banners.getJSONObject(i);
                ShangChengInfo info = new ShangChengInfo();
                info.id = item.getString("id");
                info.url = item.getString("url");
                info.bannerType = item.getString("bannerType");
                // The content field is optional. It is read only when the item has a "content"
                // key; otherwise info.content keeps its default.
                if(item.has("content")) {
                    info.content = item.getString("content");
                }
                info.picture = item.getString("picture");
                MainActivity.listViewPager.add(info);
            }
            // 海外购
            JSONArray overseas = json.getJSONArray("overseas");
            int len = overseas.length();
            if (len > 0) {
                JSONObject item = overseas.getJSONObject(0);
                haiWaiGou = new HotInfo();
                haiWaiGou.id = item.getString("id");
                haiWaiGou.name = item.getString("name");
                haiWaiGou.picture = item.getString("picture");
                Out.println("海外购.id:" + haiWaiGou.id + "  name:"
                        + haiWaiGou.name + "  pic:" + haiWaiGou.picture);
            }
            // promotions
            JSONArray promotions = json.getJSONArray("promotions");
            int lenpro = promotions.length();
            for (int i = 0; i < lenpro; i++) {
                JSONObject item = promotions.getJSONObject(i);
                HotInfo info = new HotInfo();
                info.id = item.getString("id");
                info.name = item.getString("name");
                info.picture = item.getString("picture");
                MainActivity.listPromotions.add(info);
            }
            // hot
            JSONObject hot = json.getJSONObject("hot");
            int pageNo = hot.getInt("pageNo");// 当前第几页
            int totalPage = hot.getInt("totalPage");// 总页数
            JSONArray returnList = hot.getJSONArray("returnList");
            len = returnList.length();
            for (int i = 0; i < len; i++) {
                HotInfo info = new HotInfo();
                JSONObject item = returnList.getJSONObject(i);
                info.id = item.getString("id");
                info.name = item.getString("name");
                info.picture = item.getString("picture");
                MainActivity.listHot.add(info);
            }
            // get(...).toString() accepts the id whether the server sends it as a number or a
            // string.
            if(json.has("integralId")){
                integralId = json.get("integralId").toString();
            }
            // Load-more stays on only while pages remain: pageNo 1 of totalPage 3 keeps it on,
            // while pageNo 3 of 3 turns it off. The static flag carries this state over to the
            // next view that is created.
            if (pageNo >= totalPage) {
                xsclv.setPullLoadEnable(false);
                MainActivity.isLoadShangCheng = false;
            } else {
                xsclv.setPullLoadEnable(true);
                MainActivity.isLoadShangCheng = true;
            }
            xsclv.stopRefresh();
            xsclv.stopLoadMore();
            // Moves the index to the next page to be loaded; after a refresh it goes from 1 to 2.
            MainActivity.indexShangCheng++;
            // The header appears only once a full parse succeeds; after a parse error it stays in
            // whatever state it had.
            viewHead.setVisibility(View.VISIBLE);
            setGridViewHeight();
            adapterViewPager.notifyDataSetChanged();
            adapterListView.notifyDataSetChanged();
            setPromotion();
            setHaiWaiGouData();
        } catch (JSONException e) {
            e.printStackTrace();
            xsclv.stopRefresh();
            xsclv.stopLoadMore();
            adapterViewPager.notifyDataSetChanged();
            adapterListView.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getHotData() {
        String url = HttpTool.GET_HOT_SHANG_PING;
        // The page URL is formed with String.format, so the URL constant must contain a format
        // placeholder for the page index.
        HttpUriRequest req = HttpTool.getHttpUriRequest(
                String.format(url, MainActivity.indexShangCheng), null, null,
                "get");
        HttpTool.request(getActivity(), req, new ResultInterface() {

            @Override
            public void success(final String data) {
                // Parsing and view changes run through the handler rather than inside the request
                // callback.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dealHotData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                // On failure the load-more spinner stops and the error message is shown; the page
                // index stays the same, so the next load-more asks for the same page again.
                xsclv.stopLoadMore();
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dealHotData(String data) {
        Out.println("data:" + data);

        try {
            JSONObject hot = new JSONObject(data);
            // All six header keys are read with getInt and getString, so if any one is missing the
            // whole page is dropped through the JSONException path, even though only pageNo and
            // totalPage are used.
            int returnFlag = hot.getInt("returnFlag");
            String returnMsg = hot.getString("returnMsg");
            int pageNo = hot.getInt("pageNo");// 当前第几页
            int pageSize = hot.getInt("pageSize");// 每页显示项目数
            int totalPage = hot.getInt("totalPage");// 总页数
            int totalCount = hot.getInt("totalCount");
            JSONArray returnList = hot.getJSONArray("returnList");
            int len = returnList.length();
            for (int i = 0; i < len; i++) {
                HotInfo info = new HotInfo();
                JSONObject item = returnList.getJSONObject(i);
                info.name = item.getString("name");
                info.id = item.getString("id");
                info.picture = item.getString("picture");
                // Items are appended, so earlier pages stay in the list and later pages follow
                // them in order.
                MainActivity.listHot.add(info);
            }
            if (pageNo >= totalPage) {
                xsclv.setPullLoadEnable(false);
            } else {
                xsclv.setPullLoadEnable(true);
            }
            xsclv.stopRefresh();
            xsclv.stopLoadMore();
            // Advances the index only after a page has been parsed, so a failed page is asked for
            // again on the next load-more.
            MainActivity.indexShangCheng++;
            adapterListView.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            xsclv.stopLoadMore();
            adapterListView.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 热区点击弹出
     */
    private void getShangpinInfoData(String goodid) {
        String url = HttpTool.POST_SEARCH_SHANG_PING;
        // The goods id is appended as a query parameter, and the user id is added only when logged
        // in. The URL constant must already end where a parameter can begin.
        url += "commodity.id=" + goodid;
        if (MyApp.isLogin) {
            url += "&userid=" + MyApp.getUserInfo().getId();
        }

        HttpUriRequest req = null;
        req = HttpTool.getHttpUriRequest(url, null, null, "post");

        HttpTool.request(getActivity(), req, new ResultInterface() {

            @Override
            public void success(final String data) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dealShangpinInfoData(data);
                    }
                });
            }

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


            // A returnFlag of 1 means success. The first item of returnList opens the goods detail
            // screen; an empty or null list shows a "商品不存在" toast instead. Any other flag shows
            // the server's returnMsg.
            if (returnFlag == 1) {
                JSONArray returnList = json.getJSONArray("returnList");
                List<ShangChengInfo> infos = JsonUtil.fromJsonArray(returnList.toString(), ShangChengInfo.class);
                if (infos != null && infos.size() > 0) {
                    Intent good = new Intent(getActivity(), GoodsDetailActivity.class);
                    good.putExtra("info", infos.get(0));
                    startActivity(good);
                    getActivity().overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                } else {
                    ToastUtils.showMsg("商品不存在");
                }

            } else {
                Toast.makeText(getActivity(), returnMsg, Toast.LENGTH_SHORT)
                        .show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row view holder; only iv is ever set. The adapter below declares its own class with the same
     * name, which hides this one inside it.
     */
    private class HolderView {
        public ImageView iv;
        public TextView tvTitle;
        public TextView tvXianJia;
        public TextView tvYuanJia;
    }

    private class MyPageViewAdapter extends PagerAdapter {
        private List<ShangChengInfo> listViewPager;
        /**
         * Maps a page position to the ImageView created for it, so destroyItem can remove exactly
         * the view that instantiateItem added.
         */
        private Map<Integer, View> map;

        public MyPageViewAdapter(List list) {
            listViewPager = list;
            map = new HashMap<Integer, View>();
        }

        @Override
        public int getCount() {
            return listViewPager.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on
            // notifyDataSetChanged, which is what lets cleared and refilled banner lists show up.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            Out.println("arg1:" + position);
            final ShangChengInfo item = listViewPager.get(position
                    % listViewPager.size());
            ImageView iv = new ImageView(container.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // An old view left under the same position is replaced, so the map keeps only the view
            // currently in the pager.
            if (map.containsKey(position)) {
                map.remove(position);
                map.put(position, iv);
            } else {
                map.put(position, iv);
            }
            ImageUtil.DisplayImage("http://203.0.113.10/" + item.picture, iv);
            ViewPager vp = (ViewPager) container;
            vp.addView(iv);

            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // bannerType picks the action. "1" opens an article page titled with the
                    // banner's content, with the server prefix plus url passed as the content. "2"
                    // treats url as a goods id and looks the goods up. "3" opens the coupon list.
                    // Any other value does nothing.
                    switch (item.bannerType){
                        case "1":
                            //广告
                            Intent intent = new Intent(getActivity(), ZiXunInfoActivity.class);
                            ZiXunInfo info = new ZiXunInfo();
                            info.title = item.content;
                            info.content = "http://203.0.113.10/" + item.url;
                            intent.putExtra("info", info);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.push_right_in,
                                    R.anim.push_right_out);
                            break;
                        case "2":
                            //热区
                            getShangpinInfoData(item.url);
                            break;
                        case "3":
                            //优惠券
                            Intent home_my_coupon = new Intent(getActivity(),
                                    CouponListActivity.class);
                            startActivity(home_my_coupon);
                            getActivity().overridePendingTransition(
                                    R.anim.push_right_in, R.anim.push_right_out);
                            break;
                    }

                }
            });

            return iv;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            Out.println("destroyItem:" + position);
            ViewPager vp = (ViewPager) container;
            // The view is looked up by position, not taken from the object argument, so this
            // depends on the map entry made in instantiateItem.
            vp.removeView(map.get(position));
            map.remove(position);
        }

    }

    /**
     * Hot-item list adapter. It wraps the static hot list, so row count and contents follow that
     * list's latest state.
     */
    private class MylistViewAdapter extends BaseAdapter {
        private List<HotInfo> listListView;

        public MylistViewAdapter(List list) {
            listListView = list;
        }

        @Override
        public int getCount() {
            return listListView.size();
        }

        @Override
        public Object getItem(int position) {
            return listListView.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids move when the list is cleared and refilled.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            HotInfo item = listListView.get(position);

            HolderView hv;
            // A new row is inflated only when there is no view to recycle. Its image is sized to
            // half the screen width in height, and its holder is stored in the tag so recycled
            // rows skip findViewById.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_shangcheng_xlv_new, null);
                hv = new HolderView();
                hv.iv = (ImageView) view
                        .findViewById(R.id.iv_itemShangChengXsclv_);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        ConfigPhone.getScreenWidth(getActivity()) / 2);
                hv.iv.setLayoutParams(params);
                view.setTag(hv);
            } else {
                hv = (HolderView) view.getTag();
            }
            Out.println("getView.posi:" + position + "  pic:" + item.picture);
            // The image is reloaded on every bind, because a recycled row may still show the
            // picture of another item.
            ImageLoader.getInstance().displayImage(
                    "http://203.0.113.10/" + item.picture, hv.iv,
                    MyApp.getImageOptions(R.drawable.iv_item));

            return view;
        }

        /**
         * Only iv is used; the text fields are never set.
         */
        private class HolderView {
            public ImageView iv;
            public TextView tvTitle;
            public TextView tvYuanJia;
            public TextView tvXianJia;
        }
    }

}
