/*
 * Shows a paged, pull-to-refresh list of coupons fetched from a server and lets the user claim
 * one. Pull-down and load-more both go through getMyCouponsData, whose response is posted to the
 * main thread and parsed by dealCouponData into the list that MyAdapter renders, while index holds
 * the next page number. Tapping the claim button on an unclaimed row calls getCoupon, which either
 * posts the claim or, without a login, opens the login screen; onActivityResult then reloads if a
 * login happened. A successful claim sets the item's userHave flag so its row redraws as claimed.
 */
package com.zaltatia.youkangbaby.ui.shangcheng;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.CouponDetail;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.JsonUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.BaseActivity;
import com.zaltatia.youkangbaby.ui.personal.LoginFragment;
import com.zaltatia.youkangbaby.ui.personal.PersonalActivity;
import com.zaltatia.youkangbaby.view.XListView;
import com.zaltatia.youkangbaby.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListActivity extends BaseActivity implements
		OnClickListener, IXListViewListener {

	private ImageView ivBack;
	private TextView tvTitle;
	
	private MyAdapter adapter;
	private XListView xlv;
	/**
	 * The adapter is given this same list object, and dealCouponData passes it back to the
	 * adapter, so row positions and list indexes stay in step.
	 */
	private List<CouponDetail> list = new ArrayList<CouponDetail>();
	private ProgressDialog pd;
	/**
	 * getCoupon sets this to 1 and refresh or load-more resets it to 0; dealCouponData shows the
	 * server message on success only while it is 1.
	 */
	private int operation = 0;// 是否有弹窗 0表示无,1表示有
	/**
	 * Starts at 1, is reset to 1 by onRefresh, and is incremented after every response that
	 * parses, including one whose returnFlag is not 1.
	 */
	private int index = 1;
	/**
	 * The handler is created when the activity is constructed, on the main thread, so its posted
	 * runnables run there and can touch views whatever thread HttpTool calls back on.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		setContentView(R.layout.activity_coupon_list);
		initView();
		setListener();
		// The pull-down refresh starts the first load, and load-more stays off until a response
		// reports more pages.
		xlv.setPullDownRefresh();
		xlv.setPullLoadEnable(false);
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("优惠券广场");
		
		xlv = (XListView) findViewById(R.id.xlv_coupon_);
		xlv.setPullDownRefresh();
		xlv.setPullLoadEnable(false);
		adapter = new MyAdapter(list);
		xlv.setAdapter(adapter);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs for any request code, and reloads only when the user is now logged in, for
		// example after the login screen opened by getCoupon, so the userHave flags match the new
		// account.
		if (MyApp.isLogin) {
			xlv.setPullDownRefresh();
		}
	}
	
	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
		Out.println("");
	}


	@Override
	public void onRefresh() {
		index=1;
		operation = 0;
		getMyCouponsData();
	}

	@Override
	public void onLoadMore() {
		// index is not reset here, so this fetches the page after the last one parsed.
		operation = 0;
		getMyCouponsData();
	}
	private void getMyCouponsData() {
		String url = HttpTool.COUPON_LIST;
		if (MyApp.isLogin) {
			url +="userId="+MyApp.getUserInfo().getId();
		}
		// index is the page to fetch: 1 on refresh, the next page on load-more
		url += "&pageNo=" + index;
		// Both callbacks post to the handler because they stop the list's refresh and load-more
		// indicators.
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, null, "get");
		HttpTool.request(CouponListActivity.this, req, new ResultInterface() {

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
		Out.println("data:"+data);
		// index is 1 only for a refresh, so the list is emptied before parsing; if the request
		// then fails to parse, the list stays empty.
		if (index==1) {
			list.clear();
			adapter.notifyDataSetChanged();
		}
		// 判断返回码
		JSONObject json;
		try {
			json = new JSONObject(data);
			// A missing key makes getInt or getString throw a JSONException, which lands in the
			// first catch below.
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {

				JSONObject returnListObj = json.getJSONObject("returnList");
                JSONArray returnList = returnListObj.getJSONArray("items");
				int pageNo = returnListObj.getInt("pageNo");
				int pageSize = returnListObj.getInt("pageSize");
				int totalPage = returnListObj.getInt("totalPage");
				int totalCount = returnListObj.getInt("totalCount");
				List<CouponDetail> couponInfos = new ArrayList<CouponDetail>();
				couponInfos = JsonUtil.fromJsonArray(
						returnList.toString(),
						CouponDetail.class);
				// The page is appended to the list the adapter shares, so getCoupon and
				// dealgetCouponData index into the same items the rows were built from; the
				// list cleared above on a refresh is reused, so earlier pages stay.
				list.addAll(couponInfos);
				// An empty first page closes the whole screen rather than showing an
				// empty list.
				if (list.size() < 1) {
					Toast.makeText(this, "暂无优惠券", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					return;
				}else {
					adapter.refresh(list);
				}
				// For example, with pageNo 2 and totalPage 2, load-more is turned off; with pageNo
				// 1 and totalPage 3, it is turned on.
				if (pageNo >= totalPage) {
					xlv.setPullLoadEnable(false);
				} else {
					xlv.setPullLoadEnable(true);
				}
				if (operation == 1) {
					Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
				}
			} else {
				// A returnFlag other than 1 leaves the list unchanged, but the spinners still stop
				// and index still advances below.
				Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			}
			xlv.stopRefresh();
			xlv.stopLoadMore();
			// index moves past 1 after the first successful parse, so later responses skip the
			// clear above; a JSON error skips this but the catch stops the spinners.
			index++;
		} catch (JSONException e1) {
			e1.printStackTrace();
			xlv.stopRefresh();
			xlv.stopLoadMore();
		} catch (Exception e) {
			e.printStackTrace();
			xlv.stopRefresh();
			xlv.stopLoadMore();
		}
	}

	private class MyAdapter extends BaseAdapter {
		private List<CouponDetail> list;

		public MyAdapter(List<CouponDetail> list) {
			super();
			this.list = list;
		}

		/**
		 * dealCouponData passes the activity's own list, so the reassignment keeps both sides on
		 * one object before the redraw.
		 */
		public void refresh(List<CouponDetail> list) {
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
			final CouponDetail item = list.get(position);
			// Each recycled row keeps its looked-up child views in a HolderView tag, so
			// findViewById runs only when a row is first inflated.
			HolderView hv = null;
			if (convertView == null) {
				convertView = LayoutInflater
						.from(parent.getContext())
						.inflate(
								R.layout.item_list_coupon2,
								parent, false);
				hv = new HolderView();
				hv.mBg = (LinearLayout) convertView.findViewById(R.id.coupon_bg);
				hv.tvDate  = (TextView) convertView.findViewById(R.id.tv_xlvItemHuoDong_date);
				hv.tvType = (TextView) convertView
						.findViewById(R.id.tv_xlvItemHuoDong_type);
				hv.ivLogo = (ImageView) convertView
						.findViewById(R.id.iv_xlvItemHuoDong_);
				hv.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				hv.tvGet = (TextView) convertView.findViewById(R.id.tv_get);
				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}
			hv.tvDate.setText(item.name);
			hv.tvType.setText(item.desc);
			hv.tvPrice.setText("¥" + item.value);
			// The final position captured by the listener indexes the activity's list, which is
			// the same object as this adapter's list.
			if (item.userHave) {
				hv.mBg.setBackground(CouponListActivity.this.getResources().getDrawable(R.drawable.couponlistcellnotusebackground));
				hv.tvGet.setText("已领取");
				// recycled views may still carry the claim listener
				hv.tvGet.setOnClickListener(null);
			}else {
				hv.mBg.setBackground(CouponListActivity.this.getResources().getDrawable(R.drawable.couponlistcellbackground));
				hv.tvGet.setText("立即领取");
				hv.tvGet.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getCoupon(position);
					}
				});
			}
			// The logo field is appended as a path to a fixed host address.
			ImageUtil.DisplayImage("http://203.0.113.10/"+item.logo, hv.ivLogo);
			return convertView;
		}

		private class HolderView {
			private LinearLayout mBg;
			private TextView tvDate, tvType, tvPrice, tvGet;
			private ImageView ivLogo;
		}
	}

	

	/**
	 * Called only from unclaimed rows, with position being the row's index in the shared list.
	 */
	private void getCoupon(final int position) {
		CouponDetail item = list.get(position);
		if (MyApp.isLogin) {
			// The dialog is dismissed in both the success and the failure callback.
			pd = ProgressDialog.show(this, "", "领取抵扣券");
			operation = 1;
			String url = HttpTool.GET_COUPON;
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The params value is a hand-built object literal with unquoted keys and single-quoted
			// values, with the user id and coupon id inserted as they are.
			params.put("params", "{userInfo:'"+MyApp.user.getId()+"',couponId:'"+item.id+"'}");
			HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, params,
					"post");
			HttpTool.request(getBaseContext(), req, new ResultInterface() {

				@Override
				public void success(final String data) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							dealgetCouponData(position, data);
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}
					});
				}

				@Override
				public void failed(int errorCode, String errorMsg) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}
					});
				}
			});
		} else {
			// Without a login, PersonalActivity is opened with LoginFragment's class as an extra
			// under request code 1, and onActivityResult reloads the list when it returns.
			Intent login = new Intent(this, PersonalActivity.class);
			login.putExtra(PersonalActivity.class.getName(),
					LoginFragment.class);
			startActivityForResult(login, 1);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	private void dealgetCouponData(int position, String data) {
		try {
			JSONObject json = new JSONObject(data);
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {
				// The item is updated in place, so the redraw shows the claimed background and
				// removes the click listener; the server message is shown for any returnFlag.
				list.get(position).userHave = true;
				adapter.notifyDataSetChanged();
			}
			ToastUtils.showMsg(returnMsg);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
