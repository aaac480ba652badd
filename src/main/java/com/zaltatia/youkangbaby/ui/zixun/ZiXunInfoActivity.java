/*
 * Shows one advisory article in a WebView that serves as the header of a custom list view, then
 * lists the article's reviews below it and lets the user post a new one. The page URL, the review
 * endpoints and sharing all take their values from the ZiXunInfo passed in the intent. When the
 * page finishes loading, the reviews are fetched. Their JSON is parsed into the shared list, and
 * the adapter renders it. Posting a review requires a logged-in user with a bound phone. A
 * progress dialog stays up until the server answers, and a successful post triggers a fresh review
 * fetch.
 */
package com.zaltatia.youkangbaby.ui.zixun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.common.ZiXunReviewInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.view.XZiXunInfoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询的详细信息界面
 */
public class ZiXunInfoActivity extends Activity implements View.OnClickListener {

    /**
     * Article read from the "info" intent extra. Its id keys both review requests, its content is
     * the page path and the share link, and its title is the share title.
     */
    private ZiXunInfo info;
    private Handler handler;
    private MyAdapter adapter;
    /**
     * Holds only ZiXunReviewInfo entries, in the reverse of the server's order. It is read by
     * MyAdapter and rebuilt by dealZiXunReviewData.
     */
    private List<Object> list = new ArrayList<>();
    /**
     * Non-null from the moment a post starts until that post is answered or the activity is
     * destroyed.
     */
    private ProgressDialog pd;

    private ImageView ivBack, ivShare;
    private TextView tvSend, tvTitle;
    private EditText etContent;
    private WebView web;
    private XZiXunInfoListView xlv;
    /**
     * Last trimmed comment text that was submitted.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_zinxuninfo);
        // The order matters: the handler must exist before any network callback posts to it, and
        // initView must create the WebView reference and adapter before initData configures the
        // page and the WebView client uses them.
        initHandler();
        initView();
        setListener();
        initData();
    }

    private void initHandler() {
        // Created on the main thread in onCreate, so posted runnables and messages run on the UI
        // thread. A message with what 100 refreshes the list.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100:
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivShare = (ImageView) findViewById(R.id.iv_share);
        tvSend = (TextView) findViewById(R.id.tv_zixuninfo_send);
        etContent = (EditText) findViewById(R.id.et_zixuninfo_content);
        xlv = (XZiXunInfoListView) findViewById(R.id.xlv_ziXunReview_);
        // The WebView and title are taken from the list view itself, so the article scrolls
        // together with the reviews beneath it.
        web = xlv.getWebView();
        tvTitle = xlv.getTitle();
        tvTitle.setVisibility(View.GONE);
        xlv.setPullLoadEnable(false);
        xlv.setPullRefreshEnable(false);
        adapter = new MyAdapter();
        xlv.setAdapter(adapter);
        xlv.setPullDownRefresh();
    }

    private void setListener() {
        ivBack.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the DONE action submits. Returning false leaves the event unconsumed, so
                // the system's default handling for the action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    postZiXunReviewData();
                }
                return false;
            }
        });
    }

    private void initData() {
        // Precondition: the intent must carry a ZiXunInfo under "info". Without it, info is null
        // and the later info.content and info.id accesses throw.
        info = (ZiXunInfo) getIntent().getSerializableExtra("info");
        WebSettings set = web.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setPluginState(WebSettings.PluginState.ON);//使用插件
        set.setJavaScriptCanOpenWindowsAutomatically(true);//允许JS自动打开窗口
        set.setAllowFileAccess(true);// 是否可访问本地文件
        set.setDefaultTextEncodingName("UTF-8");
        set.setLoadWithOverviewMode(true); //设置webview自适应屏幕大小
        set.setUseWideViewPort(true); // 使用宽视口
        // Exposed to page scripts as "demo". A call to clickOnAndroid is posted to the UI thread,
        // where it runs the page's own wave() function.
        web.addJavascriptInterface(new Object() {
            public void clickOnAndroid() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        web.loadUrl("javascript:wave()");
                    }
                });
            }
        }, "demo");

        web.setWebViewClient(new WebViewClient() {
            // 拦截网页中的链接，在当前WebView中加载
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Out.println("shouldOverrideUrlLoading.url:" + url);
                // tel: links open the dialer with the number filled in rather than placing a call.
                // Every other link is loaded in this same WebView, and returning true stops
                // default handling.
                if (url.startsWith("tel:")) {// 拨打电话
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {// 其他的URL则基于内容进行显示

                    view.loadUrl(url);
                }
                return true;
            }

            // url开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Out.println("onPageStarted...................url:" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Out.println("onPageFinished..................url:" + url);
                super.onPageFinished(view, url);
                adapter.notifyDataSetChanged();
                xlv.stopRefresh();
                xlv.setPullRefreshEnable(false);
                // Runs after every finished page load, including links followed inside the
                // WebView, so each load fetches the reviews again.
                getZiXunReviewData();
            }
        });
        web.loadUrl(HttpTool.toServerUrl(info.content));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.iv_share:
                SmallTools.oneKeyShare(this, info.title, info.content);
                break;
            case R.id.tv_zixuninfo_send:
                postZiXunReviewData();
                break;
        }
    }

    private void getZiXunReviewData() {
        String url = HttpTool.GET_ZI_XUN_REVIEW;
        // String.format fills the review endpoint template with the article id.
        HttpUriRequest req = HttpTool.getHttpUriRequest(String.format(url, info.id), null, null, "get");
        HttpTool.request(this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                // Parsing is posted to the handler so the list and adapter are only touched on the
                // UI thread. The failed callback does nothing, so the list shown before stays
                // unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealZiXunReviewData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {

            }
        });
    }

    private void dealZiXunReviewData(String data) {
        Out.println("dealZiXunTypeData.data:" + data);
        try {
            JSONObject json = new JSONObject(data);
            // These values are discarded, but getInt and getString throw JSONException when a key
            // is missing, which skips all list updates.
            json.getInt("returnFlag");
            json.getString("returnMsg");
            JSONArray arr = json.getJSONArray("returnData");
            int len = arr.length();
            // The list is cleared only after returnData has been read as an array. If a later item
            // lacks id, content, coltime or userId, getString throws and leaves the list partly
            // rebuilt without a refresh.
            list.clear();
            for (int i = 0; i < len; i++) {
                ZiXunReviewInfo info = new ZiXunReviewInfo();
                JSONObject item = arr.getJSONObject(i);
                info.id = item.getString("id");
                info.content = item.getString("content");
                info.coltime = item.getString("coltime");
                info.userId = item.getString("userId");
                info.userNickName = item.optString("userNickName");
                info.userPic = item.optString("userPic");
                // Inserting at index 0 reverses the order: server items [a, b, c] end up as [c, b,
                // a].
                list.add(0, info);
            }
            len = list.size();
            if (len > 0) {
                // Worked example: a density of 2.0 with 3 reviews gives 2.0 × 3 × 91 = 546. The
                // value is only written to the log.
                int height = (int) (ConfigPhone.getDensity(this) * len * 91);
                Out.println("len:" + len + "  height:" + height);
                adapter.notifyDataSetChanged();
            }else{
                // An empty result sets placeholder text on the header title instead of notifying
                // the adapter.
                tvTitle.setText("沙发等你来抢");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postZiXunReviewData() {
        // Checks run in order: no user id opens login, and no phone opens phone binding. Each
        // returns before anything is sent.
        if (MyApp.user.getId() == null || MyApp.user.getId().length() < 1) {
            SmallTools.startLogin(this);
            return;
        }
        if (MyApp.user.getPhone() == null || MyApp.user.getPhone().length() < 1) {
            SmallTools.startPhoneBinding(this);
            return;
        }
        content = etContent.getText().toString().trim();
        // The text is trimmed first, so "  ab " becomes "ab" with length 2 and is rejected.
        if (content.length() < 3) {
            Toast.makeText(this, "评论长度不能少于三个字。", Toast.LENGTH_SHORT).show();
            return;
        }
        SmallTools.hideInput(this, etContent);
        // The dialog is dismissed in the failure callback or at the end of
        // dealPostZiXunReviewData, whichever path the response takes.
        pd = ProgressDialog.show(this, "", "加载中...");
        String url = HttpTool.POST_ZI_XUN_REVIEW;
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("artId", info.id);
        paramMap.put("userId", MyApp.user.getId());
        paramMap.put("objectId", "");
        paramMap.put("content", content);
        HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, paramMap, "post");
        HttpTool.request(this, req, new ResultInterface() {
            @Override
            public void success(final String data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dealPostZiXunReviewData(data);
                    }
                });
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The isShowing check avoids dismissing a dialog that has already been
                        // closed.
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        });
    }

    private void dealPostZiXunReviewData(String data) {
        Out.println("dealZiXunTypeData.data:" + data);
        try {
            JSONObject json = new JSONObject(data);
            int state = json.getInt("returnFlag");
            json.getString("returnMsg");
            // Only returnFlag 1 counts as success. On success the input is cleared and the review
            // list is fetched again so the new review appears.
            if (state == 1) {
                Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
                etContent.setText("");
                getZiXunReviewData();
            } else {
                Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed after the try/catch so the dialog closes even when the response is not valid
        // JSON.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = null;
    }

    /**
     * Adapts the shared list to review rows. Item ids are simply the positions.
     */
    private class MyAdapter extends BaseAdapter {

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
            HolderView hv;
            // The cast relies on the list holding only ZiXunReviewInfo entries, which is the only
            // type dealZiXunReviewData adds.
            ZiXunReviewInfo item = (ZiXunReviewInfo) list.get(position);
            Out.println("getView:" + position + "  :" + item.userPic);
            // Rows are recycled: a new view is inflated only when none is offered, and its child
            // views are cached in a HolderView tag to avoid repeated lookups.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zixun_review_xlv, null);
                hv = new HolderView();
                hv.iv = (ImageView) view.findViewById(R.id.iv_itemXlvZiXunReview_);
                hv.tvName = (TextView) view.findViewById(R.id.tv_itemXlvZiXunReview_name);
                hv.tvContent = (TextView) view.findViewById(R.id.tv_itemXlvZiXunReview_content);
                hv.tvDate = (TextView) view.findViewById(R.id.tv_itemXlvZiXunReview_date);
                view.setTag(hv);
            } else {
                hv = (HolderView) view.getTag();
            }
            // A null or empty nickname falls back to a placeholder label. Because optString is
            // used, a missing nickname arrives as an empty string.
            if (item.userNickName != null && item.userNickName.length() >= 1) {
                hv.tvName.setText(item.userNickName + "");
            } else {
                hv.tvName.setText("无昵称");
            }
            hv.tvContent.setText(item.content + "");
            hv.tvDate.setText(item.coltime + "");
            // Each bind passes the avatar URL to ImageUtil, including for recycled rows, so the
            // image view is always given the current item's picture.
            ImageUtil.DisplayImage(item.userPic, hv.iv);
            return view;
        }

        private class HolderView {
            public TextView tvName, tvContent, tvDate;
            public ImageView iv;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed so its window is not
        // left attached to a finished activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = null;
    }
}
