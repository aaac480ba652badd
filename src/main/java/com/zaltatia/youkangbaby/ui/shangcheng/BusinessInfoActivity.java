/*
 * Shows a paged, pull-to-refresh list of BusinessInfo entries for one id taken from the launching
 * Intent, and opens CreditSquareListActivity for a tapped entry. The Intent's "type" picks one of
 * three request paths: 0 goes to getCuXiaoData, 1 to getPinLeiData, and any other value to
 * getHaiWaiGouData. onRefresh and onLoadMore set the page counter `index` and then make the same
 * dispatch. Each request posts a "params" string holding id, page and a fixed page size of 10, and
 * the matching deal method parses the reply into the shared list that MyAdapter renders. If the
 * list is still empty after a reply, the screen shows a message and closes itself.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.BusinessInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.view.XListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back icon and as the XListView refresh and load-more
 * listener.
 */
public class BusinessInfoActivity extends Activity implements View.OnClickListener,
	XListView.IXListViewListener{

	private ImageView ivBack;
	private TextView tvTitle;
	private XListView xlv;
	
	/**
	 * Shared by the deal methods, which fill it, and by MyAdapter and the item click handler,
	 * which read it.
	 */
	private List<BusinessInfo> list = new ArrayList<BusinessInfo>();
	private MyAdapter adapter;
	
	private String id;
	private String name;
	/**
	 * Selects the request path in onRefresh and onLoadMore, and is also forwarded to the next
	 * screen.
	 */
	private int type = 0;
	private int integral = 0;
	
	/**
	 * One-based page number sent as pageNo; onRefresh resets it to 1, onLoadMore increments it,
	 * and each deal method clears the list only when it is 1.
	 */
	private int index = 1;
	/**
	 * Used to defer resetting the list's indicators by 100 ms after a failed request.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_business_info);
		initView();
		setListener();
		xlv.setPullDownRefresh();
	}
	
	private void initView(){
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		xlv = (XListView) findViewById(R.id.xlv_businessInfo_);
		
		// Missing int extras default to 0, so an Intent without "type" uses the getCuXiaoData
		// path.
		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		type = getIntent().getIntExtra("type", 0);
		integral = getIntent().getIntExtra("integral", 0);
		tvTitle.setText(name);
		
		adapter = new MyAdapter();
		xlv.setAdapter(adapter);
	}

	private void setListener(){
		ivBack.setOnClickListener(this);
		xlv.setXListViewListener(this);
		xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header
				if(position > 0){
					Intent i = new Intent(BusinessInfoActivity.this,
							CreditSquareListActivity.class);
					// Shifts by one for the header row, so position 1 maps to list index 0.
					BusinessInfo item = list.get(position - 1);
					i.putExtra("name", item.promotionName);
					i.putExtra("pic", item.introPic);
					i.putExtra("desc", item.introduce);
					i.putExtra("id", item.id);
					i.putExtra("integral", integral);
					i.putExtra("type", type);
					BusinessInfoActivity.this.startActivity(i);
					BusinessInfoActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Goes through onBackPressed so the back icon gets the same slide-out animation as the
			// system back key.
			this.onBackPressed();
			break;

		default:
			break;
		}
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so that the finish transition uses these animations instead of the
		// defaults.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}


	@Override
	public void onRefresh() {
		// Resetting to 1 before the request makes the deal method replace the list rather than
		// append to it.
		index = 1;
		if(type == 0){
			getCuXiaoData();
		}else if(type == 1){
			getPinLeiData();
		}else{
			getHaiWaiGouData();
		}
		
	}


	@Override
	public void onLoadMore() {
		index++;
		if(type == 0){
			getCuXiaoData();
		}else if(type == 1){
			getPinLeiData();
		}else{
			getHaiWaiGouData();
		}
	}

	private void getCuXiaoData(){
		String url = "http://203.0.113.10/querySalesPromotion.do?";
		RequestParams params = new RequestParams();
		// For example, id "7" on page 2 formats to
		// {commodityPromotion:{id:'7'},pageNo:'2',pageSize:'10'}, with every number quoted as a
		// string.
		String par = "{commodityPromotion:{id:'%s'},pageNo:'%s',pageSize:'%s'}";
		par = String.format(par, id, index, 10);
		params.put("params", par);
		HttpUtil.post(url, params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Out.println("getCuXiaoData.data:" + responseString);
				dealCuXiaoData(responseString);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				throwable.printStackTrace();
				// On failure the list is left as it was; after 100 ms both progress indicators
				// stop and pull-to-refresh is enabled again.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						xlv.stopRefresh();
						xlv.stopLoadMore();
						xlv.setPullRefreshEnable(true);
					}
				},100);
			}
		});
	}
	
	private void dealCuXiaoData(String data){
		// The list is cleared when the page-1 reply arrives, not when it is requested, so old
		// entries stay visible until then.
		if(index == 1){
			list.clear();
		}
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			// A returnFlag of 1 means success; any other value shows returnMsg and leaves the list
			// unchanged, and a missing returnMsg key throws into the catch below.
			if(returnFlag == 1){
				JSONObject allBrands = json.getJSONObject("allBrands");
				int pageNo = allBrands.getInt("pageNo");
				int pageSize = allBrands.getInt("pageSize");
				int totalPage = allBrands.getInt("totalPage");
				int totalCount = allBrands.getInt("totalCount");
				JSONArray items = allBrands.getJSONArray("items");
				for(int i = 0; i < items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					BusinessInfo info = new BusinessInfo();
					info.promotionName = item.getString("promotionName");
					info.promotionLogo = item.getString("promotionLogo");
					info.introduce = item.getString("introduce");
					info.introPic = item.getString("introPic");
					// optInt yields 0 when restDays is absent, whereas a missing string field
					// throws and stops the loop, keeping only the items already added.
					info.restDays = item.optInt("restDays");
					info.id = item.getString("id");
					list.add(info);
				}
				adapter.notifyDataSetChanged();
				// Load-more stays available only while pages remain; for example, pageNo 3 of
				// totalPage 3 turns it off.
				if(pageNo >= totalPage){
					xlv.setPullLoadEnable(false);
				}else{
					xlv.setPullLoadEnable(true);
				}
			}else{
				ToastUtils.showMsg(returnMsg);
			}
		} catch (JSONException e) {
			// The adapter is still notified, because the list may already have been cleared or
			// partly filled before the parse failed.
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}
		xlv.stopRefresh();
		xlv.stopLoadMore();
		// An empty list after any reply, including an error flag or a parse failure on page 1,
		// shows a message and leaves the screen.
		if(list.size() < 1){
			ToastUtils.showMsg("暂无商品");
			this.onBackPressed();
		}
	}

	private void getPinLeiData(){
		String url = "http://203.0.113.10/queryCommodityBrand.do?";
		RequestParams params = new RequestParams();
		// Sends the id under commodityType, whereas the other two paths send it under
		// commodityPromotion.
		String par = "{commodityType:{id:'%s'},pageNo:'%s',pageSize:'%s'}";
		par = String.format(par, id, index, 10);
		params.put("params", par);
		Out.println("getPinLeiData.par:" + par);
		HttpUtil.post(url, params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Out.println("getPinLeiData.data:" + responseString);
				dealPinLeiData(responseString);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				throwable.printStackTrace();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						xlv.stopRefresh();
						xlv.stopLoadMore();
						xlv.setPullRefreshEnable(true);
					}
				},100);
			}
		});
	
	}
	
	private void dealPinLeiData(String data){
		if(index == 1){
			list.clear();
		}
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if(returnFlag == 1){
				JSONObject allBrands = json.getJSONObject("allBrands");
				int pageNo = allBrands.getInt("pageNo");
				int pageSize = allBrands.getInt("pageSize");
				int totalPage = allBrands.getInt("totalPage");
				int totalCount = allBrands.getInt("totalCount");
				JSONArray items = allBrands.getJSONArray("items");
				for(int i = 0; i < items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					BusinessInfo info = new BusinessInfo();
					// Maps this endpoint's intro, logo, details and detailsPic keys onto the same
					// BusinessInfo fields; restDays is not set here.
					info.promotionName = item.getString("intro");
					info.promotionLogo = item.getString("logo");
					info.introduce = item.getString("details");
					info.introPic = item.getString("detailsPic");
					info.id = item.getString("id");
					list.add(info);
				}
				adapter.notifyDataSetChanged();
				if(pageNo >= totalPage){
					xlv.setPullLoadEnable(false);
				}else{
					xlv.setPullLoadEnable(true);
				}
			}else{
				ToastUtils.showMsg(returnMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}
		xlv.stopRefresh();
		xlv.stopLoadMore();
		if(list.size() < 1){
			ToastUtils.showMsg("暂无商品");
			this.onBackPressed();
		}
	}
	
	private void getHaiWaiGouData(){
		String url = "http://203.0.113.10/queryOverSeaBrand.do?";
		RequestParams params = new RequestParams();
		// Uses the same request body as getCuXiaoData, but posts it to a different endpoint.
		String par = "{commodityPromotion:{id:'%s'},pageNo:'%s',pageSize:'%s'}";
		par = String.format(par, id, index, 10);
		params.put("params", par);
		Out.println("getPinLeiData.par:" + par);
		HttpUtil.post(url, params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Out.println("getHaiWaiGouData.data:" + responseString);
				dealHaiWaiGouData(responseString);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				throwable.printStackTrace();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						xlv.stopRefresh();
						xlv.stopLoadMore();
						xlv.setPullRefreshEnable(true);
					}
				},100);
			}
		});
	}
	
	private void dealHaiWaiGouData(String data){
		if(index == 1){
			list.clear();
		}
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if(returnFlag == 1){
				JSONObject allBrands = json.getJSONObject("allBrands");
				int pageNo = allBrands.getInt("pageNo");
				int pageSize = allBrands.getInt("pageSize");
				int totalPage = allBrands.getInt("totalPage");
				int totalCount = allBrands.getInt("totalCount");
				JSONArray items = allBrands.getJSONArray("items");
				for(int i = 0; i < items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					BusinessInfo info = new BusinessInfo();
					// Uses the same key mapping as dealPinLeiData.
					info.promotionName = item.getString("intro");
					info.promotionLogo = item.getString("logo");
					info.introduce = item.getString("details");
					info.introPic = item.getString("detailsPic");
					info.id = item.getString("id");
					list.add(info);
				}
				adapter.notifyDataSetChanged();
				if(pageNo >= totalPage){
					xlv.setPullLoadEnable(false);
				}else{
					xlv.setPullLoadEnable(true);
				}
			}else{
				ToastUtils.showMsg(returnMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}
		xlv.stopRefresh();
		xlv.stopLoadMore();
		if(list.size() < 1){
			ToastUtils.showMsg("暂无商品");
			this.onBackPressed();
		}
	}
	
	
	
	/**
	 * Reads the outer list directly, so notifyDataSetChanged must follow every change to that
	 * list.
	 */
	private class MyAdapter extends BaseAdapter{

		/**
		 * The image options are built once per adapter instance and reused for every row.
		 */
		private DisplayImageOptions options = MyApp.getImageOptions(R.drawable.iv_item);
		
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
			// The row id is the position, so it carries no meaning from the server.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			BusinessInfo item = list.get(position);
			HolderView hv = null;
			// New rows are inflated and get a HolderView once; recycled rows reuse the holder from
			// their tag, so the image height is set only at inflation.
			if(view == null){
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_business_info_xlv, null);
				hv = new HolderView();
				hv.iv = (ImageView) view.findViewById(R.id.iv_itemBusinessInfo_);
				hv.tvTitle = (TextView) view.findViewById(R.id.tv_itemBusinessInfo_);
				
				// image height is half the screen width
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ConfigPhone.getScreenWidth(BusinessInfoActivity.this) / 2);
				hv.iv.setLayoutParams(params);
				view.setTag(hv);
			}else{
				hv = (HolderView) view.getTag();
			}
			// Concatenating with an empty string turns a null name into the text "null" rather
			// than throwing.
			hv.tvTitle.setText(""+item.promotionName);
			// The logo path is appended to the server base path, and the image is loaded into the
			// row through the shared ImageLoader instance.
			ImageLoader.getInstance().displayImage("http://203.0.113.10/" + item.promotionLogo,
					hv.iv, options);
			return view;
		}
		
		/**
		 * Caches the row's image and title views so getView avoids repeated findViewById calls.
		 */
		private class HolderView{
			public ImageView iv;
			public TextView tvTitle;
		}
		
	}
	
}
