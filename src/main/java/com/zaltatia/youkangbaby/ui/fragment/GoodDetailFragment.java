/*
 * Renders the product detail tab of GoodsDetailActivity: a WebView loading the activity's content
 * URL and, below it, a two-column grid of related products. onViewCreated reads the product info
 * and URL from the host activity and hides the related area when there are no relations. It then
 * builds the views in initView and writes an estimated total height into the activity's
 * detailHeight. Tapping a related product calls getShangpinInfoData, whose response is posted
 * through the fragment's Handler to dealShangpinInfoData on the main thread; that method opens a
 * new GoodsDetailActivity for the first result. The WebViewClient hides the related grid while a
 * page loads and shows it again when loading ends.
 */
package com.zaltatia.youkangbaby.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.adapter.GoodRelationAdapter;
import com.zaltatia.youkangbaby.common.ShangChengInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.shangcheng.GoodsDetailActivity;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetailFragment extends Fragment{

    private GridView mGridView;
    private GoodRelationAdapter mAdapter;
    private TextView mGoodName;
    private TextView mGoodDesc;
    private WebView webView;
    private String webUrl;
    /**
     * Product data taken from the host activity; its relation list drives the grid's visibility,
     * its height and its item clicks.
     */
    private ShangChengInfo shangChengInfo;
    /**
     * Created on the main thread, so runnables posted to it run there. It must exist before
     * initView, which hands it to the adapter and uses it in the JavaScript bridge.
     */
    private Handler handler;
    private LinearLayout mLayoutWebView;
    private ProgressBar pb;
    private LinearLayout mGuessArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_good_detail,container,false);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GoodsDetailActivity activity = (GoodsDetailActivity) getActivity();
        shangChengInfo = activity.getShangchengInfo();
        webUrl = activity.getCotentUrl();

        mGuessArea = (LinearLayout) view.findViewById(R.id.good_detail_guess);

        // Hiding the area here, before initView runs, matters because initView reads this
        // visibility to choose the WebView's bottom margin.
        if (shangChengInfo.getCommodityRelations()==null||shangChengInfo.getCommodityRelations().size()==0){
            mGuessArea.setVisibility(View.GONE);
        }

        initHandler();
        initView(view);
        if (shangChengInfo.getCommodityRelations()!=null) {

            // Rows in a two-column grid, rounded up: 5 relations give (5+1)/2 = 3 rows, and 4 give
            // 2.
            int row = (shangChengInfo.getCommodityRelations().size() + 1) / 2;
            float density = ConfigPhone.getDensity(getActivity());
            int w = ConfigPhone.getScreenWidth(getActivity());
            int height;
            // Screens wider than 580 dp use 350 dp per row, others 200 dp, plus 20 dp of spacing
            // per row. Density is cast to int before the spacing term. Example: a 1080 px screen
            // at density 2.75 (about 393 dp) with 3 rows gives 3*2.75*200 = 1650, plus 2*3*20 =
            // 120, so 1770 plus the web content height.
            if (w/density>580){
                height = (int) (row*density*350)+(int) density*row*20+webView.getContentHeight();
            }else {
                height = (int) (row*density*200)+(int) density*row*20+webView.getContentHeight();
            }

            // Set only when the relation list is non-null; otherwise detailHeight keeps whatever
            // value the activity already had.
            activity.detailHeight = height;
        }
    }

    /**
     * Gives the grid an explicit height with the same row formula as onViewCreated, minus the web
     * content. With two or fewer relations (a single row), the layout's own height is kept.
     */
    private void setGridViewHeight(){

        if (shangChengInfo.getCommodityRelations()!=null&&shangChengInfo.getCommodityRelations().size()>2) {

            int row = (shangChengInfo.getCommodityRelations().size() + 1) / 2;
            float density = ConfigPhone.getDensity(getActivity());
            int w = ConfigPhone.getScreenWidth(getActivity());


            LinearLayout.LayoutParams lParams;
            if (w / density > 580) {
                lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (row * density * 350) + (int) density * row * 20);
            } else {
                lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (row * density * 200) + (int) density * row * 20);
            }

            mGridView.setLayoutParams(lParams);
        }
    }

    private void initHandler() {

        // No message cases are handled; the handler serves only as a main-thread target for
        // post().
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){

                }
            }
        };

    }

    /**
     * Requests one product by id, appending the user id when logged in. Failures are ignored, so a
     * tap with no network shows nothing.
     */
    private void getShangpinInfoData(String goodid) {
        String url = HttpTool.POST_SEARCH_SHANG_PING;
        url = url + "commodity.id=" + goodid;
        if (MyApp.isLogin) {
            url = url + "&userid=" + MyApp.getUserInfo().getId();
        }

        HttpUriRequest request = HttpTool.getHttpUriRequest(url, null, null, "post");
        HttpTool.request(getActivity(), request, new ResultInterface() {
            @Override
            public void success(final String data) {
                // Parsing and starting an activity are moved onto the main thread through the
                // handler.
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
            // A returnFlag of 1 means success; any other value shows returnMsg as a toast. A
            // missing key throws JSONException, which is only printed.
            if (returnFlag == 1) {
                JSONArray returnList = json.getJSONArray("returnList");
                List<ShangChengInfo> infos = JsonUtil.fromJsonArray(returnList.toString(), ShangChengInfo.class);
                // Only the first matching product is opened; a null or empty list shows a
                // not-found toast.
                if(infos!=null&&infos.size()>0){

                    Intent good = new Intent(getActivity(),GoodsDetailActivity.class);
                    good.putExtra("info",infos.get(0));
                    startActivity(good);
                    getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);

                }else {
                    ToastUtils.showMsg("商品不存在");
                }
            } else {
                Toast.makeText(getActivity(), returnMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(View view) {

        pb = (ProgressBar)view.findViewById(R.id.progressBar_detail);


        mGridView = (GridView) view.findViewById(R.id.detail_good_favorite);
        // The adapter's items come from getRelations(), while clicks index
        // shangChengInfo.commodityRelations. Both lists must hold the same items in the same
        // order.
        mAdapter = new GoodRelationAdapter(getActivity(),((GoodsDetailActivity) getActivity()).getRelations(),handler);
        mGridView.setAdapter(mAdapter);
        setGridViewHeight();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                getShangpinInfoData(shangChengInfo.commodityRelations.get(i).getToCommodityId());
            }
        });

        webView = (WebView) view.findViewById(R.id.wb_zixuninfo_);
        // The bottom margin is 80 px without the related area and 20 px with it; these are raw
        // pixels, not scaled by density.
        if (mGuessArea.getVisibility()!= View.VISIBLE){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0,0,80);
            webView.setLayoutParams(layoutParams);
        }else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0,0,20);
            webView.setLayoutParams(layoutParams);
        }
        WebSettings set = webView.getSettings();
        set.setDefaultTextEncodingName("utf-8"); // 设置默认编码
        // 适应屏幕大小
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat and later scale text to fit the screen; earlier versions use the normal
            // layout.
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        // JavaScript, DOM storage and script-opened windows are enabled for the product page,
        // while file access is turned off below.
        set.setJavaScriptEnabled(true);

        // 设置支持Dom存储
        set.setDomStorageEnabled(true);

        // 开启运行本地插件
        set.setPluginState(WebSettings.PluginState.ON);

        // 允许JS自动打开窗口
        set.setJavaScriptCanOpenWindowsAutomatically(true);

        set.setAllowFileAccess(false);
        set.setDefaultTextEncodingName("UTF-8");
        set.setLoadWithOverviewMode(true);// 自适应屏幕
        set.setUseWideViewPort(true);// 自适应屏幕

        // Exposes an object named demo to page scripts. Its clickOnAndroid posts back to the main
        // thread, where the page's wave() function is invoked through a javascript: URL.
        webView.addJavascriptInterface(new Object()
        {
            public void clickOnAndroid()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        webView.loadUrl("javascript:wave()");
                    }

                });
            }

        }, "demo");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Out.println("shouldOverrideUrlLoading.url:" + url);
                // tel: links open the dialer with the number filled in, http and https links load
                // inside this WebView, and any other scheme is dropped. Returning true in every
                // case stops the WebView from handling the URL itself.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } else {
                    String scheme = Uri.parse(url).getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Out.println("onPageStarted...................url:" + url);
                // The related grid stays hidden while a page loads and comes back only in
                // onPageFinished.
                pb.setVisibility(View.VISIBLE);
                if (mGuessArea.isShown()){
                    mGuessArea.setVisibility(View.GONE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Out.println("onPageFinished..................url:" + url);
                    pb.setVisibility(View.GONE);

                    // The grid is shown again only when relations exist, matching the check in
                    // onViewCreated.
                    if (shangChengInfo.getCommodityRelations() != null && shangChengInfo.getCommodityRelations().size() > 0) {
                        mGuessArea.setVisibility(View.VISIBLE);
                    }

                super.onPageFinished(view, url);
            }
        });
        // webUrl is relative to the server base and is passed through HttpTool.toServerUrl before
        // loading.
        webView.loadUrl(HttpTool.toServerUrl("http://203.0.113.10/" + webUrl));

    }

}
