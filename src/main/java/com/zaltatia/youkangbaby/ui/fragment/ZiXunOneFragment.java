/*
 * Fragment for one news category. The header pager shows banner items and the XListView shows
 * articles, and both are backed by lists held in MainActivity's static maps under the category
 * name. A refresh or load-more calls getZiXunData, which requests one page through HttpTool, posts
 * the response onto handler, and lets dealZiXunData replace or extend those shared lists and the
 * PagerInfo. Other code can also send messages to handler: what 1 turns the banner and what 10
 * starts a refresh, which is deferred through isLoad while the view does not exist yet.
 */
package com.zaltatia.youkangbaby.ui.fragment;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatia.youkangbaby.R;
import com.zaltatia.youkangbaby.common.PagerInfo;
import com.zaltatia.youkangbaby.common.ZiXunInfo;
import com.zaltatia.youkangbaby.common.ZiXunTypeInfo;
import com.zaltatia.youkangbaby.itf.ResultInterface;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ImageUtil;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.zaltatia.youkangbaby.ui.MainActivity;
import com.zaltatia.youkangbaby.ui.zixun.ZiXunAdInfoActivity;
import com.zaltatia.youkangbaby.ui.zixun.ZiXunInfoActivity;
import com.zaltatia.youkangbaby.view.XListView;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 资讯的一个类型的页面：广告图和文章列表，数据存在 MainActivity 里，以类型的名字为键
public class ZiXunOneFragment extends Fragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * The category this page shows. Its name keys the MainActivity maps and its id goes into the
	 * request URL. Only the one-argument constructor sets it.
	 */
	private ZiXunTypeInfo info;
	private XListView xlv;
	private ViewPager vp;
	private MyPageViewAdapter adapterViewPager;
	private MylistViewAdapter adapterListView;
	private boolean isLoad = false;// 页面创建之前收到了加载的消息

	// 1：广告图翻到下一页（资讯页面的定时器），10：加载第一页
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Out.println("ZiXunOneFragment.what:" + msg.what);
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// vp is null until onViewCreated runs, so a timer tick that arrives earlier is
				// ignored. The modulo wraps around: on the last of 4 banners, index 3, the next
				// page is (3+1)%4 = 0.
				if (vp != null && adapterViewPager.getCount() > 0) {
					vp.setCurrentItem((vp.getCurrentItem() + 1)
							% adapterViewPager.getCount());
				}
				break;
			case 10:
				// Without a view, xlv is not set yet, so the request is remembered and replayed at
				// the end of onViewCreated.
				if (getView() == null) {
					isLoad = true;
				} else {
					// This shows the refresh header and, through the listener set in
					// onViewCreated, calls onRefresh.
					xlv.setPullDownRefresh();
				}
				break;
			}
		};
	};

	public ZiXunOneFragment() {
	}

	public ZiXunOneFragment(ZiXunTypeInfo info) {
		this.info = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_zixun_one, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Out.println("ZiXunOneFragment.onViewCreated..." + info.name);
		xlv = (XListView) view.findViewById(R.id.xlv_zixunOne_);
		// 广告图的高度是屏幕宽度的一半
		vp = new ViewPager(getActivity());
		vp.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				ConfigPhone.getScreenWidth(getActivity()) / 2));
		// The banner pager becomes a list header after XListView's own refresh header, so list
		// positions are shifted by both headers. Headers are added here, before setAdapter.
		xlv.addHeaderView(vp);
		// Both adapters hold the map's list objects themselves, so dealZiXunData changes those
		// same lists and then only has to notify the adapters.
		adapterViewPager = new MyPageViewAdapter(
				MainActivity.ziXunMapImage.get(info.name));
		vp.setAdapter(adapterViewPager);
		adapterListView = new MylistViewAdapter(
				MainActivity.ziXunMapItem.get(info.name));
		xlv.setAdapter(adapterListView);
		// MainActivity must already hold a PagerInfo and both lists for this category name.
		// Load-more is offered only while pageNo < totalPage, so page 2 of 5 shows the footer and
		// page 5 of 5 hides it.
		PagerInfo pager = MainActivity.pagerInfoMap.get(info.name);
		xlv.setPullRefreshEnable(true);
		xlv.setPullLoadEnable(pager.pageNo < pager.totalPage);
		xlv.setXListViewListener(this);
		xlv.setOnItemClickListener(this);
		// Replays a refresh that was asked for through what 10 before the view existed.
		if (isLoad) {
			isLoad = false;
			xlv.setPullDownRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// A refresh always fetches page 1, which dealZiXunData treats as a full replacement.
		getZiXunData(1);
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after the last one stored in the shared PagerInfo, for example 3 once
		// page 2 has loaded.
		getZiXunData(MainActivity.pagerInfoMap.get(info.name).pageNo + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 头部（刷新和广告图）的 item 是 null
		Object item = parent.getItemAtPosition(position);
		if (item instanceof ZiXunInfo) {
			startInfo((ZiXunInfo) item);
		}
	}

	// 广告打开广告页，文章打开文章页
	private void startInfo(ZiXunInfo item) {
		Intent intent;
		// An ad opens with its id alone. An article passes the whole ZiXunInfo object as an extra.
		if ("ad".equals(item.type)) {
			intent = new Intent(getActivity(), ZiXunAdInfoActivity.class);
			intent.putExtra("bid", item.id);
		} else {
			intent = new Intent(getActivity(), ZiXunInfoActivity.class);
			intent.putExtra("info", item);
		}
		startActivity(intent);
		// overridePendingTransition comes right after startActivity so the slide animation
		// replaces the default one.
		getActivity().overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	private void getZiXunData(int pageNo) {
		// GET_ZI_XUN_LIST is a format string that takes the category id and then the page number.
		String url = String.format(HttpTool.GET_ZI_XUN_LIST, info.id, pageNo);
		HttpUriRequest req = HttpTool.getHttpUriRequest(url, null, null, "get");
		// success posts the parsing onto handler, so the list and adapter updates run on that
		// handler's thread. failed stops the refresh and load-more indicators directly.
		HttpTool.request(getActivity(), req, new ResultInterface() {

			@Override
			public void success(final String data) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						dealZiXunData(data);
					}
				});
			}

			@Override
			public void failed(int errorCode, String errorMsg) {
				xlv.stopRefresh();
				xlv.stopLoadMore();
			}
		});
	}

	private void dealZiXunData(String data) {
		Out.println("ZiXunOneFragment.data:" + data);
		try {
			JSONObject json = new JSONObject(data);
			// A returnFlag of 1 means success. Any other flag only shows returnMsg, and a JSON
			// error is logged. In every case the indicators are stopped at the end.
			int returnFlag = json.getInt("returnFlag");
			String returnMsg = json.getString("returnMsg");
			if (returnFlag == 1) {
				// The page number comes from the response, not the request, and it decides whether
				// the data replaces or extends the lists.
				int pageNo = json.getInt("pageNo");
				List<ZiXunInfo> listImage = MainActivity.ziXunMapImage.get(info.name);
				List<ZiXunInfo> listItem = MainActivity.ziXunMapItem.get(info.name);
				// 第一页换掉广告图和列表，以后的页接在列表后面
				if (pageNo == 1) {
					listImage.clear();
					listItem.clear();
					// Banners are read only with page 1, so later pages leave the header images as
					// they are.
					JSONArray banners = json.getJSONArray("banners");
					for (int i = 0; i < banners.length(); i++) {
						JSONObject item = banners.getJSONObject(i);
						ZiXunInfo zi = new ZiXunInfo();
						zi.id = item.getString("id");
						zi.title = item.getString("title");
						zi.picture = item.getString("picture");
						zi.type = item.getString("type");
						// 广告只用 id，文章的 content 是网页的相对地址
						if (!"ad".equals(zi.type)) {
							zi.content = "http://203.0.113.10/" + item.getString("content");
						}
						listImage.add(zi);
					}
				}
				// type is not set for list items, so startInfo opens them as articles. Each
				// content path gets the fixed server prefix here.
				JSONArray returnList = json.getJSONArray("returnList");
				for (int i = 0; i < returnList.length(); i++) {
					JSONObject item = returnList.getJSONObject(i);
					ZiXunInfo zi = new ZiXunInfo();
					zi.id = item.getString("id");
					zi.title = item.getString("title");
					zi.picture = item.getString("picture");
					zi.coltime = item.getString("coltime");
					zi.content = "http://203.0.113.10/" + item.getString("content");
					listItem.add(zi);
				}
				// PagerInfo changes only on success, so after a failed load-more the next attempt
				// asks for the same page again.
				PagerInfo pager = MainActivity.pagerInfoMap.get(info.name);
				pager.pageNo = pageNo;
				pager.totalPage = json.getInt("totalPage");
				xlv.setPullLoadEnable(pager.pageNo < pager.totalPage);
				// The pager adapter returns POSITION_NONE, so this rebuilds every banner page.
				adapterViewPager.notifyDataSetChanged();
				adapterListView.notifyDataSetChanged();
			} else {
				ToastUtils.showMsg(returnMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// These run whatever the outcome, so the header and footer leave their loading state even
		// when the flag is not 1 or the parse fails.
		xlv.stopRefresh();
		xlv.stopLoadMore();
	}

	private class MyPageViewAdapter extends PagerAdapter {
		/**
		 * This is the same list object as the map entry, not a copy.
		 */
		private List<ZiXunInfo> listImage;

		public MyPageViewAdapter(List<ZiXunInfo> list) {
			listImage = list;
		}

		@Override
		public int getCount() {
			return listImage.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// 刷新后重建所有的广告图
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// item is final so the click listener keeps the banner it was built for.
			final ZiXunInfo item = listImage.get(position);
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageUtil.DisplayImage(item.picture, iv);
			// Tapping a banner opens it the same way as tapping an article row.
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startInfo(item);
				}
			});
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class MylistViewAdapter extends BaseAdapter {
		private List<ZiXunInfo> listItem;

		public MylistViewAdapter(List<ZiXunInfo> list) {
			listItem = list;
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return listItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id because items carry no numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ZiXunInfo item = listItem.get(position);
			HolderView hv;
			// A recycled row keeps its HolderView in the tag, so findViewById runs only when a row
			// is first inflated.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_zixun_one, null);
				hv = new HolderView();
				hv.iv = (ImageView) view.findViewById(R.id.iv_itemZiXunOne_);
				hv.tvTitle = (TextView) view.findViewById(R.id.tv_itemZiXunOne_title);
				hv.tvTime = (TextView) view.findViewById(R.id.tv_itemZiXunOne_time);
				view.setTag(hv);
			} else {
				hv = (HolderView) view.getTag();
			}
			// Concatenating with "" turns the value into a String, and a null field shows as
			// "null".
			hv.tvTitle.setText("" + item.title);
			hv.tvTime.setText("" + item.coltime);
			ImageUtil.DisplayImage(item.picture, hv.iv);
			return view;
		}

		private class HolderView {
			public ImageView iv;
			public TextView tvTitle;
			public TextView tvTime;
		}
	}
}
