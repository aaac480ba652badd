/*
 * Shows one advertisement page, chosen by the "bid" extra, in a WebView that belongs to a custom
 * list view whose rows show review entries from list. onCreate must run initHandler, initView,
 * setListener and initData in that order: initData uses the WebView, list view and adapter set up
 * by initView, and the page's JavaScript bridge posts to the handler. When the page finishes
 * loading, the rows are redrawn and pull refresh is stopped and turned off. The back button and
 * back key close the screen with a slide animation, and the share button shares the page title and
 * request path.
 */
package com.zaltatia.youkangbaby.ui.zixun;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.common.ZiXunReviewInfo;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.SmallTools;
import com.zaltatia.youkangbaby.view.XZiXunInfoListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告详情展示类
 */
public class ZiXunAdInfoActivity extends Activity implements View.OnClickListener{
	private ImageView ivBack,ivShare;
	private XZiXunInfoListView xlv;
	private WebView web;
	private TextView tvSend,tvTitle;
	private EditText etContent;
	private MyAdapter adapter; 
	private Handler handler;
	/**
	 * Rows for the adapter; getView casts every entry to ZiXunReviewInfo, so only that type may be
	 * put in.
	 */
	private List<Object> list=new ArrayList<Object>();
	/**
	 * info holds the "bid" extra and content the raw request path built from it; both are set in
	 * initData and read when sharing.
	 */
	private String info,content;
	private ZiXunInfo ziXunInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_zinxuninfo);
		initHandler();
		initView();
		setListener();
		initData();
	}
	
	private void initHandler(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// What 100 asks for the review rows to be redrawn after list changes.
				case 100:
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void initView(){
		ivBack=(ImageView)findViewById(R.id.iv_back);
		ivShare=(ImageView)findViewById(R.id.iv_share);
		tvSend=(TextView)findViewById(R.id.tv_zixuninfo_send);
		etContent=(EditText)findViewById(R.id.et_zixuninfo_content);
		xlv=(XZiXunInfoListView)findViewById(R.id.xlv_ziXunReview_);
		// The WebView and title view belong to the list view, not to this layout; the title is
		// hidden here.
		web=xlv.getWebView();
		tvTitle=xlv.getTitle();
		tvTitle.setVisibility(View.GONE);
		// Both pull gestures are turned off; setPullDownRefresh is still called below, and
		// onPageFinished later calls stopRefresh and turns pull refresh off again.
		xlv.setPullLoadEnable(false);
		xlv.setPullRefreshEnable(false);
		adapter=new MyAdapter();
		xlv.setAdapter(adapter);
		xlv.setPullDownRefresh();
	}
	
	private void setListener(){
		ivBack.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		tvSend.setOnClickListener(this);
		
		// Returning false lets the EditText apply its default editor-action handling.
		etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
			
			@Override 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
				return false; 
			} 

		});
	}
	
	private class MyAdapter extends BaseAdapter{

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
		public View getView(int position, View view, ViewGroup viewgroup) {
			ZiXunReviewInfo info=(ZiXunReviewInfo)getItem(position);
			HolderView hv;
			Out.println("getView:"+position+"  :"+info.userPic);
			// Holder reuse: a new row is inflated once with its child views cached in the tag, and
			// recycled rows just read them back.
			if (view == null) {
				view = LayoutInflater.from(viewgroup.getContext()).inflate(
						R.layout.item_zixun_review_xlv, viewgroup, false);
				hv = new HolderView();
				hv.iv=(ImageView)view.findViewById(R.id.iv_itemXlvZiXunReview_);
				hv.tvName=(TextView)view.findViewById(R.id.tv_itemXlvZiXunReview_name);
				hv.tvContent=(TextView)view.findViewById(R.id.tv_itemXlvZiXunReview_content);
				hv.tvDate=(TextView)view.findViewById(R.id.tv_itemXlvZiXunReview_date);
				view.setTag(hv);
			}else{
				hv = (HolderView) view.getTag();
			}

			// An empty or missing nickname shows a fixed placeholder; the "" + prefix turns a null
			// content or time into the text null rather than failing.
			if(info.userNickName==null||info.userNickName.length()<1){
				hv.tvName.setText("无昵称");
			}else{
				hv.tvName.setText(""+info.userNickName);
			}
			hv.tvContent.setText(""+info.content);
			hv.tvDate.setText(""+info.coltime);
			ImageUtil.DisplayImage(info.userPic, hv.iv);
			return view;
		}
		
		private class HolderView{
			public ImageView iv;
			public TextView tvContent,tvDate,tvName;
		}
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initData(){
		info=getIntent().getStringExtra("bid");
		WebSettings set = web.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDomStorageEnabled(true);
		set.setPluginState(WebSettings.PluginState.ON);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setAllowFileAccess(false);
		set.setDefaultTextEncodingName("UTF-8");
		// Overview mode with a wide viewport scales the page down to fit the screen width.
		set.setLoadWithOverviewMode(true);  
		set.setUseWideViewPort(true); 
		// Page scripts reach this object as demo; bridge calls come in off the UI thread, so
		// clickOnAndroid posts to handler before calling the page's wave function.
		web.addJavascriptInterface(new Object() {  
            public void clickOnAndroid() {  
                handler.post(new Runnable() {  
                    public void run() {  
                        web.loadUrl("javascript:wave()");  
                    }  
                });  
            }  
        }, "demo");
		
		web.setWebViewClient(new WebViewClient(){
			// Returning true means every navigation is decided here: tel: links open the dialer
			// with the number filled in, and anything else loads in this same WebView rather than
			// an outside browser.
			public boolean shouldOverrideUrlLoading(WebView view,String url){  
				Out.println("shouldOverrideUrlLoading.url:"+url);
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
	    		return true; 
	    	}
	    	
			public void onPageStarted (WebView view, String url, Bitmap favicon){
				Out.println("onPageStarted...................url:"+url);
			    super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url) { 
				Out.println("onPageFinished..................url:"+url);
            	super.onPageFinished(view, url); 
            	// Redraws the review rows, ends the refresh indicator, then keeps pull refresh
            	// turned off.
            	adapter.notifyDataSetChanged();
            	xlv.stopRefresh();
            	xlv.setPullRefreshEnable(false);
            }
		});	
		// content keeps the raw path, while the WebView loads the server URL that toServerUrl
		// builds from it; sharing uses the raw path.
		content=HttpTool.GET_AD+info;
		web.loadUrl(HttpTool.toServerUrl(HttpTool.GET_AD+info));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 捕捉返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		// The event is still passed on after finish, so the default back handling also runs.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
			
		case R.id.iv_share:
			// Sharing sends the title the WebView reports for the loaded page together with the
			// path in content.
			ziXunInfo=new ZiXunInfo();
			ziXunInfo.title=info;
			ziXunInfo.content=content;
			SmallTools.oneKeyShare(this, web.getTitle(), content);
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
